/*
 * Resolves dotted source names such as a local, a field, 'super.x', 'Outer.this.y', 'Type.class'
 * or a type-qualified static field into chains of field-read nodes, and emits the bytecode that
 * reads them. resolveFieldReference tries each reading of the name in a fixed order. It passes
 * every segment after the matched prefix to resolveFieldChain, which also handles array length and
 * private access from nested classes. resolveCapturedVariable handles variables captured by an
 * inner class through its outer links. All three point the shared jumps.scratch string at slices
 * of the byte array by changing its offset and length. Each node keeps its receiver in previous:
 * emit pushes that receiver and then reads the field, and rewrite folds static constants into
 * literals.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.ArrayType;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CapturedField;
import com.dorbevel.CodeGenerator;
import com.dorbevel.CompilationContext;
import com.dorbevel.DoubleConstant;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.FloatConstant;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.JumpManager;
import com.dorbevel.LongConstant;
import com.dorbevel.OuterCapturedField;
import com.dorbevel.ConstantExpression2;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.lang.reflect.Modifier;

/**
 * One node of a field-access chain: it reads field from the value of previous, or with no receiver
 * when the field is static or captured.
 */
public class GetFieldExpression extends JavaExpression {
    /**
     * The variable being read. A CapturedField is loaded from a local slot instead of by getfield
     * or getstatic, and it skips the accessibility and static-context checks in the resolve
     * methods.
     */
    public ExpressionFilter field;

    /**
     * Set while rewrite works on this node, so a rewrite that reaches the same node again returns
     * it unchanged instead of recursing; the finally block in rewrite clears it.
     */
    public boolean currentlyOptimizing;

    public ByteString privateOuterAccessor;

    /**
     * Renders the access back as source: a captured variable by its bare name, a static read with
     * no receiver qualified by its declaring class's name, and anything else as the receiver's
     * source, a dot and the field name.
     */
    public void writeSource(StringBuffer buffer, String linePrefix, boolean isPartOfExpression) {
        if(field instanceof CapturedField)
            buffer.append(field.getName().toString());
        else if(previous == null)
            buffer.append(field.getDeclaringClass().getName()+"."+field.getName());
        else {
            // The receiver is written with isPartOfExpression true because it sits to the left of
            // the dot.
            previous.writeSource(buffer, linePrefix, true);
            buffer.append('.');
            buffer.append(field.getName());
        }
    }

