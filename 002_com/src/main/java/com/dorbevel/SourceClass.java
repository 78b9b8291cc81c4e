/*
 * Holds one class or interface parsed from source and turns it into class-file bytes. The
 * constructor records the header. parseMembers cuts the body into fields, methods, constructors, a
 * static block and nested classes, and each nested class becomes its own SourceClass.
 * resolveInterfaces must run before findMember and getInterfaces, which read the resolved
 * interfaces. parseMemberBodies compiles field initializers, and checkMembers compiles bodies and
 * checks duplicates, abstract methods and overrides. toClassBytes writes the members together with
 * accessor methods, class-literal fields and enclosing-instance fields, and bindToContext rebinds
 * those bytes, and each nested class's, under slash-separated .class names in a naming Context.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.JavaCompilationException;
import com.dorbevel.compiler.java.JavaExpression;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Nested classes are SourceClass instances too, linked through outer and innerClasses; most passes
 * below handle this class and then recurse into innerClasses, and parseMembers works on the single
 * scanner held by the CompilerContext.
 */
public class SourceClass extends AbstractJavaType {

    /**
     * Direct interfaces resolved from interfaceNames by resolveInterfaces, or
     * JavaResolver.EMPTY_TYPES when none were named; stays null until then, and findMember throws
     * InternalError while it is null.
     */
    protected CompileType[] interfaces;
    /**
     * Cache filled on the first getInterfaces call: the superclass's interfaces joined with those
     * reached from each direct interface.
     */
    protected CompileType[] allInterfaces;
    /**
     * Null for a top-level class; for a nested class it names the enclosing SourceClass through
     * classCtx and carries isStatic, which isPrimitive returns, plus deferCheck and
     * sourceMethodRefs read by checkMembers and toClassBytes.
     */
    public CompilationState outer;
    /**
     * Offset table handed to scanner.reset whenever this class's body or static block is
     * rescanned; bindToContext sets it to null once the bytes are bound.
     */
    public int[] sourceOffsets;
    /**
     * Zero until nextAnonymousIndex first runs, afterwards the next index it will return.
     */
    public int anonCounter;
    /**
     * Nested SourceClass objects in the order parseMembers met them; null while the class has
     * none.
     */
    public List innerClasses;

    /**
     * Appends without sorting, since getMembers sorts later. The array starts at four slots and
     * then grows by a single slot per overflow, so methodCount, not methods.length, marks the
     * valid entries.
     */
    public void addMethod(MethodCompiler method) {
        if (methods == null) {
            methods = new MethodCompiler[4];
        }
        if (methodCount >= methods.length) {
            MethodCompiler[] grown = new MethodCompiler[methods.length + 1];
            System.arraycopy(methods, 0, grown, 0, methodCount);
            methods = grown;
        }
        methods[methodCount++] = method;
    }

    /**
     * fields is created empty with the object, so no null check is needed; each declarator is
     * appended in source order.
     */
    public void addField(CompiledField field) {
        fields.add(field);
    }

    /**
     * Looks up the package once and caches it in packageInfo; a class with no package name gets
     * JavaResolver.emptyPackage instead of a lookup through the compiler environment.
     */
    public ByteStringHolder getOwnerClass() {
        if (packageInfo == null) {
            if (packageName == null) {
                packageInfo = JavaResolver.emptyPackage;
            } else {
                packageInfo = unit.compilerEnv.getPackage(packageName);
            }
        }
        return packageInfo;
    }