    /**
     * Resolves the dotted name in bytes[start, end) to an expression. It returns null when start
     * is -1 or no reading of the name matches, and throws when a match breaks an access or
     * static-context rule. Readings are tried in order: a variable of the current scope, then
     * 'super.', then fields of enclosing classes, then the longest prefix that names a type, and
     * last the first segment as a variable again. The first match wins, so a variable whose name
     * equals a package or type prefix shadows the type path.
     */
    public static JavaExpression resolveFieldReference(CompilationContext ctx, byte bytes[], int start, int end, JumpManager jumps) throws CompilationException {
        if(end < start) throw new IllegalArgumentException("end was less than start");
        // The scratch string is re-aimed by setting offset and length, so each lookup must be done
        // with it before the next slice is set; resolveFieldChain re-aims it too.
        ByteString reusedString = jumps.scratch;

        if(start == -1) return null;
        reusedString.data = bytes;
        int length = end - start;
        // pointIdx is relative to start: for 'a.b' at start 10, the dot at byte 11 gives pointIdx
        // 1, which is also the length of the first segment.
        int pointIdx = -1;
        for(int c = start;c < end;c++)
            if(bytes[c] == '.') {
                pointIdx = c - start;
                break;
            }
        // With no dot the whole range is one identifier. It is looked up in the current scope
        // first and, failing that, in the enclosing classes.
        if(pointIdx < 0) {
            // The whole name is the variable name (there is no '.')
            reusedString.offset = start;
            reusedString.length = length;

            // Try to get variable
            ExpressionFilter field = ctx.getField(reusedString);
            if(field != null) {
                    // Captured variables skip the access check; every other field must be visible
                    // from the current class under its modifiers.
                    if(!(field instanceof CapturedField) && !JavaTypes.isAccessible(ctx.getCurrentClass(), field.getDeclaringClass(), field.getModifiers()))
                        throw new JavaCompilationException("Cannot access field '"+field.getName()+"' in '"+field.getDeclaringClass().getName()+"' from '"+ctx.getCurrentClass().getName()+"'", new ByteString(reusedString.data, reusedString.offset, reusedString.length));

                    // Field found!
                    // Non static fields are accessed through 'this'
                    GetFieldExpression preliminaryReturnValue;

                    // Static and captured reads need no instance, so the receiver stays null. An
                    // instance field needs 'this', which a static context lacks, hence the error
                    // there.
                    if((field instanceof CapturedField) || (field.getModifiers()&Modifier.STATIC) != 0)
                        preliminaryReturnValue = null;
                    else if(ctx.isStaticContext())
                        throw new JavaCompilationException("Cannot access instance variable '"+field.getName()+"' from a static context", new ByteString(bytes, start, length));
                    else {
                        ExpressionFilter thisField = ctx.getField(JavaTypes.THIS);
                        // The implicit receiver is a read of the scope's 'this' variable with no
                        // receiver of its own. This satisfies the rule in initialize that an
                        // instance read must have a receiver.
                        preliminaryReturnValue = jumps.createGetField(bytes, start, length, null, thisField, thisField.getType());
                    }

                    // Create return value..
                    GetFieldExpression createdExpression = jumps.createGetField(bytes, start, length, preliminaryReturnValue, field, field.getType());
                    return createdExpression;
            }

            else if(ctx.getCurrentClass().getOuterClass() != null) {
                // This is an inner class, search the outer classes for the field
                ExpressionOptimizer currentClass = (ExpressionOptimizer)ctx.getCurrentClass();
                // The search starts at the directly enclosing class. staticEnvironment records
                // whether any step outward crossed a static boundary, after which no enclosing
                // instance exists to read an instance field from.
                ExpressionOptimizer nextClass = (ExpressionOptimizer)currentClass.getOuterClass();
                boolean staticEnvironment = currentClass.isStaticNested();
                // Each pass checks one enclosing class and then follows its outerLink outward; the
                // loop ends after the outermost class, and the method then returns null.
                while(nextClass != null) {
                    // Scan for field in class
                    ExpressionFilter possibleField = nextClass.getField(reusedString);
                    if(possibleField != null) {
                        // Found in an outer class, build the accessor through the outer instances
                        JavaExpression fieldAccessor;
                        // A static outer field needs no instance. An instance field needs a chain
                        // of outer-instance hops, which cannot be built from a static method or
                        // across a static nested class.
                        if((possibleField.getModifiers()&Modifier.STATIC) != 0)
                            fieldAccessor = null;
                        else if(ctx.isStaticContext() || staticEnvironment)
                            throw new JavaCompilationException("Cannot access instance variable '"+possibleField.getName()+"' from a static context", new ByteString(bytes, start, length));
                        else {
                            ExpressionFilter thisField = ctx.getField(JavaTypes.THIS);
                            fieldAccessor = jumps.createGetField(bytes, start, length, null, thisField, thisField.getType());

                            // Wrap the accessor in GetOuterExpressions until the class
                            // holding the field is reached
                            nextClass = (ExpressionOptimizer)ctx.getCurrentClass().getOuterClass();
                            // Each GetOuterExpression steps one level out from the instance
                            // beneath it, starting from the current class's direct outer class.
                            // For a field declared two levels out, the first pass hops to the
                            // outer class; that class's getField does not return the same field
                            // object, so a second hop to the grand-outer class is added, where the
                            // match stops the loop. nextClass ends at the holding class, which the
                            // private branch below uses.
                            do {
                                fieldAccessor = new GetOuterExpression(bytes, start, start, nextClass, fieldAccessor);
                            } while(nextClass.getField(possibleField.getName()) != possibleField
                                    && (nextClass = (ExpressionOptimizer)nextClass.getOuterClass()) != null);
                        }

                        // Check accessability
                        if(JavaTypes.isAccessible(ctx.getCurrentClass(), possibleField.getDeclaringClass(), possibleField.getModifiers())) {

                            // A visible field is read directly, with the hop chain (or null for a
                            // static field) as its receiver; no segments follow in this undotted
                            // branch.
                            GetFieldExpression createdExpression = jumps.createGetField(bytes, start, start, fieldAccessor, possibleField, possibleField.getType());

                            return createdExpression;

                        } else {
                            // Inaccessible but OK, use private counterpart in outer class
                            GetFieldExpression expr = new PrivateOuterGetFieldExpression(
                                                        nextClass,
                                                        nextClass.createAccessor(possibleField, false)
                                                      );
                            // When the current class cannot see the field, the read goes through
                            // an accessor made by createAccessor on nextClass. This node is
                            // constructed directly instead of through jumps, so initialize is
                            // called by hand.
                            expr.initialize(bytes, start, length, fieldAccessor, possibleField, possibleField.getType());
                            return expr;
                        }
                    }

                    // Not found.. try next class
                    if(nextClass.outerLink != null) {
                        // Once a static link has been crossed, every class further out is
                        // unreachable by instance, so the flag can only turn on.
                        staticEnvironment |= nextClass.outerLink.isStaticLink;
                        nextClass = (ExpressionOptimizer)nextClass.outerLink.outerClass;
                    }
                    else
                        nextClass = null;
                }
            }
            // No field of that name exists in scope or in any enclosing class.
            return null;
        }

        {
            // Cut off the variable name (to the first '.')
            reusedString.offset = start;
            // From here the name has at least one dot, and only the first segment is looked up.
            // The branches below run in the order scope variable, 'super', enclosing-class field,
            // then type prefix.
            reusedString.length = pointIdx;

            // See if it's a local variable
            // If so, this takes precedence before class name resolution
            ExpressionFilter test = ctx.getField(reusedString);

            if(test != null) {
                    if(!(test instanceof CapturedField) && !JavaTypes.isAccessible(ctx.getCurrentClass(), test.getDeclaringClass(), test.getModifiers()))
                        throw new JavaCompilationException("Cannot access field '"+test.getName()+"' in '"+test.getDeclaringClass().getName()+"' from '"+ctx.getCurrentClass().getName()+"'", new ByteString(reusedString.data, reusedString.offset, reusedString.length));

                    // Field found!
                    // Non static fields are accessed through 'this'
                    GetFieldExpression preliminaryReturnValue;
                    // Same receiver rules as the undotted case. The segments after the first dot
                    // are then resolved against the type of this read.
                    if((test instanceof CapturedField) || (test.getModifiers()&Modifier.STATIC) != 0)
                        preliminaryReturnValue = null;
                    else if(ctx.isStaticContext())
                        throw new JavaCompilationException("Cannot access instance variable '"+test.getName()+"' from a static context", new ByteString(bytes, start, length));
                    else {
                        ExpressionFilter thisField = ctx.getField(JavaTypes.THIS);
                        preliminaryReturnValue = jumps.createGetField(bytes, start, length, null, thisField, thisField.getType());
                    }

                    // Create return value..
                    JavaExpression createdExpression = jumps.createGetField(bytes, start, length, preliminaryReturnValue, test, test.getType());

                    // Recursively parse rest of expression
                    createdExpression = resolveFieldChain(ctx, createdExpression, bytes, start+pointIdx+1, end, jumps);

                    // Local variables take precedence over class names
                    return createdExpression;
            }

            else if(pointIdx == 5 &&
                    bytes[start+0] == 's' &&
                    bytes[start+1] == 'u' &&
                    bytes[start+2] == 'p' &&
                    bytes[start+3] == 'e' &&
                    bytes[start+4] == 'r'
                   ) {

                // (if the first so prefixed identifier is 'super')
                // Find next pointer after 'super'
                int nextPointIdx = length;
                // 'super' is five bytes, so the member starts at start+6. nextPointIdx defaults to
                // length, so the member runs to end when no dot follows it. For 'super.x.y' the
                // second dot is at relative index 7, so the member is 'x' with nameLength 7 - 6 =
                // 1.
                for(int q=start + pointIdx + 1;q < end;q++)
                    if(bytes[q] == '.') {
                        nextPointIdx = q - start;
                        break;
                    }

                // Skip over 'super'
                int nameStart = start + pointIdx + 1;
                int nameLength = nextPointIdx - (pointIdx + 1);

                // Try to find a field by that name in super class
                JavaType superClass = ctx.getCurrentClass().getSuperclass();
                // A class without a superclass cannot use 'super.'; this is an error, not a
                // fall-through to other readings.
                if(superClass == null) {
                    throw new JavaCompilationException("Class '"+ctx.getCurrentClass().getName()+"' does not have a superclass", new ByteString(bytes, start, length));
                }

                jumps.scratch.offset = nameStart;
                jumps.scratch.length = nameLength;

                GetFieldExpression preliminaryReturnValue;
                // The lookup runs on the superclass type instead of the current scope, so a field
                // of the same name in the current class is bypassed.
                ExpressionFilter test2 = superClass.getField(jumps.scratch);
                // pointIdx now marks the end of the member. If the superclass lacks the field,
                // control falls through to the type search, and the final variable lookup uses
                // this value as the end of the first segment.
                pointIdx = nextPointIdx;
                if(test2 != null) {
                    // Check accessability
                    if(!JavaTypes.isAccessible(ctx.getCurrentClass(), test2.getDeclaringClass(), test2.getModifiers()))
                        throw new JavaCompilationException("Cannot access field '"+test2.getName()+"' in '"+test2.getDeclaringClass().getName()+"' from '"+ctx.getCurrentClass().getName()+"'", new ByteString(reusedString.data, reusedString.offset, reusedString.length));

                    // Prepend 'this' typed as the super class if non static field and we are not in a static context
                    if((test2 instanceof CapturedField) || (test2.getModifiers()&Modifier.STATIC) != 0)
                        preliminaryReturnValue = null;
                    else if(ctx.isStaticContext())
                        throw new JavaCompilationException("Cannot access instance variable '"+test2.getName()+"' from a static context", new ByteString(bytes, start, length));
                    else {
                        // The receiver is the scope's 'this' variable, but its type is set to the
                        // superclass instead of the current class.
                        preliminaryReturnValue = jumps.createGetField(bytes, start, length, null, ctx.getField(JavaTypes.THIS), superClass);
                    }

                    // Create return value..
                    JavaExpression createdExpression = jumps.createGetField(bytes, start, length, preliminaryReturnValue, test2, test2.getType());

                    // Recursively parse rest of expression (only if there is a '.')
                    if(start+pointIdx < end) {
                        createdExpression = resolveFieldChain(ctx, createdExpression, bytes, start+pointIdx+1, end, jumps);
                    }

                    return createdExpression;
                }
            } else if(ctx.getCurrentClass().getOuterClass() != null) {
                // This is an inner class, search the outer classes for the field
                ExpressionOptimizer currentClass = (ExpressionOptimizer)ctx.getCurrentClass();
                // Same enclosing-class search as the undotted case, except that each match then
                // has its remaining segments resolved against the found field.
                ExpressionOptimizer nextClass = (ExpressionOptimizer)currentClass.getOuterClass();
                boolean staticEnvironment = currentClass.isStaticNested();
                while(nextClass != null) {
                    // Scan for field in class
                    ExpressionFilter possibleField = nextClass.getField(reusedString);
                    if(possibleField != null) {
                        // Found in an outer class, build the accessor through the outer instances
                        JavaExpression fieldAccessor;
                        if((possibleField.getModifiers()&Modifier.STATIC) != 0)
                            fieldAccessor = null;
                        else if(ctx.isStaticContext() || staticEnvironment)
                            throw new JavaCompilationException("Cannot access instance variable '"+possibleField.getName()+"' from a static context", new ByteString(bytes, start, length));
                        else {
                            ExpressionFilter thisField = ctx.getField(JavaTypes.THIS);
                            fieldAccessor = jumps.createGetField(bytes, start, length, null, thisField, thisField.getType());

                            // Wrap the accessor in GetOuterExpressions until the class
                            // holding the field is reached
                            nextClass = (ExpressionOptimizer)ctx.getCurrentClass().getOuterClass();
                            do {
                                fieldAccessor = new GetOuterExpression(bytes, start, start, nextClass, fieldAccessor);
                            } while(nextClass.getField(possibleField.getName()) != possibleField
                                    && (nextClass = (ExpressionOptimizer)nextClass.getOuterClass()) != null);
                        }

                        // Check accessability
                        if(JavaTypes.isAccessible(ctx.getCurrentClass(), possibleField.getDeclaringClass(), possibleField.getModifiers())) {

                            JavaExpression createdExpression = jumps.createGetField(bytes, start, start, fieldAccessor, possibleField, possibleField.getType());

                            // Recursively parse rest of expression after the variable
                            createdExpression = resolveFieldChain(ctx, createdExpression, bytes, start+pointIdx+1, end, jumps);

                            return createdExpression;
                        } else {
                            // Inaccessible but OK, use private counterpart in outer class
                            GetFieldExpression expr = new PrivateOuterGetFieldExpression(
                                                        nextClass,
                                                        nextClass.createAccessor(possibleField, false)
                                                      );
                            expr.initialize(bytes, start, length, fieldAccessor, possibleField, possibleField.getType());
                            JavaExpression createdExpression = resolveFieldChain(ctx, expr, bytes, start+pointIdx+1, end, jumps);
                            return createdExpression;
                        }
                    }

                    // Not found.. try next class
                    if(nextClass.outerLink != null) {
                        // Here the flag is taken from whether the class being left is static
                        // nested.
                        staticEnvironment |= nextClass.isStaticNested();
                        nextClass = (ExpressionOptimizer)nextClass.outerLink.outerClass;
                    }
                    else
                        nextClass = null;
                }
            }
        }

          // Type search: the part of the name before a dot is tried as a type, from the longest
          // such prefix to the shortest. For 'a.b.C.x.y', 'a.b.C.x' is tried first. If that fails
          // and 'a.b.C' resolves, 'x' becomes the member and '.y' is resolved against it.
          JavaType typeOfVariable = null;

            // Try the longest path first: start at the last '.' and
            // map the path up to that '.' to a java type, then
            // move on to the earlier '.'s
            int firstPointIdx = pointIdx;
            // firstPointIdx keeps the first dot for the final fallback, because pointIdx is reused
            // to walk the dots from the right.
            pointIdx = -1;
            for(int c = end-1;c >= start;c--)
                if(bytes[c] == '.') {
                    pointIdx = c - start;
                    break;
                }
            while(pointIdx >= 0) {
                // Try this pointIdx as the separator between the class
                // and the attribute..

                reusedString.offset = start;
                reusedString.length = pointIdx;
                typeOfVariable = JavaTypes.resolveType(ctx.getTypes(), reusedString, true);
                if(typeOfVariable != null) {
                    // Class found!

                    // Find pointer after this.. (starting at pointIdx (end of class name))
                    int pointIdx2 = -1;
                    // pointIdx2 is the dot that ends the member after the type, or -1 when the
                    // member is the last segment.
                    for(int c = start+pointIdx+1;c < end;c++)
                        if(bytes[c] == '.') {
                            pointIdx2 = c - start;
                            break;
                        }

                    // Name of attribute (name of "class" or "this")
                    int nameStart = start + pointIdx + 1;
                    int ll;
                    // ll is the member's length, running to the end of the range when no dot
                    // follows. For 'Foo.class' with 'Foo' resolving, pointIdx is 3 and length 9,
                    // so ll = 9 - 4 = 5.
                    if(pointIdx2 < 0)
                        ll = length - (pointIdx + 1);
                    else
                        ll = pointIdx2 - (pointIdx + 1);

                    // These while(true) blocks act as breakable tests: any mismatch breaks out to
                    // the next reading of the member, and only a full match returns. A '.class'
                    // member yields a Class-typed expression that carries the type's name relative
                    // to the current class.
                    while(true) {

                        if(ll != 5) break;
                        if(bytes[nameStart] != 'c') break;
                        if(bytes[nameStart+1] != 'l') break;
                        if(bytes[nameStart+2] != 'a') break;
                        if(bytes[nameStart+3] != 's') break;
                        if(bytes[nameStart+4] != 's') break;

                        // Name of the class relative to the current class
                        ByteString className = ctx.getCurrentClass().getRelativeName(typeOfVariable);

                        // '.class' suffix found
                        if(pointIdx2 < 0) {
                            // Toplevel class reference object
                            GetClassExpression exp = new GetClassExpression(bytes, nameStart, ll, typeOfVariable, JavaTypes.resolveType(ctx.getTypes(), JavaTypes.CLASS_TYPE_NAME, false), className, ctx.getCurrentClass());
                            return exp;
                        }
                        else {
                            // Further accessors after '.class'
                            JavaExpression ex = new GetClassExpression(bytes, nameStart, ll, typeOfVariable, JavaTypes.resolveType(ctx.getTypes(), JavaTypes.CLASS_TYPE_NAME, false), className, ctx.getCurrentClass());
                            // Segments after '.class' are resolved against the Class-typed
                            // expression.
                            ex = resolveFieldChain(ctx, ex, bytes, start+pointIdx2+1, end, jumps);
                            return ex;
                        }
                    }

                    // 'Type.this' is the qualified this: when Type is the current class it is
                    // plain 'this'; otherwise the walk below adds one outer-instance hop per level
                    // until Type is reached.
                    while(true) {

                        if(ll != 4) break;
                        if(bytes[nameStart] != 't') break;
                        if(bytes[nameStart+1] != 'h') break;
                        if(bytes[nameStart+2] != 'i') break;
                        if(bytes[nameStart+3] != 's') break;

                        // Reference to 'this' instance (probably outer class)

                        // Start at the current class
                        JavaType currentClass = ctx.getCurrentClass();
                        ExpressionFilter thisField = ctx.getField(JavaTypes.THIS);
                        // The starting receiver is typed as the current class itself.
                        JavaExpression expr = jumps.createGetField(bytes, nameStart, ll, null, thisField, ctx.getCurrentClass());

                        // The named class may be the current class itself
                        if(currentClass == typeOfVariable && !ctx.isStaticContext()) {
                            if(pointIdx2 >= 0)
                                expr = resolveFieldChain(ctx, expr, bytes, start+pointIdx2+1, end, jumps);
                            return expr;
                        }

                        // Walk outwards until the requested outer class is reached
                        while(!ctx.isStaticContext() && !currentClass.isStaticNested()) {
                            // The walk stops in a static context or after leaving a static nested
                            // class, since no enclosing instance exists beyond that point.
                            currentClass = currentClass.getOuterClass();

                            // No more outer classes
                            if(currentClass == null) {
                                // The message lists the enclosing classes from the nearest
                                // outward, for example ' (outer classes are: Middle, Outer)', so
                                // the right qualifier can be picked.
                                String additionalInfo;
                                if(ctx.getCurrentClass().getOuterClass() != null) {
                                    additionalInfo = " (outer classes are: ";
                                    JavaType oc = ctx.getCurrentClass().getOuterClass();
                                    do {
                                        additionalInfo += oc.getName();
                                        oc = oc.getOuterClass();
                                        if(oc != null)
                                            additionalInfo += ", ";
                                    } while(oc != null);
                                    additionalInfo += ")";
                                } else {
                                    additionalInfo = " (there are no outer classes of this class)";
                                }

                                throw new JavaCompilationException("'"+typeOfVariable.getName()+"' is not an outer class of '"+ctx.getCurrentClass().getName()+"'"+additionalInfo, new ByteString(bytes, nameStart, ll));
                            }

                            // Not there yet
                            expr = new GetOuterExpression(bytes, nameStart, ll, currentClass, expr);

                            // The hop is added before the comparison, so 'Outer.this' used from a
                            // class nested directly in Outer gives one GetOuterExpression around
                            // 'this'.
                            if(currentClass == typeOfVariable) {
                                // Found type, so we have our expression
                                // Recursively parse rest of expression, we haven't yet
                                if(pointIdx2 >= 0)
                                    expr = resolveFieldChain(ctx, expr, bytes, start+pointIdx2+1, end, jumps);
                                return expr;
                            }
                        }
                        // Reached when the walk meets a static boundary before finding Type.
                        throw new JavaCompilationException("Cannot use instance variable 'this' in a static context", new ByteString(bytes, nameStart, ll));
                    }

                    // The member name is taken as its own ByteString from jumps.slice because the
                    // scratch string still holds the type prefix that the access error below
                    // reports. The slice is handed back with releaseName right after the lookup.
                    ByteString localName = jumps.slice(bytes, nameStart, ll);
                    ExpressionFilter field = typeOfVariable.getField(localName);
                    jumps.releaseName(localName);
                    if(field == null)
                        throw new JavaCompilationException("Field '"+new ByteString(bytes, nameStart, ll)+"' not found in class '"+typeOfVariable.getName()+"'", new ByteString(bytes, nameStart, ll));

                    if(!JavaTypes.isAccessible(ctx.getCurrentClass(), field.getDeclaringClass(), field.getModifiers()))
                        throw new JavaCompilationException("Cannot access "+JavaTypes.accessModifierName(field.getModifiers())+" field '"+field.getName()+"' in '"+field.getDeclaringClass().getName()+"' from '"+ctx.getCurrentClass().getName()+"'", new ByteString(reusedString.data, reusedString.offset, reusedString.length));

                    // A type-qualified name can only reach static fields, since there is no
                    // instance to read from; the read therefore gets a null receiver.
                    if((field.getModifiers() & Modifier.STATIC) == 0)
                        throw new JavaCompilationException("Cannot access instance field '"+field.getName()+"' in class '"+field.getDeclaringClass().getName()+"' via a static identifier", new ByteString(bytes, nameStart, ll));

                    // Create return value..
                    JavaExpression ex = jumps.createGetField(bytes, nameStart, ll, null, field, field.getType());

                    if(pointIdx2 >= 0)
                        ex = resolveFieldChain(ctx, ex, bytes, start+pointIdx2+1, end, jumps);

                    return ex;
                }
                // Not a class, try earlier literal (decrease literal length..)

                // Go to previous pointer
                int p3 = -1;
                // Move to the dot before the current one. When none is left, pointIdx becomes -1
                // and the type search ends.
                for(int c = start+pointIdx-1;c >= start;c--)
                    if(bytes[c] == '.') {
                        p3 = c - start;
                        break;
                    }
                pointIdx = p3;
            }

            // No variable or class matching part of path
            pointIdx = firstPointIdx;

        // Cut off the variable name (to the first '.')
        reusedString.offset = start;
        // Last resort: the first segment as a scope variable. pointIdx has been restored to the
        // first dot, or to the end of the 'super' member.
        if(pointIdx < 0)
            reusedString.length = length;
        else
            reusedString.length = pointIdx;

        // Try to get variable
        ExpressionFilter field = ctx.getField(reusedString);
        // Null means no reading of the name matched.
        if(field == null)
            return null;

        if(!(field instanceof CapturedField) && !JavaTypes.isAccessible(ctx.getCurrentClass(), field.getDeclaringClass(), field.getModifiers()))
            throw new JavaCompilationException("Cannot access field '"+field.getName()+"' in '"+field.getDeclaringClass().getName()+"' from '"+ctx.getCurrentClass().getName()+"'", new ByteString(reusedString.data, reusedString.offset, reusedString.length));

        // Field found!
        // Non static fields are accessed through 'this'
        // And we only reach here if all other attempts failed!

        // Create return value..
        JavaExpression preliminaryReturnValue;
        // The undotted branch builds the read directly and words its static-context error for a
        // method body. The dotted branch builds the read and resolves the rest from firstPointIdx.
        if(pointIdx < 0) {
            if((field instanceof CapturedField) || (field.getModifiers()&Modifier.STATIC) != 0)
                preliminaryReturnValue = jumps.createGetField(bytes, start, pointIdx < 0 ? length : pointIdx, null, field, field.getType());
            else if(ctx.isStaticContext())
                throw new JavaCompilationException("Cannot access instance variable "+new ByteString(bytes, start, pointIdx < 0 ? length : pointIdx)+" from a static method, either make the variable static or create an instance of the "+field.getDeclaringClass().getName()+" class and call an instance method from whithin you access it", new ByteString(bytes, start, pointIdx < 0 ? length : pointIdx));
            else {
                ExpressionFilter possibleField = ctx.getField(JavaTypes.THIS);
                GetFieldExpression o = jumps.createGetField(bytes, start, pointIdx < 0 ? length : pointIdx, null, possibleField, possibleField.getType());
                preliminaryReturnValue = jumps.createGetField(bytes, start, pointIdx < 0 ? length : pointIdx, o, field, field.getType());
            }

        } else {
            if((field instanceof CapturedField) || (field.getModifiers()&Modifier.STATIC) != 0)
                preliminaryReturnValue = null;
            else {
                ExpressionFilter test = ctx.getField(JavaTypes.THIS);
                preliminaryReturnValue = jumps.createGetField(bytes, start, start, null, test, test.getType());
            }
            preliminaryReturnValue = jumps.createGetField(bytes, start, pointIdx < 0 ? length : pointIdx, preliminaryReturnValue, field, field.getType());
            preliminaryReturnValue = resolveFieldChain(ctx, preliminaryReturnValue, bytes, start+firstPointIdx+1, end, jumps);
        }

        return preliminaryReturnValue;
    }

    /**
     * Resolves the accessor chain on a prediscovered prefix expression.
     * Ie: if you have 'x.y' and 'y' mapped to an expression that returns a 'Z' then
     * this call resolves the '.z.z3' of 'x.y.z.z3'.
     *
     * @return the expression for the resolved chain
     */
    static public JavaExpression resolveFieldChain(CompilationContext ctx, JavaExpression instance, byte bytes[], int start, int end, JumpManager jumps) throws CompilationException {

        if(end < start)
            throw new IllegalArgumentException("end was less than start ("+end+" vs "+start+")");
        JavaType type;
        ByteString reusedString = jumps.scratch;

        reusedString.data = bytes;
        // Each segment is looked up on the static type of the expression so far. The tail
        // recursion consumes one segment per call, so resolving 'y.z' after a prefix takes two
        // calls.
        type = instance.getType();

        // Cut off the variable name (to the first '.')
        int length = end - start;
        int pointIdx = -1;
        for(int c = start;c < end;c++)
            if(bytes[c] == '.') {
                pointIdx = c - start;
                break;
            }
        // subLength is the current segment's length: up to the dot, or to end for the last
        // segment.
        int subLength = pointIdx < 0 ? length : pointIdx;

        reusedString.offset = start;
        reusedString.length = subLength;
        ExpressionFilter field = type.getField(reusedString);

        if(field == null) {
            // Arrays have no declared length field, so 'length' is special-cased. The first-byte
            // and size test is a quick filter before the full comparison with LENGTH_NAME.
            if(bytes[start] == 'l' && subLength == 6) {
                if(type instanceof ArrayType && reusedString.equals(JavaTypes.LENGTH_NAME)) {
                    // We have array length
                    if(pointIdx < 0)
                        return new ArrayLengthExpression(bytes, start, subLength, instance);
                    else {
                        JavaExpression exp = resolveFieldChain(ctx, new ArrayLengthExpression(bytes, start, subLength, instance), bytes, start+pointIdx+1, end, jumps);
                        return exp;
                    }
                }
            }
            // Any other missing member is an error; unlike resolveFieldReference, this method
            // never returns null.
            throw new JavaCompilationException("No field named "+new ByteString(bytes, start, subLength)+" found in class "+type.getName(), new ByteString(bytes, start, subLength));
        }

        // Found field..
        GetFieldExpression returnValue = jumps.createGetField(bytes, start, subLength, instance, field, field.getType());


        // An inaccessible field may still be reached through an enclosing class that inherits from
        // the field's declaring class and can see the field. The nearest such class supplies an
        // accessor, and the read is rebuilt as a PrivateOuterGetFieldExpression.
        if(!JavaTypes.isAccessible(ctx.getCurrentClass(), field.getDeclaringClass(), field.getModifiers())) {

            boolean isNested = false;
            boolean isStaticNested = false;

            if(ctx.getCurrentClass().getOuterClass() != null) {
                JavaType ip = ctx.getCurrentClass().getOuterClass();
                while(ip != null) {
                    // Enclosing classes that do not inherit from the declaring class, or inherit
                    // but still cannot access the field, are skipped in favour of the next one
                    // out.
                    if(JavaTypes.isInheritedFrom(ip, field.getDeclaringClass())) {
                        if(!JavaTypes.isAccessible(ip, field.getDeclaringClass(), field.getModifiers())) {
                            ip = ip.getOuterClass();
                            continue;
                        }

                        // Records whether the class that will provide the accessor is static
                        // nested; for an instance field, that leads to the error below.
                        if(ip.isStaticNested())
                            isStaticNested = true;
                    } else {
                        ip = ip.getOuterClass();
                        continue;
                    }

                    isNested = true;
                    PrivateOuterGetFieldExpression expr = new PrivateOuterGetFieldExpression(
                                                (ExpressionOptimizer)ip,
                                                 ((ExpressionOptimizer)ip).createAccessor(field, false)
                                             );

                    // The rebuilt node takes over the position, receiver, field and type of the
                    // plain read created above.
                    expr.initialize(returnValue.data, returnValue.offset, returnValue.length, returnValue.previous, returnValue.field, returnValue.type);
                    returnValue = expr;
                    break;
                }
            }

            // No enclosing class qualified, so the field cannot be reached from here.
            if(!isNested)
                throw new JavaCompilationException("Cannot access field '"+field.getName()+"' in '"+field.getDeclaringClass().getName()+"' from '"+ctx.getCurrentClass().getName()+"'", new ByteString(reusedString.data, reusedString.offset, reusedString.length));

            if(!Modifier.isStatic(field.getModifiers()) && isStaticNested)
                throw new JavaCompilationException("Cannot access instance field '"+field.getName()+"' from a static context", new ByteString(reusedString.data, reusedString.offset, reusedString.length));

        }

        if(pointIdx >= 0)
            return resolveFieldChain(ctx, returnValue, bytes, start+pointIdx+1, end, jumps);

        return returnValue;
    }