    /**
     * Scans the class body and registers its fields, methods, constructors,
     * static initializer and inner classes.
     */
    public void parseMembers(CompilerContext ctx) throws CompilationException {
        // The scanner belongs to the shared context and may be in the middle of the enclosing
        // class's body when this runs for a nested class, so its source, position and limit are
        // saved here and put back in the finally block; the enclosing parse then resumes where it
        // stood when this call began.
        JavaScanner scanner = ctx.scanner;
        byte[] savedSource = scanner.source;
        int savedPosition = scanner.position;
        int savedLimit = scanner.limit;
        try {
            // From here on scanner offsets index directly into sourceBody.data, which is why token
            // ranges below are used as offsets into data.
            scanner.reset(sourceBody.data, sourceBody.offset, sourceBody.length, sourceOffsets);
            byte[] data = sourceBody.data;
            // Modifier bits gathered for the member being read; every branch that finishes a
            // member, a nested class or a static block resets them to zero, and a repeated keyword
            // is rejected before its bit is set.
            int memberModifiers = 0;
            // One reusable ByteString is pointed at each token's range, so the keyword tests
            // compare bytes without allocating a new object per token.
            ByteString token = ctx.newByteString(data, 0, 0);
            long range;
            // Passing '[', ']' and '.' lets a token such as java.util.List or int[] come back as
            // one range; the loop ends when nextTokenRange returns -1.
            while ((range = scanner.nextTokenRange(true, "[].", null)) != -1L) {
                // the range packs the token start in the high and its end in the low 32 bits
                int start = (int) (range >> 32);
                // Casting to int keeps only the low 32 bits, so the end offset minus start gives
                // the token length; a range for bytes 40 to 46 yields start 40 and length 6.
                int length = (int) (range & ~0L) - start;
                token.offset = start;
                token.length = length;
                // Each keyword test checks the length and the first byte, the ASCII code of the
                // keyword's first letter (112 is 'p'), so most identifiers fail before the full
                // byte comparison runs.
                if (length == 6 && data[start] == 112 && token.equals(JavaResolver.publicKeyword)) {
                    if ((memberModifiers & Modifier.PUBLIC) != 0) {
                        throw new JavaCompilationException("'public' keyword already specified", token);
                    }
                    memberModifiers |= Modifier.PUBLIC;
                    continue;
                }
                if (length == 6 && data[start] == 110 && token.equals(JavaResolver.nativeKeyword)) {
                    if ((memberModifiers & Modifier.NATIVE) != 0) {
                        throw new JavaCompilationException("'native' keyword already specified", token);
                    }
                    memberModifiers |= Modifier.NATIVE;
                    continue;
                }
                if (length == 8 && data[start] == 97 && token.equals(JavaResolver.abstractKeyword)) {
                    if ((memberModifiers & Modifier.ABSTRACT) != 0) {
                        throw new JavaCompilationException("'abstract' keyword already specified", token);
                    }
                    memberModifiers |= Modifier.ABSTRACT;
                    continue;
                }
                if (length == 9 && data[start] == 112 && token.equals(JavaResolver.protectedKeyword)) {
                    if ((memberModifiers & Modifier.PROTECTED) != 0) {
                        throw new JavaCompilationException("'protected' keyword already specified", token);
                    }
                    memberModifiers |= Modifier.PROTECTED;
                    continue;
                }
                if (length == 7 && data[start] == 112 && token.equals(JavaResolver.privateKeyword)) {
                    if ((memberModifiers & Modifier.PRIVATE) != 0) {
                        throw new JavaCompilationException("'private' keyword already specified", token);
                    }
                    memberModifiers |= Modifier.PRIVATE;
                    continue;
                }
                if (length == 9 && data[start] == 116 && token.equals(JavaResolver.transientKeyword)) {
                    if ((memberModifiers & Modifier.TRANSIENT) != 0) {
                        throw new JavaCompilationException("'transient' keyword already specified", token);
                    }
                    memberModifiers |= Modifier.TRANSIENT;
                    continue;
                }
                if (length == 12 && data[start] == 115 && token.equals(JavaResolver.synchronizedKeyword)) {
                    if ((memberModifiers & Modifier.SYNCHRONIZED) != 0) {
                        throw new JavaCompilationException("'synchronized' keyword already specified", token);
                    }
                    memberModifiers |= Modifier.SYNCHRONIZED;
                    continue;
                }
                if (length == 6 && data[start] == 115 && token.equals(JavaResolver.staticKeyword)) {
                    if ((memberModifiers & Modifier.STATIC) != 0) {
                        throw new JavaCompilationException("'static' keyword already specified", token);
                    }
                    memberModifiers |= Modifier.STATIC;
                    continue;
                }
                if (length == 5 && data[start] == 102 && token.equals(JavaResolver.finalKeyword)) {
                    if ((memberModifiers & Modifier.FINAL) != 0) {
                        throw new JavaCompilationException("'final' keyword already specified", token);
                    }
                    memberModifiers |= Modifier.FINAL;
                    continue;
                }
                // 'class' and 'interface' start a nested type; since they differ in their first
                // byte, data[start] == 105 passes true to parseClassHeader for an interface,
                // together with the modifiers gathered so far.
                if (length == 5 && data[start] == 99 && token.equals(JavaResolver.classKeyword)
                        || length == 9 && data[start] == 105 && token.equals(JavaResolver.interfaceKeyword)) {
                    // parseClassHeader reads the header from the shared scanner;
                    // innerClass.parseMembers then rescans the nested body but restores the
                    // scanner, so this loop continues from wherever parseClassHeader left it.
                    ByteString className = scanner.nextSymbol(true, null, "Expected class/interface name to follow");
                    SourceClass innerClass = unit.parseClassHeader(ctx, data[start] == 105, memberModifiers, className,
                            this, scanner);
                    addInnerClass(innerClass);
                    innerClass.parseMembers(ctx);
                    unit.compilerEnv.registerClass(innerClass);
                    memberModifiers = 0;
                    continue;
                }
                // Any other token that starts with a letter is read as a member: a type followed
                // by a name, or a constructor's class name followed by '('.
                ByteString type = ctx.newByteString(data, start, length);
                if (JavaResolver.isLetter(data[type.offset])) {
                    // Reading the name with '[' and ']' allowed catches the form int[] x, where
                    // the brackets arrive as a separate token after the type.
                    ByteString name = scanner.nextSymbol(true, "[]");
                    if (name.length > 0 && name.data[name.offset] == 91) {
                        // array brackets after the type belong to the type
                        int bracketStart = name.offset;
                        // Each '[]' pair is moved from the name onto the end of the type; a type
                        // token 'int' followed by '[][]' leaves type 'int[][]' and an empty name,
                        // after which the real name is read.
                        while (name.length >= 2 && name.data[name.offset] == 91
                                && name.data[name.offset + 1] == 93) {
                            name.offset += 2;
                            name.length -= 2;
                            type.length = name.offset - type.offset;
                        }
                        // Leftover bytes mean the run held something other than whole '[]' pairs;
                        // the range is widened back to the first bracket so the error points at
                        // the whole run.
                        if (name.length != 0) {
                            name.length += name.offset - bracketStart;
                            name.offset = bracketStart;
                            throw new JavaCompilationException(new StringBuffer().append("Unexpected characters: '")
                                    .append(name).append("'").toString(), name);
                        }
                        name = scanner.nextSymbol(true, "[]");
                    }
                    // next is read eagerly; for a constructor it is the first token inside the
                    // parentheses and is released and replaced just below.
                    ByteString next = scanner.nextSymbol(true, null, "Expected ';' or '{'");
                    boolean isConstructor = false;
                    // When the token after the type is '(', the type token was really the member
                    // name, so it must equal the class's simple name and the member is a
                    // constructor; the scanner is placed just past that '('.
                    if (JavaResolver.openParen.equals(name)) {
                        if (!type.equals(simpleName)) {
                            throw new JavaCompilationException("Missing return type in method definition", type);
                        }
                        if ((modifiers & Modifier.INTERFACE) != 0) {
                            throw new JavaCompilationException("Interfaces cannot have constructors", type);
                        }
                        ctx.releaseString(next);
                        next = name;
                        scanner.setPosition(next.offset + next.length);
                        isConstructor = true;
                    }
                    // '(' after the name makes this a method or constructor declaration; anything
                    // else falls through to the field handling.
                    if (JavaResolver.openParen.equals(next)) {
                        // Interface methods are forced abstract before the checks, so the same
                        // rules apply to them as to explicitly abstract methods.
                        if ((modifiers & Modifier.INTERFACE) != 0) {
                            memberModifiers |= Modifier.ABSTRACT;
                        }
                        if (Modifier.isAbstract(memberModifiers)) {
                            if (Modifier.isFinal(memberModifiers)) {
                                throw new JavaCompilationException("A method cannot be both abstract and final", next);
                            }
                            if (!Modifier.isAbstract(modifiers)) {
                                throw new JavaCompilationException("A non abstract classes cannot contain abstract methods",
                                        next);
                            }
                            if (isConstructor) {
                                throw new JavaCompilationException("Constructors cannot be abstract", next);
                            }
                            if (Modifier.isStatic(memberModifiers)) {
                                throw new JavaCompilationException("A method cannot be both abstract and static", next);
                            }
                        }
                        // Both lists stay null when there are no parameters or no throws clause,
                        // and MethodCompiler receives them as null in that case.
                        List parameters = null;
                        List exceptions = null;
                        // Places the scanner right after '(' whichever branch set next, so the
                        // parameter scan starts at the same byte for methods and constructors.
                        scanner.setPosition(next.offset + 1);
                        ctx.releaseString(next);
                        int parameterCount = 0;
                        // Each pass reads an optional 'final', a type and a name, then a ',' or
                        // ')'. An immediate ')' is accepted only before the first parameter, so
                        // '()' is valid but 'f(int a, )' raises 'Identifier expected, not )'.
                        while (true) {
                            boolean finalParameter = false;
                            ByteString parameterType = scanner.nextSymbol(true, "[].");
                            if (JavaResolver.finalKeyword.equals(parameterType)) {
                                finalParameter = true;
                                parameterType = scanner.nextSymbol(true, "[].");
                            }
                            if (JavaResolver.closeParen.equals(parameterType)) {
                                if (parameterCount > 0) {
                                    throw new CompilationException("Identifier expected, not )");
                                }
                                break;
                            }
                            parameterCount++;
                            ByteString parameterName = scanner.nextSymbol(true, "[]");
                            if (parameters == null) {
                                parameters = new ArrayList<>();
                            }
                            // The parameter is stored as type and name byte ranges inside the
                            // source array, not as a resolved type; a final parameter only sets
                            // the range's trimmed flag.
                            BracketedRange parameter = BracketedRange.parseNew(parameterType.data, parameterType.offset,
                                    parameterType.offset + parameterType.length, parameterName.offset,
                                    parameterName.offset + parameterName.length);
                            if (finalParameter) {
                                parameter.trimmed = true;
                            }
                            parameters.add(parameter);
                            // Anything other than ')' or ',' after a parameter name ends parsing
                            // with an error that quotes the token.
                            ByteString separator = scanner.nextSymbol(true, null);
                            if (JavaResolver.closeParen.equals(separator)) {
                                break;
                            }
                            if (!JavaResolver.comma.equals(separator)) {
                                throw new JavaCompilationException(new StringBuffer().append(") or , expected, not ")
                                        .append(separator).toString(), separator);
                            }
                        }
                        // A token beginning with JavaResolver.arraySuffix right after ')' is
                        // appended to the return type, which covers the form int f()[]; the token
                        // after it is then read for the checks below.
                        ByteString afterParameters = scanner.nextSymbol(true, "[]");
                        if (afterParameters.startsWith(JavaResolver.arraySuffix)) {
                            ctx.releaseString(type);
                            type = type.concat(afterParameters);
                            afterParameters = scanner.nextSymbol(true, null);
                        }
                        // With a throws clause, the list ends at '{' for a method with a body and
                        // at ';' for an abstract or native one. Without a throws clause, abstract and native
                        // methods need ';' and all others need '{'.
                        if (JavaResolver.throwsKeyword.equals(afterParameters)) {
                            // Exception names are read with '.' allowed, so qualified names stay
                            // whole; the loop ends only at the terminator that fits the method
                            // kind, and any separator other than ',' is an error.
                            while (true) {
                                ByteString exception = scanner.nextSymbol(true, ".");
                                if (exceptions == null) {
                                    exceptions = new ArrayList<>();
                                }
                                exceptions.add(exception);
                                afterParameters = scanner.nextSymbol(true, null);
                                if ((memberModifiers & (Modifier.ABSTRACT | Modifier.NATIVE)) == 0) {
                                    if (JavaResolver.openBrace.equals(afterParameters)) {
                                        break;
                                    }
                                    if (!JavaResolver.comma.equals(afterParameters)) {
                                        throw new CompilationException(new StringBuffer()
                                                .append("Expected , or {, not ").append(afterParameters)
                                                .append(" following the method declaration").toString());
                                    }
                                } else {
                                    if (JavaResolver.semicolon.equals(afterParameters)) {
                                        break;
                                    }
                                    if (!JavaResolver.comma.equals(afterParameters)) {
                                        throw new CompilationException(new StringBuffer()
                                                .append("Expected , or ;, not ").append(afterParameters)
                                                .append(" following the abstract method declaration").toString());
                                    }
                                }
                            }
                        } else if ((memberModifiers & Modifier.ABSTRACT) == 0 && (memberModifiers & Modifier.NATIVE) == 0) {
                            if (!JavaResolver.openBrace.equals(afterParameters)) {
                                throw new JavaCompilationException(new StringBuffer()
                                        .append("throws or { expected, not ").append(afterParameters)
                                        .append(" for method declaration").toString(), afterParameters);
                            }
                        } else if (!JavaResolver.semicolon.equals(afterParameters)) {
                            throw new JavaCompilationException(new StringBuffer().append("throws or ; expected, not ")
                                    .append(afterParameters).append(" for abstract method declaration").toString(),
                                    afterParameters);
                        }
                        // body stays null and bodyStart -1 for abstract and native methods, which
                        // have no body to compile.
                        byte[] body = null;
                        int bodyStart = -1;
                        int bodyLength = 0;
                        if ((memberModifiers & (Modifier.ABSTRACT | Modifier.NATIVE)) == 0) {
                            body = token.data;
                            // skipBlock starts scanning after '{'. The body runs from that byte up
                            // to, but not including, the byte at blockEnd - 1: with '{' at 100 and
                            // blockEnd 121, the body is bytes 101 to 119, length 19.
                            int blockEnd = scanner.skipBlock(afterParameters.offset + 1);
                            bodyStart = afterParameters.offset + 1;
                            bodyLength = blockEnd - 1 - (afterParameters.offset + 1);
                            scanner.setPosition(blockEnd);
                        } else {
                            // Abstract and native methods end at their ';', so scanning resumes
                            // right after it.
                            scanner.setPosition(afterParameters.offset + afterParameters.length);
                        }
                        // Interface members with no access keyword get PUBLIC; the same rule is
                        // applied to every field declarator below.
                        if ((modifiers & Modifier.INTERFACE) != 0
                                && (memberModifiers & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED)) == 0) {
                            memberModifiers |= Modifier.PUBLIC;
                        }
                        // Constructors are stored under JavaResolver.constructorName with a null
                        // return type, so the name token is not used for them.
                        MethodCompiler method = new MethodCompiler(this, isConstructor ? JavaResolver.constructorName : name,
                                memberModifiers, isConstructor ? null : type, parameters, exceptions, body, bodyStart,
                                bodyLength);
                        if (isConstructor) {
                            addConstructor(method);
                        } else {
                            addMethod(method);
                        }
                        memberModifiers = 0;
                        continue;
                    }
                    // The initializer is kept as a byte range into data and is compiled later by
                    // parseMemberBodies. A start of -1 means no initializer, and nextDeclarator >=
                    // 0 means a comma follows and more names share this type.
                    byte[] initializer = null;
                    int initializerStart = -1;
                    int initializerEnd = -1;
                    int nextDeclarator = -1;
                    if (Modifier.isAbstract(memberModifiers)) {
                        throw new JavaCompilationException("Fields cannot be abstract", name);
                    }
                    if ((memberModifiers & Modifier.NATIVE) != 0) {
                        throw new JavaCompilationException("Fields cannot be native", name);
                    }
                    // Interfaces accept only static fields; modifiers here is the class's,
                    // memberModifiers the field's.
                    if (!Modifier.isStatic(memberModifiers) && Modifier.isInterface(modifiers)) {
                        throw new JavaCompilationException("Interfaces can not have intance fields, add the keyword 'static' (and most likely also 'final') to the field definition if you want a static constant/variable",
                                name);
                    }
                    if (next.equals(JavaResolver.semicolon)) {
                        scanner.setPosition(next.offset + 1);
                    } else if (next.equals(JavaResolver.equalsSign)) {
                        int valueStart = next.offset + 1;
                        // The stored initializer end is valueEnd - 1 and scanning resumes at
                        // valueEnd, so the byte just before the resume point is left out of the
                        // value.
                        int valueEnd = scanner.skipInitializer(valueStart);
                        // a negative end means another declarator follows after a comma
                        if (valueEnd < 0) {
                            // Negating recovers the offset, which then serves both as the end of
                            // this value and as the flag that more declarators follow.
                            nextDeclarator = valueEnd = -valueEnd;
                        }
                        initializer = data;
                        initializerStart = valueStart;
                        initializerEnd = valueEnd - 1;
                        scanner.setPosition(valueEnd);
                    } else {
                        if (!next.equals(JavaResolver.comma)) {
                            throw new JavaCompilationException(new StringBuffer()
                                    .append("Expected ';' or '=' after field definition '").append(type).append(" ")
                                    .append(name).append("' (not '").append(next).append("')").toString(),
                                    name);
                        }
                        // A bare ',' means this name has no initializer and further names follow;
                        // the offset only acts as a flag here, because scanning continues from the
                        // scanner's current position.
                        nextDeclarator = next.offset + 1;
                    }
                    if ((modifiers & Modifier.INTERFACE) != 0
                            && (memberModifiers & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED)) == 0) {
                        memberModifiers |= Modifier.PUBLIC;
                    }
                    // The first declarator's field is added before the rest, so fields keeps
                    // source order.
                    addField(new CompiledField(BracketedRange.parseNew(type.data, type.offset, type.offset + type.length,
                            name.offset, name.offset + name.length), this, name, initializer, initializerStart,
                            initializerEnd, memberModifiers));
                    if (nextDeclarator >= 0) {
                        // Each further declarator reuses the type range and the same modifiers: in
                        // 'static int a, b = 2, c;' all three fields are static ints. A declarator
                        // with '=' continues only when its initializer reported another comma, and
                        // one without a value continues on ',' and stops at a statement end.
                        while (true) {
                            long nameRange = scanner.nextTokenRange(true, "[]");
                            int nameStart = (int) (nameRange >>> 32);
                            int nameEnd = (int) (nameRange & ~0L);
                            ByteString declName = ctx.newByteString(data, nameStart, nameEnd - nameStart);
                            BracketedRange.parseNew(data, type.offset, type.offset + type.length, nameStart, nameEnd);
                            long nextRange = scanner.nextTokenRange(true, null);
                            // nextRange is tested in place with matchesAt, so no ByteString is
                            // made for the separator.
                            if (JavaScanner.matchesAt(data, nextRange, JavaResolver.equalsSign)) {
                                byte[] value = data;
                                // The value begins one byte after '='; a negative skipInitializer
                                // result is handled the same way as for the first declarator.
                                int valueStart = (int) ((nextRange >>> 32) + 1L);
                                int valueEnd = scanner.skipInitializer(valueStart);
                                int moreDeclarators;
                                if (valueEnd < 0) {
                                    int end = -valueEnd;
                                    scanner.position = end;
                                    valueEnd = end;
                                    moreDeclarators = end;
                                } else {
                                    moreDeclarators = -1;
                                    scanner.position = valueEnd;
                                }
                                // The stored end is one below the resume position, matching
                                // initializerEnd for the first declarator.
                                valueEnd--;
                                if ((modifiers & Modifier.INTERFACE) != 0
                                        && (memberModifiers & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED)) == 0) {
                                    memberModifiers |= Modifier.PUBLIC;
                                }
                                addField(new CompiledField(BracketedRange.parseNew(type.data, type.offset,
                                        type.offset + type.length, nameStart, nameEnd), this, declName, value, valueStart,
                                        valueEnd, memberModifiers));
                                if (moreDeclarators >= 0) {
                                    continue;
                                }
                                break;
                            }
                            byte[] value = null;
                            int valueStart = -1;
                            int valueEnd = -1;
                            if ((modifiers & Modifier.INTERFACE) != 0
                                    && (memberModifiers & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED)) == 0) {
                                memberModifiers |= Modifier.PUBLIC;
                            }
                            addField(new CompiledField(BracketedRange.parseNew(type.data, type.offset,
                                    type.offset + type.length, nameStart, nameEnd), this, declName, value, valueStart,
                                    valueEnd, memberModifiers));
                            // isStatementEnd finishes the declaration; any token other than a
                            // statement end or ',' is reported with its raw text.
                            if (JavaScanner.isStatementEnd(data, nextRange)) {
                                break;
                            }
                            if (!JavaScanner.matchesAt(data, nextRange, JavaResolver.comma)) {
                                throw new JavaCompilationException(new StringBuffer()
                                        .append("Unknown token, expected '=', ';' or ',': ")
                                        .append(scanner.rangeToString(nextRange)).toString(),
                                        scanner.rangeToString(nextRange));
                            }
                        }
                    }
                    memberModifiers = 0;
                    continue;
                }
                // Only '{' preceded by 'static' and no other modifier is taken as a static block;
                // a bare '{', or one after other modifiers, reaches the error below.
                if (JavaResolver.openBrace.equals(type) && memberModifiers == Modifier.STATIC) {
                    // static initializer block
                    int blockEnd = scanner.skipBlock(scanner.position);
                    // The block is recorded here and compiled later in toClassBytes. Its range
                    // starts at the scanner position, right after '{', and is blockEnd - position
                    // - 1 long, leaving out the byte at blockEnd - 1.
                    memberModifiers = 0;
                    // initMethod only gives the block a method context: it has modifiers 0, a void
                    // type and an empty body range.
                    MethodCompiler initMethod = new MethodCompiler(this, JavaResolver.staticInitName, 0,
                            JavaResolver.voidName, null, null, data, scanner.position, 0);
                    staticInit = ctx.createStatementBlock(null, this, true, data, scanner.position,
                            blockEnd - scanner.position - 1, initMethod);
                    scanner.position = blockEnd;
                    continue;
                }
                // A stray ';' between members is skipped; any other token here cannot begin a
                // member.
                if (!JavaResolver.semicolon.equals(type)) {
                    throw new JavaCompilationException("Identifier expected", type);
                }
            }
            // For a class with no declared constructor, findMatchingMethod adds a public
            // no-argument default constructor as a side effect, and its return value is not
            // needed; interfaces get none.
            if (constructorCount == 0) {
                findMatchingMethod(JavaResolver.EMPTY_ARGS);
            }
        } finally {
            scanner.source = savedSource;
            scanner.position = savedPosition;
            scanner.limit = savedLimit;
        }
    }

    /**
     * Compiles every field initializer of this class, then recurses into nested classes; it relies
     * on parseMembers having filled fields and innerClasses.
     */
    public void parseMemberBodies(CompilerContext ctx) throws CompilationException {
        if (fields != null) {
            for (CompiledField field : (List<CompiledField>) fields) {
                field.compileInitializer(ctx);
            }
        }
        if (innerClasses != null) {
            for (int i = 0; i < innerClasses.size(); i++) {
                ((SourceClass) innerClasses.get(i)).parseMemberBodies(ctx);
            }
        }
    }

    public ByteString toClassBytes(CompilerContext ctx) throws CompilationException {
        // The shared ClassFile in the context is reset with this class's slash-separated internal
        // name, and the class's modifier bits become its access flags.
        ClassFile classfile = ctx.classFile;
        classfile.reset(toByteString(false), null);
        classfile.accessFlags = (short) modifiers;
        if (unit.sourceFile != null) {
            classfile.sourceFile = unit.sourceFile;
        }
        // Interfaces are added by internal name, not by descriptor, hence toByteString(false).
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                classfile.addInterface(interfaces[i].toByteString(false));
            }
        }
        if (outer != null) {
            // reference to the enclosing instance
            if (!isPrimitive()) {
                // Only nested classes for which isPrimitive is false get the outerThisName field,
                // typed with the enclosing class's descriptor.
                FieldInfo fieldinfo = new FieldInfo(JavaResolver.outerThisName, getOuterClass().toByteString(true), 0);
                fieldinfo.addAttribute(new ConstantValueAttribute(JavaResolver.syntheticKeyword, null));
                classfile.addField(fieldinfo);
            }
            // Each entry of sourceMethodRefs adds one more field: the key supplies the type
            // through resolveType and the value supplies the field name.
            if (outer.sourceMethodRefs != null) {
                for (Map.Entry entry : (Set<Map.Entry>) outer.sourceMethodRefs.entrySet()) {
                    FieldName fieldname = (FieldName) entry.getKey();
                    ByteString fieldName = (ByteString) entry.getValue();
                    FieldInfo fieldinfo = new FieldInfo(fieldName, fieldname.resolveType().toByteString(true), 0);
                    fieldinfo.addAttribute(new ConstantValueAttribute(JavaResolver.syntheticKeyword, null));
                    classfile.addField(fieldinfo);
                }
            }
        }
        // Every field accessor requested through getAccessorName becomes a static method here. The
        // key list holds the member signature at index 0 and the read/write flag at index 1, and
        // findMember looks the member up again by that signature.
        if (accessorNames != null) {
            for (Map.Entry entry : (Set<Map.Entry>) accessorNames.entrySet()) {
                boolean forWrite = ((List) entry.getKey()).get(1) == Boolean.TRUE;
                Bindable member = findMember((ByteString) ((List) entry.getKey()).get(0));
                ByteString accessorName = (ByteString) entry.getValue();
                FieldAccessCode fieldaccesscode = new FieldAccessCode(this, member, forWrite);
                ByteString methodDescriptor = buildMethodDescriptor(member, forWrite);
                MethodInfo methodinfo = new MethodInfo(accessorName, methodDescriptor, Modifier.STATIC);
                methodinfo.addAttribute(fieldaccesscode);
                methodinfo.addAttribute(new ConstantValueAttribute(JavaResolver.syntheticKeyword, null));
                classfile.addMethod(methodinfo);
            }
        }
        // Method accessors from getMethodAccessorName are emitted the same way, as static methods
        // whose code MethodBodyWriter produces.
        if (methodAccessorNames != null) {
            for (Map.Entry entry : (Set<Map.Entry>) methodAccessorNames.entrySet()) {
                CompileExpression method = (CompileExpression) entry.getKey();
                ByteString accessorName = (ByteString) entry.getValue();
                MethodBodyWriter methodbodywriter = new MethodBodyWriter(this, method);
                ByteString methodDescriptor = ctx.methodSignature(method.getParameterTypes(), method.evaluateType());
                if ((method.getDimensions() & Modifier.STATIC) == 0) {
                    // instance methods take the target object as first argument
                    methodDescriptor = (ByteString) methodDescriptor.clone();
                    // When the target lacks STATIC, inserting at index 1 puts the owner's
                    // descriptor right after '(', so a signature (I)V becomes (LOwner;I)V; the
                    // clone makes the insert change a copy instead of the ByteString
                    // methodSignature returned.
                    methodDescriptor.insert(1, method.getType().toByteString(true));
                }
                MethodInfo methodinfo = new MethodInfo(accessorName, methodDescriptor, Modifier.STATIC);
                methodinfo.addAttribute(methodbodywriter);
                methodinfo.addAttribute(new ConstantValueAttribute(JavaResolver.syntheticKeyword, null));
                classfile.addMethod(methodinfo);
            }
        }
        // The superclass signature is converted from dotted to slash form, so java.lang.Object
        // becomes java/lang/Object.
        if (getComponentType() != null) {
            classfile.superName = ((ByteString) getComponentType().getSignature().clone()).replaceChars('.', '/');
        }

        // static initializer (clinit)
        boolean needsStaticInit = staticInit != null;
        // A class-initializer method is needed when there is a static block or at least one static
        // field with an initializer whose evaluate(false) returns null; fields whose evaluation
        // returns a value add nothing here.
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                CompiledField field = (CompiledField) fields.get(i);
                if (field.getInitializer() != null && (field.getDimensions() & Modifier.STATIC) != 0
                        && field.evaluate(false) == null) {
                    needsStaticInit = true;
                }
            }
        }
        if (needsStaticInit) {
            if (staticInit != null) {
                // The static block is compiled now, with the shared scanner switched to the
                // block's bytes and restored afterwards, so whatever scan was in progress resumes
                // intact.
                JavaScanner scanner = ctx.scanner;
                byte[] savedSource = scanner.source;
                int savedPosition = scanner.position;
                int savedLimit = scanner.limit;
                try {
                    scanner.reset(staticInit.bytes, staticInit.offset, staticInit.length, sourceOffsets);
                    staticInit.compile(ctx, scanner, sourceOffsets);
                } finally {
                    scanner.source = savedSource;
                    scanner.position = savedPosition;
                    scanner.limit = savedLimit;
                }
            }
            // The method is added even when staticInit is null; in that case StaticInitializerCode
            // receives null for the block.
            MethodInfo clinit = new MethodInfo(JavaResolver.staticInitName, JavaResolver.staticInitDescriptor,
                    Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL);
            clinit.addAttribute(new StaticInitializerCode(this, staticInit));
            classfile.addMethod(clinit);
        }
        boolean hasConstructors = constructors != null;
        // Members go into the class file as fields, then constructors, then methods, each in the
        // order held here; if getMembers has already run, methods follow its sorted order.
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                classfile.addField(((CompiledField) fields.get(i)).createFieldInfo());
            }
        }
        if (constructors != null) {
            // The loops stop at constructorCount and methodCount, skipping the unused slots at the
            // end of the arrays.
            for (int i = 0; i < constructorCount; i++) {
                classfile.addMethod(constructors[i].createMethodInfo(ctx));
            }
        }
        if (methods != null) {
            for (int i = 0; i < methodCount; i++) {
                classfile.addMethod(methods[i].createMethodInfo(ctx));
            }
        }
        // All class literals share one static helper named class$ that takes a String and returns
        // a Class, and each type named by getClassLiteralName gets its own static Class field.
        if (classLiteralNames != null) {
            MethodInfo classLookup = new MethodInfo(new ByteString("class$"),
                    new ByteString("(Ljava/lang/String;)Ljava/lang/Class;"), Modifier.STATIC);
            classLookup.addAttribute(new ConstantValueAttribute(JavaResolver.syntheticKeyword, null));
            classLookup.addAttribute(new ClassForNameCode());
            classfile.addMethod(classLookup);
            for (ByteString literalName : (Collection<ByteString>) classLiteralNames.values()) {
                FieldInfo fieldinfo = new FieldInfo(literalName, new ByteString("Ljava/lang/Class;"), Modifier.STATIC);
                fieldinfo.addAttribute(new ConstantValueAttribute(JavaResolver.syntheticKeyword, null));
                classfile.addField(fieldinfo);
            }
        }

        // emitExtra runs last, so a subclass sees every member added above before serialization.
        emitExtra(ctx, classfile);

        return classfile.serialize(ctx.codec);
    }

    public ByteString toByteString(boolean asDescriptor) {
        // Both forms are built once and cached together in internalName and descriptor. Inside a
        // package, dots (46) become '/' (47) and a '/' joins package and binary name, and the
        // descriptor wraps that in 'L' and ';'. Package a.b with binary name C$D gives a/b/C$D and
        // La/b/C$D;.
        if (internalName == null) {
            if (packageName != null) {
                ByteString name = unit.compilerEnv.context.allocateByteString(binaryName.length + packageName.length + 1);
                internalName = name;
                ByteString pkg = packageName;
                System.arraycopy(pkg.data, pkg.offset, name.data, name.offset, pkg.length);
                for (int i = name.offset; i < name.offset + pkg.length; i++) {
                    if (name.data[i] == 46) {
                        name.data[i] = 47;
                    }
                }
                name.data[name.offset + pkg.length] = 47;
                System.arraycopy(binaryName.data, binaryName.offset, name.data, name.offset + pkg.length + 1,
                        binaryName.length);
                // descriptor form: L<internal name>;
                ByteString typeDescriptor = unit.compilerEnv.context.allocateByteString(name.length + 2);
                System.arraycopy(name.data, name.offset, typeDescriptor.data, typeDescriptor.offset + 1, name.length);
                typeDescriptor.data[typeDescriptor.offset] = 76;
                typeDescriptor.data[typeDescriptor.offset + typeDescriptor.length - 1] = 59;
                descriptor = typeDescriptor;
            } else {
                // Without a package the binary name itself is the internal name, and the
                // descriptor is a fresh array holding 'L', the name and ';'.
                internalName = binaryName;
                byte[] bytes = new byte[internalName.length + 2];
                System.arraycopy(internalName.data, internalName.offset, bytes, 1, internalName.length);
                bytes[0] = 76;
                bytes[internalName.length + 1] = 59;
                descriptor = new ByteString(bytes, 0, bytes.length);
            }
        }
        return asDescriptor ? descriptor : internalName;
    }

    /**
     * Sorting happens once, on the first call that has methods, after the array is trimmed to
     * methodCount so sortMethods sees no empty slots; later calls return the same array.
     */
    public CompileExpression[] getMembers() {
        if (methodCount == 0) {
            return JavaResolver.EMPTY_METHODS;
        }
        if (!methodsSorted) {
            if (methodCount != methods.length) {
                MethodCompiler[] trimmed = new MethodCompiler[methodCount];
                System.arraycopy(methods, 0, trimmed, 0, methodCount);
                methods = trimmed;
            }
            JavaResolver.sortMethods(methods);
            methodsSorted = true;
        }
        return methods;
    }

    /**
     * Binds the compiled class and its inner classes in the given context.
     */
    public void bindToContext(Context context) throws NamingException, CompilationException {
        // The bytes are built with the environment's own context, not with the naming Context
        // passed in.
        ByteString classBytes = toClassBytes(unit.getEnvironment().context);
        try {
            // With assertions enabled the bytes are read back and linked as a check. Any Throwable
            // from that prints its stack trace and ends the JVM with status 1, so nothing is
            // bound.
            if (JavaResolver.assertionsEnabled) {
                ClassFileCodec codec = new ClassFileCodec();
                codec.readClass(getSignature(),
                        new DataInputStream(new ByteArrayInputStream(classBytes.data, classBytes.offset, classBytes.length)),
                        null, 3, true);
                new ClassLinker().link(codec);
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
            System.exit(1);
        }
        // The binding name is the dotted signature in slash form plus .class, so a.b.C$D is bound
        // as a/b/C$D.class.
        context.rebind(getSignature().toString().replace('.', '/').concat(".class"), classBytes.toByteArray());
        // With debugging on, the same bytes are also written to that relative path; an IOException
        // is printed and the binding goes on.
        if (JavaResolver.debugEnabled) {
            try {
                FileOutputStream fos = new FileOutputStream(getSignature().toString().replace('.', '/').concat(".class"));
                fos.write(classBytes.data, classBytes.offset, classBytes.length);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After binding, each method's parameter types and this class's source offsets are
        // dropped, so this runs after all compiling steps; nested classes are bound only after
        // this class.
        for (int i = 0; i < methodCount; i++) {
            methods[i].clearParameterTypes();
        }
        sourceOffsets = null;
        if (innerClasses != null) {
            for (int i = 0; i < innerClasses.size(); i++) {
                ((SourceClass) innerClasses.get(i)).bindToContext(context);
            }
        }
    }

    protected CompileType findClass(ByteString name) throws CompilationException {
        // The parser unit is asked first; the nested-class lookup runs only when that fails and
        // this class has nested or enclosing classes.
        CompileType found = unit.findClass(name);
        if (found == null && (innerClasses != null || outer != null)) {
            int dot = name.indexOf('.');
            // A simple name is tried against this class's nested classes, then against the nested
            // classes of each enclosing class, from the innermost outward, stopping at the first
            // match.
            if (dot == -1) {
                SourceClass inner = findInnerClass(name);
                if (inner == null && outer != null) {
                    for (SourceClass enclosing = outer.classCtx; enclosing != null;
                            enclosing = enclosing.outer == null ? null : enclosing.outer.classCtx) {
                        inner = enclosing.findInnerClass(name);
                        if (inner != null) {
                            return inner;
                        }
                    }
                    return inner;
                }
                return inner;
            }
            // A dotted name such as A.B is split at the first dot. Head A must be a nested class
            // here or in an enclosing class, and the rest B is then looked up from that class, so
            // A.B.C resolves one level at a time.
            ByteString head = name.substring(0, dot);
            ByteString rest = name.substring(dot + 1);
            SourceClass inner = findInnerClass(head);
            if (inner != null) {
                return inner.findClass(rest);
            }
            if (outer != null) {
                for (SourceClass enclosing = outer.classCtx; enclosing != null;
                        enclosing = enclosing.outer == null ? null : enclosing.outer.classCtx) {
                    SourceClass candidate = enclosing.findInnerClass(head);
                    if (candidate != null) {
                        return candidate.findClass(rest);
                    }
                }
                return null;
            }
            return null;
        }
        return found;
    }

    /**
     * Accessor names are handed out per member signature and access direction, so reading and
     * writing the same field get two different accessors. The key is an ArrayList, whose equals
     * compares elements, so a repeated request returns the stored name.
     */
    public ByteString getAccessorName(Bindable member, boolean forWrite) {
        if (accessorNames == null) {
            accessorNames = new HashMap<>();
        }
        List key = new ArrayList<>();
        key.add(member.getSignature());
        key.add(forWrite ? Boolean.TRUE : Boolean.FALSE);
        ByteString existing = (ByteString) accessorNames.get(key);
        if (existing != null) {
            return existing;
        }
        // The number is the map size before insertion, padded with zeros to three digits: the
        // first accessor is access$000 and the twelfth access$011; from the hundred-and-first on
        // the plain number is used, such as access$100.
        int size = accessorNames.size();
        ByteString prefix = new ByteString("access$");
        ByteString accessorName;
        if (size < 10) {
            accessorName = prefix.concat(new ByteString(new StringBuffer().append("00").append(size).toString()));
        } else if (size < 100) {
            accessorName = prefix.concat(new ByteString(new StringBuffer().append("0").append(size).toString()));
        } else {
            accessorName = prefix.concat(new ByteString(String.valueOf(size)));
        }
        accessorNames.put(key, accessorName);
        return accessorName;
    }

    /**
     * Uses the same numbering as getAccessorName with the prefix maccess$, keyed by the method
     * expression object itself; toClassBytes later emits one static method per entry.
     */
    public ByteString getMethodAccessorName(CompileExpression method) {
        if (methodAccessorNames == null) {
            methodAccessorNames = new HashMap<>();
        }
        ByteString existing = (ByteString) methodAccessorNames.get(method);
        if (existing != null) {
            return existing;
        }
        int size = methodAccessorNames.size();
        ByteString prefix = new ByteString("maccess$");
        ByteString accessorName;
        if (size < 10) {
            accessorName = prefix.concat(new ByteString(new StringBuffer().append("00").append(size).toString()));
        } else if (size < 100) {
            accessorName = prefix.concat(new ByteString(new StringBuffer().append("0").append(size).toString()));
        } else {
            accessorName = prefix.concat(new ByteString(String.valueOf(size)));
        }
        methodAccessorNames.put(method, accessorName);
        return accessorName;
    }

    /**
     * Interfaces have no constructors, so null is returned for them. A class without constructors
     * first gets a public default one, which is returned at once for zero arguments; otherwise the
     * search below runs over it and any others.
     */
    public CompileExpression findMatchingMethod(ArgumentList args) throws CompilationException {
        if (constructorCount == 0) {
            if ((modifiers & Modifier.INTERFACE) != 0) {
                return null;
            }
            if (args.count == 0) {
                return addDefaultConstructor(null);
            }
            addDefaultConstructor(null);
        }
        if (constructors != null) {
            // A constructor is returned only if its isStatic() is true and matchArguments scores
            // above zero; the first such constructor in declaration order wins, not the highest
            // score.
            for (int i = 0; i < constructorCount; i++) {
                MethodCompiler constructor = constructors[i];
                if (constructor.isStatic() && JavaResolver.matchArguments(args, constructor.getParameterTypes()) > 0) {
                    return constructor;
                }
            }
            return null;
        }
        return null;
    }

    public Bindable findMember(ByteString name) throws CompilationException {
        // A negative length raises NegativeArraySizeException before any lookup.
        if (name.length < 0) {
            throw new NegativeArraySizeException();
        }
        // Own fields are searched first by signature, then the superclass chain through
        // getComponentType, then each direct interface. The first hit wins, so a field here hides
        // one of the same name further up.
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                CompiledField field = (CompiledField) fields.get(i);
                if (field.getSignature().equals(name)) {
                    return field;
                }
            }
        }
        if (getComponentType() != null) {
            Bindable inherited = getComponentType().findMember(name);
            if (inherited != null) {
                return inherited;
            }
        }
        // interfaces stays null until resolveInterfaces runs, so calling this earlier raises
        // InternalError.
        if (interfaces == null) {
            throw new InternalError(new StringBuffer().append(this).append(".interfaces was null").toString());
        }
        if (interfaces != JavaResolver.EMPTY_TYPES) {
            for (int i = 0; i < interfaces.length; i++) {
                Bindable inherited = interfaces[i].findMember(name);
                if (inherited != null) {
                    return inherited;
                }
            }
            return null;
        }
        return null;
    }

    public ByteString getSignature() {
        // The dotted name is cached in fullName: package a.b and binary name C$D give a.b.C$D, and
        // without a package it is the binary name itself.
        if (fullName == null) {
            if (packageName == null) {
                fullName = binaryName;
            } else {
                byte[] bytes = new byte[binaryName.length + packageName.length + 1];
                System.arraycopy(packageName.data, packageName.offset, bytes, 0, packageName.length);
                bytes[packageName.length] = 46;
                System.arraycopy(binaryName.data, binaryName.offset, bytes, packageName.length + 1, binaryName.length);
                fullName = new ByteString(bytes, 0, bytes.length);
            }
        }
        return fullName;
    }

    public ByteString getBinaryName() {
        return binaryName;
    }

    public CompileType getOuterClass() throws CompilationException {
        // The enclosing class comes from the CompilationState built in the constructor; the result
        // is null for a top-level class.
        return outer == null ? null : outer.classCtx;
    }

    public void resolveInterfaces(CompilerContext ctx) throws CompilationException {
        // getComponentType is called first for its checks: it resolves superName and throws if the
        // superclass is missing, primitive, final or an interface.
        getComponentType();
        if (interfaceNames != null) {
            interfaces = new CompileType[interfaceNames.size()];
            for (int i = 0; i < interfaceNames.size(); i++) {
                ByteString interfaceName = (ByteString) interfaceNames.get(i);
                // Each name must be a valid identifier, must resolve and must be an interface. A
                // class naming a non-interface gets 'Can only implement interfaces', and an
                // interface gets 'Interfaces can only extend interfaces'.
                if (!JavaResolver.isIdentifier(interfaceName)) {
                    throw new JavaCompilationException(new StringBuffer().append("'").append(interfaceName)
                            .append("' is not a valid interface name").toString(), interfaceName);
                }
                CompileType resolved = JavaResolver.resolveClass(this, interfaceName, true);
                if (resolved == null) {
                    throw new JavaCompilationException(new StringBuffer().append("Interface '").append(interfaceName)
                            .append("' not found").toString(), interfaceName);
                }
                if ((resolved.getDimensions() & Modifier.INTERFACE) == 0) {
                    if ((getDimensions() & Modifier.INTERFACE) == 0) {
                        throw new JavaCompilationException("Can only implement interfaces", interfaceName);
                    }
                    throw new JavaCompilationException("Interfaces can only extend interfaces", interfaceName);
                }
                interfaces[i] = resolved;
            }
        } else {
            interfaces = JavaResolver.EMPTY_TYPES;
        }
        // Nested classes are resolved recursively after this class's own interfaces are set.
        if (innerClasses != null) {
            for (int i = 0; i < innerClasses.size(); i++) {
                ((SourceClass) innerClasses.get(i)).resolveInterfaces(ctx);
            }
        }
    }

    public CompileType[] getInterfaces() throws CompilationException {
        // Built once and cached. With direct interfaces present, the superclass's interfaces and
        // every type that collectTypes adds from each direct interface go into a HashSet, which
        // drops duplicates but keeps no fixed order; with none, the superclass's array is reused.
        // interfaces must already be set by resolveInterfaces.
        if (allInterfaces == null) {
            CompileType[] inherited = getComponentType() != null ? getComponentType().getInterfaces()
                    : JavaResolver.EMPTY_TYPES;
            if (interfaces.length > 0) {
                Set set = new HashSet<>();
                for (int i = 0; i < inherited.length; i++) {
                    set.add(inherited[i]);
                }
                for (int i = 0; i < interfaces.length; i++) {
                    ((AbstractJavaType) interfaces[i]).collectTypes(set);
                }
                allInterfaces = (CompileType[]) set.toArray(new CompileType[set.size()]);
            } else {
                allInterfaces = inherited;
            }
        }
        return allInterfaces;
    }

    public boolean isPrimitive() {
        // Returns the isStatic flag of the enclosing CompilationState, which the first constructor
        // sets for a static nested class; top-level classes return false.
        if (outer == null) {
            return false;
        }
        return outer.isStatic;
    }

    /**
     * Returns the modifier bits, the same value toClassBytes writes as access flags; the callers
     * here test INTERFACE, ABSTRACT and FINAL on it.
     */
    public int getDimensions() {
        return modifiers;
    }

    public int nextAnonymousIndex() {
        // Numbering starts at 1: the first call returns 1 and leaves 2, and the next call returns
        // 2.
        if (anonCounter == 0) {
            anonCounter = 1;
        }
        return anonCounter++;
    }

    public void checkMembers(CompilerContext ctx) throws CompilationException {
        // Field initializers are resolved against this class before any method body is compiled.
        if (fields != null) {
            for (CompiledField field : (List<CompiledField>) fields) {
                if (field.getInitializer() != null) {
                    field.getInitializer().resolve(this);
                }
            }
        }
        // getMembers sorts the methods, and the duplicate scan compares a method only with the run
        // of following methods that share its name, so it depends on that sort keeping equal names
        // next to each other.
        CompileExpression[] members = getMembers();
        // reject methods with equal names and parameter types
        for (int i = 0; i < methodCount; i++) {
            ByteString name = members[i].getSignature();
            for (int j = i + 1; j < methodCount && members[j].getSignature().equals(name); j++) {
                CompileType[] parameterTypes = members[i].getParameterTypes();
                CompileType[] otherParameterTypes = members[j].getParameterTypes();
                // Two methods clash when they have the same number of parameters and each
                // parameter type is the identical CompileType object: f(int) and f(int, int) pass,
                // while a second f(int) fails.
                if (parameterTypes.length == otherParameterTypes.length) {
                    int k;
                    for (k = 0; k < parameterTypes.length && parameterTypes[k] == otherParameterTypes[k]; k++) {}
                    if (k == parameterTypes.length) {
                        throw new JavaCompilationException(new StringBuffer().append("'")
                                .append(JavaResolver.methodSignatureString(members[j]))
                                .append("' is already defined in this class").toString(), members[j].getSignature());
                    }
                }
            }
        }
        // Each method body is compiled, and its code scope, if it has one, is then resolved
        // against this class; constructors follow the same steps.
        if (methodCount != 0) {
            for (int i = 0; i < methodCount; i++) {
                MethodCompiler method = methods[i];
                method.compileBody(ctx);
                if (method.getCodeScope() != null) {
                    method.getCodeScope().resolve(this);
                }
            }
        }
        if (constructors != null) {
            for (int i = 0; i < constructorCount; i++) {
                MethodCompiler constructor = constructors[i];
                constructor.compileBody(ctx);
                if (constructor.getCodeScope() != null) {
                    constructor.getCodeScope().resolve(this);
                }
            }
        }
        if (innerClasses != null) {
            for (int i = 0; i < innerClasses.size(); i++) {
                SourceClass innerClass = (SourceClass) innerClasses.get(i);
                // A nested class whose CompilationState has deferCheck set is skipped here.
                if (!innerClass.outer.deferCheck) {
                    innerClass.checkMembers(ctx);
                }
            }
        }
        // a concrete class must implement every inherited abstract method
        if ((modifiers & Modifier.ABSTRACT) == 0 && (superClass != null && Modifier.isAbstract(superClass.getDimensions())
                || interfaces != null && interfaces.length > 0)) {
            // ctx.abstractMethods is a scratch array shared across calls. It starts at four slots
            // and doubles when full (4, 8, 16), and the larger array is stored back in the context
            // for reuse.
            CompileExpression[] abstractMethods = ctx.abstractMethods;
            if (abstractMethods == null) {
                ctx.abstractMethods = abstractMethods = new CompileExpression[4];
            }
            int abstractCount = 0;
            // Abstract methods are gathered from the superclass and its ancestors only while each
            // one is abstract, stopping at the first concrete class, then from every interface
            // that getInterfaces returns.
            for (CompileType type = superClass; type != null && Modifier.isAbstract(type.getDimensions());
                    type = type.getComponentType()) {
                CompileExpression[] typeMembers = type.getMembers();
                for (int i = 0; i < typeMembers.length; i++) {
                    CompileExpression member = typeMembers[i];
                    if (Modifier.isAbstract(member.getDimensions())) {
                        if (abstractCount >= abstractMethods.length) {
                            CompileExpression[] grown = new CompileExpression[abstractMethods.length * 2];
                            System.arraycopy(abstractMethods, 0, grown, 0, abstractMethods.length);
                            abstractMethods = grown;
                            ctx.abstractMethods = grown;
                        }
                        abstractMethods[abstractCount++] = member;
                    }
                }
            }
            CompileType[] implemented = getInterfaces();
            for (int i = 0; i < implemented.length; i++) {
                CompileExpression[] typeMembers = implemented[i].getMembers();
                for (int j = 0; j < typeMembers.length; j++) {
                    CompileExpression member = typeMembers[j];
                    if (Modifier.isAbstract(member.getDimensions())) {
                        if (abstractCount >= abstractMethods.length) {
                            CompileExpression[] grown = new CompileExpression[abstractMethods.length * 2];
                            System.arraycopy(abstractMethods, 0, grown, 0, abstractMethods.length);
                            abstractMethods = grown;
                            ctx.abstractMethods = grown;
                        }
                        abstractMethods[abstractCount++] = member;
                    }
                }
            }
            // The shared ArgumentList is overwritten with each abstract method's parameter types
            // and used to look up a method of the same name in this class.
            if (ctx.argumentList == null) {
                ctx.argumentList = new ArgumentList();
            }
            ArgumentList args = ctx.argumentList;
            for (int i = 0; i < abstractCount; i++) {
                CompileExpression abstractMethod = abstractMethods[i];
                CompileType[] parameterTypes = abstractMethod.getParameterTypes();
                args.count = parameterTypes.length;
                args.argumentTypes = parameterTypes;
                CompileExpression implementation = JavaResolver.findMethod(this, ctx.pool, this,
                        abstractMethod.getSignature(), args, false);
                // A missing or still-abstract match fails the class with a message naming the
                // abstract method; the line just before prints a diagnostic to standard output.
                if (implementation == null || Modifier.isAbstract(implementation.getDimensions())) {
                    System.out.println(new StringBuffer().append("+++Method: ")
                            .append(JavaResolver.methodSignatureString(implementation)).append(" for ")
                            .append(abstractMethod.getSignature()).toString());
                    throw new JavaCompilationException(new StringBuffer().append("Class ").append(getSignature())
                            .append(" must either implement ").append(JavaResolver.methodSignatureString(abstractMethod))
                            .append(" or be declared abstract").toString(), getSignature());
                }
            }
        }
        // overriding methods must keep the return type and may only narrow the thrown exceptions
        if (methodCount > 0) {
            // Overriding checks run over the methods declared here, reusing the context's
            // ArgumentList for each lookup.
            int count = methodCount;
            MethodCompiler[] declared = methods;
            ArgumentList args = ctx.argumentList;
            if (args == null) {
                ctx.argumentList = args = new ArgumentList();
            }
            // The interface checks are skipped only when interfaces is null and there is no
            // abstract superclass; otherwise every interface from getInterfaces is searched.
            CompileType[] inheritedInterfaces = interfaces == null
                    && (superClass == null || !Modifier.isAbstract(superClass.getDimensions())) ? null : getInterfaces();
            for (int i = 0; i < count; i++) {
                MethodCompiler method = declared[i];
                // Static methods are not checked for overriding.
                if (!Modifier.isStatic(method.getDimensions())) {
                    CompileType[] thrown = null;
                    args.argumentTypes = method.getParameterTypes();
                    args.count = args.argumentTypes.length;
                    // findMethod is called on the superclass with its last argument true, unlike
                    // the false used in the abstract check above; a match must have the identical
                    // return type object.
                    if (superClass != null) {
                        CompileExpression overridden = JavaResolver.findMethod(superClass, ctx.pool, superClass,
                                method.getSignature(), args, true);
                        if (overridden != null) {
                            if (method.evaluateType() != overridden.evaluateType()) {
                                throw new JavaCompilationException(new StringBuffer().append("Method ")
                                        .append(JavaResolver.methodSignatureString(method)).append(" cannot return a ")
                                        .append(method.evaluateType().getSignature()).append(", it must return a ")
                                        .append(overridden.evaluateType().getSignature())
                                        .append(" matching the return type ")
                                        .append(JavaResolver.methodSignatureString(overridden))
                                        .append(" since the method signature is equal").toString(), method.getSignature());
                            }
                            // thrown is read once per method from getOperands and reused for the
                            // interface checks. Each listed type must be a subclass of some type
                            // the overridden method lists, or be unchecked, so if the overridden
                            // method lists none, every checked type listed here is rejected.
                            if (thrown == null) {
                                thrown = method.getOperands();
                            }
                            if (thrown != null && thrown.length > 0) {
                                CompileType[] allowed = overridden.getOperands();
                                for (int j = 0; j < thrown.length; j++) {
                                    CompileType exception = thrown[j];
                                    boolean matched = false;
                                    for (int k = 0; k < allowed.length; k++) {
                                        if (JavaResolver.isSubclassOf(exception, allowed[k])) {
                                            matched = true;
                                            break;
                                        }
                                    }
                                    if (!matched && !JavaResolver.isUnchecked(exception)) {
                                        throw new JavaCompilationException(new StringBuffer().append("Method ")
                                                .append(JavaResolver.methodSignatureString(method)).append(" cannot throw ")
                                                .append(exception.getSignature())
                                                .append(", it is not a match or a subclass of any of the exceptions thrown from ")
                                                .append(JavaResolver.methodSignatureString(overridden)).toString(),
                                                method.getSignature());
                                    }
                                }
                            }
                        }
                    }
                    // The same return-type and exception rules are applied against each interface
                    // that declares a matching method.
                    if (inheritedInterfaces != null) {
                        for (int j = 0; j < inheritedInterfaces.length; j++) {
                            CompileExpression overridden = JavaResolver.findInterfaceMethod(inheritedInterfaces[j],
                                    ctx.pool, inheritedInterfaces[j], method.getSignature(), args);
                            if (overridden != null) {
                                if (method.evaluateType() != overridden.evaluateType()) {
                                    throw new JavaCompilationException(new StringBuffer().append("Method ")
                                            .append(JavaResolver.methodSignatureString(method)).append(" cannot return a ")
                                            .append(method.evaluateType().getSignature()).append(", it must return a ")
                                            .append(overridden.evaluateType().getSignature())
                                            .append(" matching the return type ")
                                            .append(JavaResolver.methodSignatureString(overridden))
                                            .append(" since the method signature is equal").toString(),
                                            method.getSignature());
                                }
                                if (thrown == null) {
                                    thrown = method.getOperands();
                                }
                                if (thrown != null && thrown.length > 0) {
                                    CompileType[] allowed = overridden.getOperands();
                                    for (int k = 0; k < thrown.length; k++) {
                                        CompileType exception = thrown[k];
                                        boolean matched = false;
                                        for (int m = 0; m < allowed.length; m++) {
                                            if (JavaResolver.isSubclassOf(exception, allowed[m])) {
                                                matched = true;
                                                break;
                                            }
                                        }
                                        if (!matched && !JavaResolver.isUnchecked(exception)) {
                                            throw new JavaCompilationException(new StringBuffer().append("Method ")
                                                    .append(JavaResolver.methodSignatureString(method))
                                                    .append(" cannot throw ").append(exception.getSignature())
                                                    .append(", it is not a match or a subclass of any of the exceptions thrown from ")
                                                    .append(JavaResolver.methodSignatureString(overridden)).toString(),
                                                    method.getSignature());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public CompileExpression[] getMethods() throws CompilationException {
        // Returns the constructors, creating a default one for a class that declared none, while
        // an interface gets JavaResolver.EMPTY_CONSTRUCTORS. The array is then trimmed to
        // constructorCount, so callers see no empty slots.
        if (constructorCount == 0) {
            if ((Modifier.INTERFACE & modifiers) != 0) {
                constructors = JavaResolver.EMPTY_CONSTRUCTORS;
            } else {
                addDefaultConstructor(null);
            }
        }
        if (constructorCount != constructors.length) {
            MethodCompiler[] trimmed = new MethodCompiler[constructorCount];
            System.arraycopy(constructors, 0, trimmed, 0, constructorCount);
            constructors = trimmed;
        }
        return constructors;
    }

    /**
     * Stores the parsed header; the superclass and interfaces stay as names until getComponentType
     * and resolveInterfaces resolve them.
     */
    public SourceClass(JavaSourceParser jsource, ByteString name, int modifiers, ByteString body, ByteString superClass,
            List interfaces, int[] sourceRef, SourceClass outer, ByteString packageName) {
        this.modifiers = modifiers;
        unit = jsource;
        sourceBody = body;
        superName = superClass;
        interfaceNames = interfaces;
        sourceOffsets = sourceRef;
        // A nested class gets a new CompilationState pointing at the enclosing class, marked
        // static when the static modifier is present.
        if (outer != null) {
            this.outer = new CompilationState();
            this.outer.classCtx = outer;
            if (Modifier.isStatic(modifiers)) {
                this.outer.isStatic = true;
            }
        }
        this.packageName = packageName;
        // The binary name joins outer and inner with '$', so Outer and In give Outer$In, and a
        // class In2 inside that gives Outer$In$In2; simpleName keeps only the declared name for
        // findInnerClass.
        if (outer != null) {
            simpleName = name;
            binaryName = new ByteString(new StringBuffer().append(outer.getBinaryName()).append("$").append(name).toString());
        } else {
            simpleName = name;
            binaryName = name;
        }
    }

    /**
     * Builds a class from an already resolved superclass type: fullname serves as both binary and
     * simple name, and no interface names are recorded.
     */
    public SourceClass(JavaSourceParser jsource, SourceClass outer, ByteString fullname, ByteString byteCode,
            CompileType superType, int[] sourceRef, ByteString packageName) {
        this.unit = jsource;
        this.binaryName = fullname;
        if (outer != null) {
            this.outer = new CompilationState();
            this.outer.classCtx = outer;
            if ((modifiers & Modifier.STATIC) != 0) {
                this.outer.isStatic = true;
            }
        }
        sourceBody = byteCode;
        superClass = superType;
        sourceOffsets = sourceRef;
        simpleName = binaryName;
        this.packageName = packageName;
    }

    public CompileType getComponentType() throws CompilationException {
        // The superclass is resolved once and cached. Without an extends name it is
        // JavaResolver.objectType, except for java.lang.Object itself, whose superclass stays
        // null; the hash test is a quick filter before the byte comparison.
        if (superClass == null) {
            if (superName == null) {
                if (fullName.hashCode() == JavaResolver.objectHash && fullName.equals(JavaResolver.objectClassName)) {
                    superClass = null; // java.lang.Object
                } else {
                    superClass = JavaResolver.objectType;
                }
            }
            if (superName != null) {
                // A named superclass must resolve to a class type that is neither primitive nor
                // final; the message for a final class lists its modifiers and signature.
                superClass = JavaResolver.resolveClass(this, superName, true);
                if (superClass == null || superClass instanceof PrimitiveType) {
                    throw new JavaCompilationException(new StringBuffer().append("Extended class not found: ")
                            .append(superName).toString(), superName);
                }
                if ((superClass.getDimensions() & Modifier.FINAL) != 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("Cannot extend a final class (");
                    JavaSourceParser.appendModifiers(buffer, superClass.getDimensions());
                    buffer.append(new StringBuffer().append(superClass.getSignature()).append(")").toString());
                    throw new JavaCompilationException(buffer.toString(), superName);
                }
                if ((superClass.getDimensions() & Modifier.INTERFACE) != 0) {
                    throw new JavaCompilationException("Classes cannot extend interfaces", superName);
                }
            }
        }
        return superClass;
    }

    /**
     * Like addMethod, it starts at four slots and grows by one at a time, so constructorCount
     * marks the valid entries.
     */
    public void addConstructor(MethodCompiler constructor) {
        if (constructors == null) {
            constructors = new MethodCompiler[4];
        }
        if (constructorCount >= constructors.length) {
            MethodCompiler[] grown = new MethodCompiler[constructors.length + 1];
            System.arraycopy(constructors, 0, grown, 0, constructors.length);
            constructors = grown;
        }
        constructors[constructorCount++] = constructor;
    }

    /**
     * Builds the descriptor of a static accessor. An instance member takes the owner first, a
     * write also takes the new value and returns void, and a read returns the member's type: with
     * owner LOwner; and member type T, an instance read is (LOwner;)T, an instance write
     * (LOwner;T)V and a static read ()T.
     */
    public ByteString buildMethodDescriptor(Bindable member, boolean forWrite) throws CompilationException {
        ByteString bytestring = new ByteString("(");
        if ((member.getDimensions() & Modifier.STATIC) == 0) {
            bytestring = bytestring.concat(toByteString(true));
        }
        if (forWrite) {
            bytestring = bytestring.concat(member.resolveType().toByteString(true));
        }
        ByteString closed = bytestring.concat(JavaResolver.closeParen);
        ByteString result;
        if (forWrite) {
            result = closed.concat(new ByteString("V"));
        } else {
            result = closed.concat(member.resolveType().toByteString(true));
        }
        return result;
    }

    public String toString() {
        return new StringBuffer().append("Compiling class ").append(getSignature()).toString();
    }

    /**
     * Searches only the direct nested classes, by simple name; findClass does the walk through
     * enclosing classes.
     */
    public SourceClass findInnerClass(ByteString name) {
        if (innerClasses != null) {
            for (int i = 0; i < innerClasses.size(); i++) {
                SourceClass innerClass = (SourceClass) innerClasses.get(i);
                if (innerClass.simpleName.equals(name)) {
                    return innerClass;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Hook for subclasses to add further content to the class file.
     */
    protected void emitExtra(CompilerContext ctx, ClassFile classfile) {}

    /**
     * Delegates to the expression, with this class as its resolution scope.
     */
    public JavaExpression resolve(JavaExpression javaexpression) throws CompilationException {
        return javaexpression.resolve(this);
    }

    public List getFields() {
        return fields;
    }

    /**
     * The default constructor is public, with an empty body range at the start of sourceBody. When
     * args carries arguments, its parameter types are copied from args.argumentTypes and it gets
     * an empty parameter reference list.
     */
    public MethodCompiler addDefaultConstructor(ArgumentList args) throws CompilationException {
        MethodCompiler method;
        if (args != null && args.count != 0) {
            method = new MethodCompiler(this, JavaResolver.constructorName, Modifier.PUBLIC, null, Collections.EMPTY_LIST,
                    null, sourceBody.data, sourceBody.offset, 0);
            method.parameterTypes = new CompileType[args.count];
            System.arraycopy(args.argumentTypes, 0, method.parameterTypes, 0, args.count);
            method.parameterRefs = Collections.EMPTY_LIST;
        } else {
            method = new MethodCompiler(this, JavaResolver.constructorName, Modifier.PUBLIC, null, Collections.EMPTY_LIST,
                    null, sourceBody.data, sourceBody.offset, 0);
        }
        addConstructor(method);
        return method;
    }

    /**
     * Keeps nested classes in order of appearance; parseMembers calls this before parsing the
     * nested class's own members.
     */
    public void addInnerClass(SourceClass sourceclass) {
        if (innerClasses == null) {
            innerClasses = new ArrayList<>();
        }
        innerClasses.add(sourceclass);
    }

    public ByteString getClassLiteralName(CompileType type) {
        // Names are cached per type. The internal name is copied, a trailing ';' (59) dropped and
        // '/' turned into '$'. Arrays get the prefix array$ with '[' also turned into '$', and
        // other types get class$: java/lang/String becomes class$java$lang$String, and
        // [Ljava/lang/String; becomes array$$Ljava$lang$String.
        if (classLiteralNames == null) {
            classLiteralNames = new HashMap<>();
        }
        ByteString existing = (ByteString) classLiteralNames.get(type);
        if (existing != null) {
            return existing;
        }
        ByteString name = (ByteString) type.toByteString(false).clone();
        if (name.data[name.offset + name.length - 1] == 59) {
            name.length--;
        }
        ByteString dollarName = name.replaceChars('/', '$');
        ByteString literalName;
        if (type instanceof ArrayType) {
            literalName = new ByteString("array$").concat(dollarName.replaceChars('[', '$'));
        } else {
            literalName = new ByteString("class$").concat(dollarName);
        }
        classLiteralNames.put(type, literalName);
        return literalName;
    }

    public JavaSourceParser getUnit() {
        return unit;
    }

    /**
     * Dotted name cached by getSignature.
     */
    private ByteString fullName;
    /**
     * Name with enclosing classes joined by '$'; the internal name and the signature are built
     * from it.
     */
    private ByteString binaryName;
    /**
     * Name as declared; findInnerClass and the constructor test in parseMembers compare against
     * it.
     */
    private ByteString simpleName;
    /**
     * Cached result of getOwnerClass.
     */
    private ByteStringHolder packageInfo;
    /**
     * Dotted package name, or null for a class outside any package.
     */
    private ByteString packageName;
    /**
     * Modifier bits; getDimensions returns them, and the INTERFACE and ABSTRACT bits steer member
     * parsing.
     */
    private int modifiers;
    /**
     * Byte range of the class body; parseMembers rescans it, and a default constructor takes its
     * start as an empty body.
     */
    private ByteString sourceBody;
    private JavaSourceParser unit;
    /**
     * Maps a type to its class-literal field name; getClassLiteralName fills it and toClassBytes
     * emits it.
     */
    private Map classLiteralNames;
    /**
     * Static block recorded by parseMembers and compiled in toClassBytes; null when the class has
     * none.
     */
    private StatementBlock staticInit;
    /**
     * Constructor array with spare slots; constructorCount holds how many are filled.
     */
    private MethodCompiler[] constructors;
    private int constructorCount;
    /**
     * Method array with spare slots until getMembers trims it; methodCount holds how many are
     * filled.
     */
    private MethodCompiler[] methods;
    private int methodCount;
    /**
     * Set once getMembers has sorted methods.
     */
    private boolean methodsSorted;
    /**
     * Declared fields in source order.
     */
    private List fields = new ArrayList<>();
    /**
     * Resolved superclass, filled lazily by getComponentType unless a constructor supplied it.
     */
    private CompileType superClass;
    private ByteString superName;
    /**
     * Maps a list of signature and read/write flag to an accessor name; getAccessorName fills it.
     */
    private Map accessorNames;
    /**
     * Maps a method expression to its maccess$ name; getMethodAccessorName fills it.
     */
    private Map methodAccessorNames;
    /**
     * Slash-separated internal name, cached by toByteString together with the descriptor below.
     */
    private ByteString internalName;
    private ByteString descriptor;
    /**
     * Interface names from the header, resolved by resolveInterfaces.
     */
    private List interfaceNames;
}