    /**
     * Resolves a variable of an enclosing scope that was captured by an inner class,
     * followed by any accessors after it.
     *
     * @return the expression, or null if no captured variable has that name
     */
    static public JavaExpression resolveCapturedVariable(CompilationContext ctx, byte bytes[], int start, int end, JumpManager jumps) throws CompilationException {
        ByteString reusedString = jumps.scratch;

        if(start == -1) return null;
        reusedString.data = bytes;
        int length = end - start;
        int pointIdx = -1;
        for(int c = start;c < end;c++)
            if(bytes[c] == '.') {
                pointIdx = c - start;
                break;
            }

        // Cut off the variable name (to the first '.')
        reusedString.offset = start;
        if(pointIdx < 0)
            reusedString.length = length;
        else
            reusedString.length = pointIdx;

        ExpressionOptimizer outerLinkClassWithVar = (ExpressionOptimizer)ctx.getCurrentClass();
        ExpressionOptimizer foundClass = null;
        CapturedField capField = null;
        // Without a 'this' variable there is no instance to walk outward from, so no captured
        // variable can be reached and null is returned.
        ExpressionFilter thisField = ctx.getField(JavaTypes.THIS);
        JavaExpression preliminaryReturnValue = thisField == null ? null : jumps.createGetField(bytes, start, length, null, thisField, thisField.getType());
        if(thisField == null)
            return null;
        // Walks outward along outerLink from the current class and stops at the first class whose
        // link records a captured variable of this name. Each class passed without a match adds
        // one GetOuterExpression, so the receiver ends up as an instance of foundClass.
        while(outerLinkClassWithVar != null && outerLinkClassWithVar.outerLink != null) {
            // Scan the outer links for a captured variable with that name
            if(outerLinkClassWithVar.outerLink.capturedVariables != null) {
                capField = (CapturedField)outerLinkClassWithVar.outerLink.capturedVariables.getField(reusedString);
                // foundClass is set on every class with a captured table, but it is only used
                // after a hit, where the loop breaks.
                foundClass = outerLinkClassWithVar;
                if(capField != null)
                    break;
            }

            preliminaryReturnValue = new GetOuterExpression(bytes, start, start, outerLinkClassWithVar.outerLink.outerClass, preliminaryReturnValue);
            outerLinkClassWithVar = (ExpressionOptimizer)outerLinkClassWithVar.outerLink.outerClass;
        }
        if(capField == null)
            return null;

        // A non-final variable found here is an error, not a null result.
        if(!Modifier.isFinal(capField.getModifiers()))
            throw new JavaCompilationException("Cannot use variable '"+capField.getName()+"' in inner class, it is not marked as 'final'", reusedString);

        // Reference the captured field from that class
        reusedString = foundClass.outerLink.capturedName(capField);

        // The read targets an OuterCapturedField on foundClass, under the name returned by
        // capturedName instead of the source name. Reassigning the local reusedString above leaves
        // the scratch string unchanged.
        preliminaryReturnValue = jumps.createGetField(bytes, start, length, preliminaryReturnValue, new OuterCapturedField(foundClass, reusedString, capField.getType()), capField.getType());

        // Add any accessors to it
        if(pointIdx >= 0)
            preliminaryReturnValue = resolveFieldChain(ctx, preliminaryReturnValue, bytes, start+pointIdx+1, end, jumps);

        return preliminaryReturnValue;
    }

    /**
     * Expression whose value is the instance to read from. It is null for unqualified static reads
     * and for captured variables. For a static field reached through a qualifier it may be set,
     * and emit then evaluates and discards it.
     */
    public JavaExpression previous;

    /**
     * Pushes the field value: a captured variable from its local slot, a static field by
     * getstatic, an instance field by pushing previous and then getfield. The last writer argument
     * is true only for long and double, the two-slot types.
     */
    public void emit(CodeGenerator cg, BytecodeWriter writer, boolean expressionHasValue) throws IOException, CompilationException {
        if(field instanceof CapturedField) {
            int localIndex = ((CapturedField)field).getLocalIndex();
            emitConstant(writer, field.getType(), localIndex);
        } else {
            JavaType type = field.getType();
            if((field.getModifiers()&Modifier.STATIC)!=0) {
                // A qualifier on a static read is still evaluated, but with expressionHasValue
                // false, so its value is not kept for the read.
                if(previous != null)
                    cg.emitExpression(previous, writer, false);
                writer.getStatic(field.getDeclaringClass().getDescriptor(false), field.getName(), type.getDescriptor(true), type == JavaTypes.DOUBLE || type == JavaTypes.LONG);
            } else {

                // Push the instance reference..
                cg.emitExpression(previous, writer, true);

                writer.getField(field.getDeclaringClass().getDescriptor(false), field.getName(), type.getDescriptor(true), type == JavaTypes.DOUBLE || type == JavaTypes.LONG);
            }
        }

        // When the caller does not need the value it is dropped: pop2 for long and double, which
        // fill two stack slots, and pop for everything else.
        if(!expressionHasValue) {
            if(getType() == JavaTypes.DOUBLE || getType() == JavaTypes.LONG)
                writer.pop2();
            else writer.pop();
        }
    }

    /**
     * Static type of this read, set by initialize. For the receiver built in the 'super.' case, it
     * is the superclass instead of the type of 'this'.
     */
    public JavaType type;

    public JavaExpression getPrevious() {
        return previous;
    }

    /**
     * Rewrites the receiver in place when there is one. Otherwise a static field with a constant
     * value is replaced by a literal; for example, a static int field whose getConstantValue
     * returns 42 becomes an int constant 42 over the same source range.
     */
    public JavaExpression rewrite(ExpressionOptimizer opt) throws CompilationException {
        // Guards against re-entering this node while its own rewrite is in progress.
        if(currentlyOptimizing)
            return this;
        currentlyOptimizing = true;

        try {
            // With a receiver present the node is never folded, even when the field is a static
            // constant.
            if(previous != null) {
                previous = opt.rewrite(previous);
                return this;
            } else if((field.getModifiers()&Modifier.STATIC) == 0)
                return this;

            // Check constant value
            Object val = field.getConstantValue(false);
            if(val == null)
                return this;

            // Create literal
            JavaExpression replacement = literalFromValue(val, data, offset, length);
            // literalFromValue gives null for value kinds it does not map, and the read is then
            // kept.
            if(replacement != null)
                return replacement;

        } finally {
            currentlyOptimizing = false;
        }

        return this;
    }

    /**
     * Maps a boxed constant to a literal node over the given source range. Float, Long and Double
     * get their own constant classes; Integer, Byte, Short and Character share ConstantExpression2
     * tagged with their type; Boolean and ByteString map to boolean and string literals; any other
     * value gives null.
     */
    public static JavaExpression literalFromValue(Object value, byte data[], int offset, int length) {
        if(value instanceof Number) {
            final Number num = (Number)value;
            if(num instanceof Float)
                return new FloatConstant(data, offset, length, num.floatValue());
            if(num instanceof Long)
                return new LongConstant(data, offset, length, num.longValue());
            if(num instanceof Double)
                return new DoubleConstant(data, offset, length, num.doubleValue());
            if(num instanceof Integer)
                return new ConstantExpression2(data, offset, length, JavaTypes.INT, num.intValue());
            // Byte and Short values are widened with intValue but keep their own type tag.
            if(num instanceof Byte)
                return new ConstantExpression2(data, offset, length, JavaTypes.BYTE, num.intValue());
            if(num instanceof Short)
                return new ConstantExpression2(data, offset, length, JavaTypes.SHORT, num.intValue());
        } else if(value instanceof Character)
            return new ConstantExpression2(data, offset, length, JavaTypes.CHAR, (Character)value);
        else if(value instanceof Boolean)
            return new BooleanLiteralExpression(data, offset, length, (Boolean)value);
        else if(value instanceof ByteString)
            return new StringLiteralExpression(data, offset, length, (ByteString)value);

        return null;
    }

    public ExpressionFilter getField() {
        return field;
    }

    /**
     * Emits the instruction that loads the local variable slot at the given
     * index, chosen by the type of the variable.
     */
    static public void emitConstant(BytecodeWriter writer, JavaType type, int index) throws IOException {
        // boolean, byte, char, short and int all use the int load because the JVM keeps them in
        // int-typed local slots. long and double fill two slots but are addressed by the first
        // index.
        if(type == JavaTypes.INT || type == JavaTypes.SHORT || type == JavaTypes.CHAR || type == JavaTypes.BYTE || type == JavaTypes.BOOLEAN) {
            // Integer natured type
            writer.loadInt(index);
        } else if(type == JavaTypes.LONG) {
            // Long integer natured type
            writer.loadLong(index);
        } else if(type == JavaTypes.DOUBLE) {
            // Floating point natured type
            writer.loadDouble(index);
        } else if(type == JavaTypes.FLOAT) {
            // Floating point natured type
            writer.loadFloat(index);
        } else {
            // Must be reference
            writer.loadReference(index);
        }
    }

    /**
     * Checks the receiver first. A direct read of variable by this node is reported by throwing a
     * use-before-initialization error instead of returning true, so a true result can only come
     * from the receiver.
     */
    public boolean usesVariable(ExpressionFilter variable) throws CompilationException {
        if(previous != null && previous.usesVariable(variable))
            return true;
        if(variable == field)
            throw new JavaCompilationException("Variable '"+variable.getName()+"' may be used prior to initialization", this);
        return false;
    }

    /**
     * Sets all state in one step; nodes built directly, such as PrivateOuterGetFieldExpression,
     * call it after construction. It rejects a null field and an instance field without a
     * receiver, which is why every instance read in the resolve methods gets a 'this' or
     * outer-instance receiver.
     */
    public void initialize(byte[] data, int offset, int length, JavaExpression previous, ExpressionFilter field, JavaType type) throws CompilationException {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.previous = previous;
        this.field = field;
        this.type = type;

        if(field == null)
            throw new NullPointerException("field was null ("+this+")");
        if(!(field instanceof CapturedField) && (field.getModifiers()&Modifier.STATIC)==0 && previous == null)
            throw new InternalError("Non static call without an accessor ("+field+")");
    }

    public JavaType getType() throws CompilationException {
        return type;
    }
}
