/*
 * Shrinks and renames compiled classes. It starts from a main class and from lists of classes,
 * methods and fields that are used dynamically, loads classes from classpath contexts and scans
 * the bytecode of every method it marks used, which marks in turn the classes, methods and fields
 * that code reaches. Marks are bit flags in each element's reserved word. The changed flag drives
 * a loop in shrink that repeats override and interface propagation until a pass adds no mark.
 * Afterwards it widens access where pinned and renamed classes meet, then writes each used class
 * with new names, remapped descriptors and rewritten constant-pool operands into the output
 * context, reading each one back and linking it as a check.
 */
package com.dorbevel.bytecode.codeshrinker;

import com.dorbevel.Emittable;
import com.dorbevel.BytecodeEmitter;
import com.dorbevel.ClassFile;
import com.dorbevel.ClassFileCodec;
import com.dorbevel.ClassLinker;
import com.dorbevel.ClassMethodRef;
import com.dorbevel.ClassNode;
import com.dorbevel.ConstantPoolEntry;
import com.dorbevel.ConstantValueAttribute;
import com.dorbevel.DefaultValuePusher;
import com.dorbevel.DoubleConstant;
import com.dorbevel.ByteWriter;
import com.dorbevel.FieldRefConstant;
import com.dorbevel.FieldInfo;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.FloatConstant;
import com.dorbevel.IntegerConstant;
import com.dorbevel.InterfaceMethodConstant;
import com.dorbevel.LineNumberTableAttribute;
import com.dorbevel.LongConstant;
import com.dorbevel.MethodRefConstant;
import com.dorbevel.MethodInfo;
import com.dorbevel.NameAndTypeConstant;
import com.dorbevel.NamedTypedEntry;
import com.dorbevel.CodeAttribute;
import com.dorbevel.ShrunkCodeAttribute;
import com.dorbevel.StringConstant;
import com.dorbevel.ValueWithReason;
import com.dorbevel.io.IOUtils;
import com.dorbevel.FileBlobContext;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;

public class CodeShrinker {

    /**
     * Appended to an internal class name to form the entry name that readClassBytes looks up in
     * each classpath context.
     */
    public static final ByteString CLASS_SUFFIX = new ByteString(".class");

    public static final ByteString CODE_NAME = new ByteString("Code");
    /**
     * Together with VOID_DESCRIPTOR this selects the no-argument constructor that shrink marks
     * used for each dynamically loaded class.
     */
    public static final ByteString CONSTRUCTOR_NAME = new ByteString("<init>");
    public static final ByteString VOID_DESCRIPTOR = new ByteString("()V");

    /**
     * markClassInitializer matches methods by this name, so the static initializer of every class
     * marked used becomes a root and is scanned.
     */
    public static final ByteString STATIC_INIT_NAME
        = new ByteString("<clinit>");

    protected static final ByteString LINE_NUMBER_TABLE_NAME
        = new ByteString("LineNumberTable");

    /**
     * Held in internal form with slashes; main converts the dotted form given on the command line.
     */
    public ByteString mainClassName = null;
    /**
     * Internal class names. shrink pins each one, marks it and its superclasses instantiated and
     * marks its no-argument constructor used.
     */
    public List dynamicClasses;
    /**
     * A flat list read three entries at a time: class name, method name, descriptor, as produced
     * by parseMethodList.
     */
    public List externallyInvokedMethods;
    /**
     * A flat list read two entries at a time: class name, then field name. The field is matched by
     * name alone.
     */
    public List dynamicFields;
    /**
     * A flat list of triplets like externallyInvokedMethods. Matching methods get bit 11, so their
     * code is not scanned and their body is replaced when written.
     */
    public List explicitlyUncalledMethods;

    /**
     * Each named class gets bit 8, and every non-static method it declares gets bit 11.
     */
    public List explicitlyUninstantiatedClasses;

    // classes outside the kept packages, by name
    public Map loadedClassesByName = new HashMap();

    // classes inside the kept packages, by name
    public Map classCache = new HashMap();

    /**
     * Searched in array order by readClassBytes; the first context that yields bytes wins.
     */
    public Context[] classpathContexts;
    /**
     * Each written class is rebound here under its new name plus ".class".
     */
    public Context outputContext;

    /**
     * Letter counters for nextClassName, each an offset from 'a'; Extra stays 0 until the
     * two-letter names run out.
     */
    public int classNameHigh = 0;
    public int classNameLow = 0;
    public int classNameExtra = 0;

    /**
     * Letter counters for nextFieldName, advanced the same way as the class name counters.
     */
    public int fieldNameHigh = 0;
    public int fieldNameLow = 0;
    public int fieldNameExtra = 0;

    /**
     * Letter counters for nextMethodName, advanced the same way as the class name counters.
     */
    public int methodNameHigh = 0;
    public int methodNameLow = 0;
    public int methodNameExtra = 0;

    /**
     * this is a map between the original class names and the new class
     * names that will be used in the new class file
     */
    public Map classRenames = new HashMap();

    /**
     * Keyed by the old field name alone, so same-named fields in different classes receive the
     * same new name.
     */
    public Map fieldRenames = new HashMap();
    /**
     * Keyed by the old method name alone. An overriding method and the one it overrides therefore
     * get the same new name, and overriding still works after renaming.
     */
    public Map methodRenames = new HashMap();

    /**
     * Reused for every output class: shrink calls reset with the new ClassFile before filling in
     * that class's methods, fields and pool entries.
     */
    public ClassFileCodec outputProgram = new ClassFileCodec();

    /**
     * keeps the line number tables in the output
     */
    public boolean flattenPackages = false;

    /**
     * Counts kept classes added to classCache. Each pass of the loop in shrink asserts that it
     * equals classCache.size().
     */
    public int loadedClassCount;

    /**
     * keeps the names of remote interfaces and their methods
     */
    public boolean keepInterfaceImplementors = true;

    /**
     * keeps the names of serializable classes and their non-transient fields
     */
    public boolean keepSerializableMembers = true;

    /**
     * this is used to explain why a piece of code is used in the new
     * compressed set of classes
     */
    public Map dependencyReasons = new HashMap();

    /**
     * free list for method references
     */
    public ClassMethodRef[] recycledEntries = new ClassMethodRef[4];
    /**
     * Number of reusable entries at the front of recycledEntries. obtainEntry pops from here and
     * addEntry pushes back.
     */
    public int recycledEntryCount;


    /**
     * Set as the source file attribute of every output class when flattenPackages is on.
     */
    public static final ByteString packageSeparator = 
        new ByteString(".");

    /**
     * the method that caused each class to be instantiated
     */
    public Map propagatedCallers = new HashMap();

    /**
     * classes in these packages are never processed
     */
    public ByteString[] systemPackagePrefixes 
        = new ByteString[] { new ByteString("java/") };

    /**
     * only classes in these packages are shrunk and renamed
     */
    public ByteString[] keptPackagePrefixes 
        = new ByteString[] { new ByteString("") };

    /**
     * When false, newFieldName, newMethodName and newClassNameFor return the old names and record
     * no rename.
     */
    public boolean renameEnabled = true;

    /**
     * Non-null only after setLogging(true). Each new rename appends one line here, with the
     * dependency reason when one is recorded.
     */
    public ByteString logBuffer;

    /**
     * Used only by nextClassName; generated method and field names always start with '_' instead.
     */
    public ByteString renamePrefix = new ByteString("_");

    /**
     * Counts methods marked used, leaving out explicitly uncalled ones; printed in the summary at
     * the end of shrink.
     */
    public int usedMethodCount;

    /**
     * Counts fields marked used; printed in the summary at the end of shrink.
     */
    public int usedFieldCount;

    // set whenever something new is marked, the marking runs until nothing changes
    public boolean changed = false;

    /**
     * records the reason each class, method and field is used
     */
    public boolean trackDependencies = true;

    /**
     * Set at the start of shrink and compared by identity in implementsRemote.
     */
    public ClassNode remoteInterface;

    /**
     * Set at the start of shrink and compared by identity in isSerializable.
     */
    public ClassNode serializableInterface;

    /**
     * System prefixes are checked first and win over kept prefixes. With the default kept prefix
     * "" every name matches, so "java/lang/String" gives false while "com/a/B" gives true.
     */
    public boolean isKeptClassName(ByteString s) {
        for (int i=0;i<systemPackagePrefixes.length;i++)
            if (s.startsWith(systemPackagePrefixes[i]))
                return false;

        for (int i = 0; i < keptPackagePrefixes.length; i++)
            if (s.startsWith(keptPackagePrefixes[i]))
                return true;

        return false;
    }

    /**
     * returns the new name of a field, creating one if needed
     */
    public ByteString newFieldName(FieldInfo field) {
        if (!renameEnabled)
            return field.name;

        // A field whose name already got a new name reuses it, whatever class it belongs to.
        ByteString bs = (ByteString) fieldRenames.get(field.name);
        if (bs != null)
            return bs;

        // Log lines have the form "field count=_ab" followed by the recorded user and reason when
        // dependency tracking is on.
        ByteString n = nextFieldName();

        if (logBuffer != null) {
            logBuffer.append("field ");
            logBuffer.append(field.name);
            logBuffer.append("=");
            logBuffer.append(n);

            if (trackDependencies) {
                ValueWithReason r
                    = (ValueWithReason) dependencyReasons.get(field);

                if (r != null) {
                    logBuffer.append(" (used by " + describe(r.context)
                                     + ", reason: " + r.reason + ")");
                }
            }

            logBuffer.append("\n");
        }
        // Recorded only after logging, so each old name is logged once.
        fieldRenames.put(field.name, n);
        return n;
    }

    public ByteString newMethodName(MethodInfo mi) {
        if (!renameEnabled)
            return mi.name;

        // Overloads and overrides share a name and therefore share the generated name; their
        // descriptors still tell them apart.
        ByteString bs = (ByteString) methodRenames.get(mi.name);
        if (bs != null)
            return bs;

        ByteString n = nextMethodName();

        if (logBuffer != null) {
            logBuffer.append("method ");
            logBuffer.append(mi.name);
            logBuffer.append("=");
            logBuffer.append(n);

            if (trackDependencies) {
                ValueWithReason r
                    = (ValueWithReason) dependencyReasons.get(mi);

                if (r != null) {
                    logBuffer.append(" (used by " + describe(r.context)
                                     + ", reason: " + r.reason + ")");
                }
            }

            logBuffer.append("\n");
        }

        methodRenames.put(mi.name, n);
        return n;
    }

    /**
     * Classes outside the kept packages, and pinned classes, keep their names; every other class
     * goes through the classRenames lookup keyed by its old name.
     */
    public ByteString newClassName(ClassFileCodec ni) {
        if (!isInputClass(ni.classDef) || isPinnedClass(ni))
            return ni.classDef.name;

        return newClassNameFor(ni.classDef, ni.classDef.name);
    }

    /**
     * Prints the command-line help to the given stream; main calls it for "-?" and for any unknown
     * switch.
     */
    public static void printUsage(PrintStream out) {
        out.println("java -jar codeshrinker.jar [argument 1... n]");
        out.println("-target - target binaries path");
        out.println("-mainClass - the main application class if any");
        out.println("-prefix - prefix to classnames, the default is ''");
        out.println("-log - path to the output log file");
        out.println("-classpath - the input classpath");
        out.println("-classes - path to a file containing classes that are loaded dynamically (see the docs for format)");
        out.println("-methods - path to a file containing methods that are invoked dynamically (see the docs for format)");
        out.println("-fields - path to a file containing fields that are invoked dynamically (see the docs for format)");
        out.println("-keepLineNumbers - specifies that the target binaries should contain the source linenumbers, useful for debug releases");
        out.println("-? - this help text");
    }

    /**
     * Searches the declared methods of ni first, then walks the superclass chain; interfaces are
     * not searched. The result comes from the obtainEntry free list, so callers read classNode and
     * method before handing it back with addEntry, because the next obtainEntry reuses the object.
     * Returns null when no class in the chain declares a method with that exact name and
     * descriptor.
     */
    public ClassMethodRef findImplementation(ClassNode ni, ByteString name, ByteString descriptor) {
        for (int i=0;i<ni.methodCount;i++)
            if (ni.methods[i].name.equals(name)
                    && ni.methods[i].descriptor.equals(descriptor))
                return obtainEntry(ni, ni.methods[i]);

        if (ni.parent != null)
            return findImplementation(ni.parent, name, descriptor);

        return null;
    }

    /**
     * returns the next generated class name, made of the prefix and two or
     * three lower case letters
     */
    public ByteString nextClassName() {
        // The name is the prefix plus two letters, or three once classNameExtra is above zero.
        ByteString s = new ByteString(
            classNameExtra > 0 ? 
                renamePrefix.length + 3 : 
                renamePrefix.length + 2);

        // classNameLow is wrapped to 0 after 25 below, so any value of 26 or more means the
        // counters were changed from outside.
        if (classNameLow >= 26)
            throw new InternalError("assertion failed");

        System.arraycopy(
            renamePrefix.data, renamePrefix.offset,
            s.data, 0,
            renamePrefix.length);

        // High gives the first letter and Low the second, both counted from 'a'.
        s.data[renamePrefix.length] = (byte) (classNameHigh + 'a');
        s.data[renamePrefix.length+1] = (byte) (classNameLow + 'a');

        s.length = 
            classNameExtra > 0 ? 
                renamePrefix.length+3 : 
                renamePrefix.length+2;

        if (classNameExtra > 0)
            s.data[renamePrefix.length+2] = (byte) (classNameExtra + 'a');

        // Low is compared before it is incremented. With prefix "_" the first call returns "_aa"
        // and the 27th "_ba". Once High would reach 25 it resets to 0 and Extra becomes 1, so
        // "_yz" is followed by "_aab".
        if (classNameLow++ >= 25) {
            classNameLow = 0;
            classNameHigh++;
            if (classNameHigh >= 25) {
                classNameHigh = 0;
                classNameExtra++;
            }
        }
        return s;
    }

    public ByteString nextMethodName() {
        // Same counter scheme as nextClassName, but with a fixed '_' prefix: "_aa", "_ab", …, then
        // "_ba" after 26 names.
        ByteString s = new ByteString(methodNameExtra > 0 ? 4 : 3);

        if (methodNameLow >= 26)
            throw new InternalError("assertion failed");

        s.data[0] = (byte) '_';

        s.data[1] = (byte) (methodNameHigh + 'a');
        s.data[2] = (byte) (methodNameLow + 'a');
        s.length = methodNameExtra > 0 ? 4 : 3;
        if (methodNameExtra > 0)
            s.data[3] = (byte) (methodNameExtra + 'a');

        if (methodNameLow++ >= 25) {
            methodNameLow = 0;
            methodNameHigh++;
            if (methodNameHigh >= 25) {
                methodNameHigh = 0;
                methodNameExtra++;
            }
        }
        return s;
    }

    public ByteString nextFieldName() {
        // Same scheme as nextMethodName, with its own counters, so field and method names are
        // generated independently.
        ByteString s = new ByteString(fieldNameExtra > 0 ? 4 : 3);

        if (fieldNameLow >= 26)
            throw new InternalError("assertion failed");

        s.data[0] = (byte) '_';

        s.data[1] = (byte) (fieldNameHigh + 'a');
        s.data[2] = (byte) (fieldNameLow + 'a');
        s.length = fieldNameExtra > 0 ? 4 : 3;
        if (fieldNameExtra > 0)
            s.data[3] = (byte) (fieldNameExtra + 'a');

        if (fieldNameLow++ >= 25) {
            fieldNameLow = 0;
            fieldNameHigh++;
            if (fieldNameHigh >= 25) {
                fieldNameHigh = 0;
                fieldNameExtra++;
            }
        }
        return s;
    }

    /**
     * Marks live in the reserved words of classes, methods and fields. Bit 14 pins a name, bit 13
     * marks a class from a kept package, bit 12 marks use from pinned code, bit 11 means
     * explicitly uncalled, bit 10 means instantiated, bit 9 marks a field that is read, bit 8
     * means explicitly uninstantiated and bit 7 means the code was scanned. Any bit above the low
     * fifteen (~0x7FFF) means used. Setting changed here makes the loop in shrink run another
     * pass.
     */
    public void keepClass(ClassFileCodec ci) {
        if ((ci.classDef.reserved & (1 << 14)) == 0) {
            changed = true;
            ci.classDef.reserved |= 1 << 14;  // pinned, no name change
        }
    }

    /**
     * Pins the field's name without marking it used. The writing loop in shrink still outputs
     * pinned fields because it tests isPinnedField as well as isUsedField.
     */
    public void keepField(FieldInfo fi) {
        if ((fi.reserved & (1 << 14)) == 0) {
            if (fi.name.equals(new ByteString("listeners")))
                new Throwable(fi.descriptor.toString())
                .printStackTrace();
            changed = true;
            fi.reserved |= 1 << 14;
        }
    }

    /**
     * Pins the method's name. markMethodUsed calls this for root dependencies, so every root also
     * keeps its name.
     */
    public void keepMethod(MethodInfo method) {
        if ((method.reserved & (1 << 14)) == 0) {
            changed = true;
            method.reserved |= 1 << 14;
        }
    }

    /**
     * Parses switches from a mutable list until the list is empty, then builds the classpath,
     * configures one CodeShrinker and runs shrink. Errors from shrink are printed rather than
     * thrown.
     */
    public static void main(String[] a) {
        List l = new ArrayList(Arrays.asList(a));
        String log = null;
        boolean keepLines = false;

        List classes = null;
        List methods = null;
        List unusedMethods = null;
        List fields = null;
        List includedPackages = null;

        String classpath = null;
        String target = "./target";
        String mainClassName = null;
        String prefix = null;

        // Each pass either consumes one switch together with its value, or, once the list is
        // empty, runs the shrinker and returns.
        loop:
            for (;;) {
                if (l.isEmpty()) {
                    // Falls back to the JVM's own class path, then to the current directory.
                    if (classpath == null)
                        classpath = System.getProperty("java.class.path");
                    if (classpath == null)
                        classpath = ".";

                    Context[] c;

                    try {
                        c = openClasspath(classpath);
                    } catch (IOException e) {
                        System.err.println(e.getMessage());
                        return;
                    }

                    // Creating the parents of a file inside target makes sure the target directory
                    // itself exists before output is bound into it.
                    IOUtils.makeParentDirs(new File(target + "/dummy"));

                    try {
                        CodeShrinker cs = new CodeShrinker(c,
                            new FileBlobContext(new File(target), null));

                        // The -keepLineNumbers switch drives flattenPackages, which is the flag
                        // the writing code checks before copying line number tables.
                        if (keepLines)
                            cs.setFlattenPackages(true);

                        // Dotted prefixes become internal form, so "-prefix com.x." gives
                        // generated class names like "com/x/aa".
                        if (prefix != null)
                            cs.setRenamePrefix(
                                new ByteString(prefix.replace('.', '/')));

                        if (log != null)
                            cs.setLogging(true);

                        if (mainClassName != null)
                            cs.setMainClass(
                                new ByteString(mainClassName.replace('.', '/')));

                        if (methods != null)
                            cs.setExternallyInvokedMethods(methods);

                        if (unusedMethods != null)
                            cs.setExternallyInvokedMethods(unusedMethods);

                        if (includedPackages != null)
                            cs.setKeptPackagePrefixes(includedPackages);

                        if (fields != null)
                            cs.setDynamicFields(fields);

                        if (classes != null)
                            cs.setDynamicClasses(classes);

                        // Marks, renames and writes all classes; the log can only be written
                        // afterwards because renames are appended during shrink.
                        cs.shrink();

                        // logText turns internal slashes into dots before the log is written to
                        // the given path.
                        if (log != null) {
                            byte[] d = cs.logText().toByteArray();
                            IOUtils.writePathBytes(
                                log,
                                d);
                        }
                    } catch (MissingDependencyException e) {
                        System.err.println(
                            "Error: missing dependency: " + e.getMessage());
                    } catch (NoSuchMethodError e) {
                        System.err.println(
                            "Error: missing method: " + e.getMessage());
                    } catch (NoSuchFieldError e) {
                        System.err.println(
                            "Error: missing referenced field: "
                                + e.getMessage());
                    } catch (IOException e) {
                        System.err.println(
                            "IO Error: " + e.getMessage());
                    } catch (ClassNotFoundException e) {
                        System.err.println(
                            "Error: missing class: " + e.getMessage());
                    }
                    return;
                } else {
                    String next = takeArgument(l, null);
                    if (next.equals("-target"))
                        target = takeArgument(l, "Missing -target value");
                    else if (next.equals("-classpath"))
                        classpath = takeArgument(l, "Missing -classpath value");
                    else if (next.equals("-mainclass"))
                        mainClassName = takeArgument(l, "Missing -mainclass value");
                    else if (next.equals("-prefix"))
                        prefix = takeArgument(l, "Missing -classprefix value");
                    else if (next.equals("-log"))
                        log = takeArgument(l, "Missing -log value");
                    else if (next.equals("-mimiclog"))
                        takeArgument(l, "Missing -mimiclog value");
                    else if (next.equals("-classes")) {
                        // The whole file is read into memory and split into one class name per
                        // line by parseClassList.
                        try {
                            classes = parseClassList(new ByteString(IOUtils.readPathBytes(
                                takeArgument(l, "Missing -classes value"))));
                        } catch (IOException e) {
                            System.err.println("Error reading specified -classes file: " + e.getMessage());
                            return;
                        }
                    }
                    else if (next.equals("-includedpackages")) {
                        try {
                            includedPackages = parseClassList(new ByteString(IOUtils.readPathBytes(
                                takeArgument(l, "Missing -includedpackages value"))));
                        } catch (IOException e) {
                            System.err.println("Error reading specified -includedpackages file: " + e.getMessage());
                            return;
                        }
                    }
                    else if (next.equals("-methods")) {
                        try {
                            methods = parseMethodList(new ByteString(IOUtils.readPathBytes(
                                takeArgument(l, "Missing -methods value"))));
                        } catch (IOException e) {
                            System.err.println("Error reading specified -methods file: " + e.getMessage());
                            return;
                        }
                    }                
                    else if (next.equals("-fields")) {
                        try {
                            fields = parseFieldList(new ByteString(IOUtils.readPathBytes(
                                takeArgument(l, "Missing -fields value"))));
                        } catch (IOException e) {
                            System.err.println("Error reading specified -fields file: " + e.getMessage());
                            return;
                        }
                    }
                    else if (next.equalsIgnoreCase("-keepLineNumbers"))
                        keepLines = true;
                    else {
                        if (next.equals("-?")) {
                            printUsage(System.err);
                        } else {
                            System.err.println("Unknown switch: " + next);
                            System.err.println();
                            printUsage(System.err);
                        }
                        // Leaving the loop ends main without running the shrinker, both for "-?"
                        // and for unknown switches.
                        break loop;
                    }
                }
            }
    }

    /**
     * Skips leading '[' dimensions and marks the element class used. "[[Lcom/a/B;" has i=2 and a
     * trailing ';', so "com/a/B" is required. "I" and "[I" fail the i < length-1 test and require
     * nothing. A plain name with no ';' is required as it is.
     */
    public void markDescriptorTypes(ByteString s, Object main)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        int i = 0;
        while (s.data[s.offset+i] == '[')
            i++;

        if (i < s.length-1) {
            if (s.data[s.offset+s.length-1] == ';')
                requireClass("Was part of the signature", main, true,
                    s.substring(i+1, s.length-1));
            else
                requireClass("Was part of the signature", main, true, s);
        }
    }

    /**
     * Fields declared in ci are searched first, then those of its kept superclasses.
     */
    public FieldInfo findField(ClassFileCodec ci, ByteString name, ByteString descriptor)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        // Fields are matched on both name and descriptor, so a field with the same name but
        // another type does not match.
        for (int i=0;i<ci.classDef.fieldCount;i++) {
            FieldInfo fi = ci.classDef.fields[i];
            if (fi.name.equals(name)
                    && fi.descriptor.equals(descriptor))
                return fi;
        }
        // The ClassNode reaches its parent's codec through the constantPool back-link set by
        // linkSupertypes; outside superclasses end the search.
        ClassNode parent = ((ClassNode) ci.classDef).parent;
        if (parent != null && isInputClass(parent))
            return findField(parent.constantPool, name, descriptor);
        return null;
    }

    /**
     * Matches the first declared field with this name, ignoring the descriptor and superclasses.
     * Used for the dynamic field list, which carries no types.
     */
    public FieldInfo findFieldByName(ClassFileCodec ci, ByteString name) {

        for (int i=0;i<ci.classDef.fieldCount;i++) {
            FieldInfo fi = ci.classDef.fields[i];
            if (fi.name.equals(name))
                return fi;
        }
        return null;
    }

    /**
     * A later record for the same value would replace an earlier one, but the markUsed methods
     * only call this the first time an element becomes used.
     */
    public void recordDependency(ValueWithReason d) {
        // Contexts that are classes must be kept classes, and an element may not be its own
        // reason; both are checked as internal assertions.
        if (d.context instanceof ClassFile
            && !isInputClass((ClassFile) d.context))
            throw new InternalError("External reference used ("
                + describe(d.value) + " = " + describe(d.context) + ")");
        if (d.value == d.context)
            throw new InternalError("resource == reference");

        dependencyReasons.put(d.value, d);
    }

    public void markMethodSignature(ByteString descriptor, MethodInfo m)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        // Starts at 1 to skip the opening '(' and runs through the return type too. '[' and
        // primitive letters fall into default, and each "L…;" run is skipped as a whole so letters
        // inside class names are never read as types.
        for (int i = 1; i < descriptor.length; i++)
            switch (descriptor.data[descriptor.offset + i]) {
                case 'L':
                    int n;
                    i++;
                    n = i;
                    while (descriptor.data[descriptor.offset + i] != ';')
                        i++;

                    ByteString d = new ByteString(
                        descriptor.data,
                        descriptor.offset + n,
                        i - n);
                    // Only names inside the kept packages are loaded and marked used here; outside
                    // types in signatures are not loaded by this method.
                    if (isKeptClassName(d))
                        requireClass("Was part of the method signature",
                            m, true, d, true);
                    break;
                default:
                    break;
            }
    }

    public static Context[] openClasspath(String s) throws IOException {
        // StringTokenizer drops empty tokens, so doubled separators in the classpath are ignored.
        StringTokenizer st = new StringTokenizer(s, File.pathSeparator);

        List v = new ArrayList();
        while (st.hasMoreTokens())
            v.add(st.nextToken());

        return openClasspath(v);
    }

    /**
     * Directories are wrapped in a FileBlobContext. Any other file is read whole into memory
     * and wrapped in a MemoryArchiveContext.
     */
    public static Context[] openClasspath(Collection coll) throws IOException {
        Iterator i = coll.iterator();
        List v = new ArrayList();
        while (i.hasNext()) {
            String classpathItem = (String) i.next();

            File file = new File(classpathItem);
            // A missing entry fails the whole classpath instead of being skipped.
            if (!file.exists()) {
                throw new FileNotFoundException(
                    "Error: classpath entry '"
                        + classpathItem
                        + "' not found, verify it's existence (directory or file)");
            } else if (file.isDirectory()) {
                // Directories are read through a file-backed context; any other file is treated as
                // an archive and read whole into memory.
                v.add(new FileBlobContext(file, null));
            } else {
                try {
                    byte[] d = IOUtils.readFileBytes(file);

                    try {
                        v.add(new MemoryArchiveContext(null, null, d, 0, d.length, false));
                    } catch (NamingException e) {
                        // Naming and IO failures are both rethrown as IOException with the
                        // classpath entry in the message.
                        throw new IOException(
                            "Error reading classpath entry '"
                                + classpathItem
                                + "': "
                                + e.getMessage());
                    }
                } catch (IOException e) {
                    throw new IOException(
                        "Error reading classpath entry '"
                            + classpathItem
                            + "': "
                            + e.getMessage());
                }
            }
        }
        return (Context[]) v.toArray(new Context[v.size()]);
    }

    public void setDynamicFields(List fields) {
        // Expects the flat class/field pair list produced by parseFieldList.
        this.dynamicFields = fields;
    }

    /**
     * Each non-blank line is "class field [ignored…]". "com.a.B  count int" adds "com/a/B" and
     * "count". A line without a space throws IllegalArgumentException. The result alternates class
     * and field names.
     */
    public static List parseFieldList(ByteString f) {
        List v = new ArrayList();

        int st = f.offset;
        int en = f.offset;
        final int MAX = f.offset + f.length;
        byte[] halfBuffer = f.data;
        while (st < MAX) {
            // en marks the start of the line and st advances to its end; st == en means the line
            // is empty.
            while ((st < MAX) && halfBuffer[st] != '\r' && halfBuffer[st] != '\n')
                st++;

            if (st != en) {
                ByteString fc
                    = new ByteString(halfBuffer, en, st - en);
                fc = fc.trim();
                // Dots become slashes before splitting, so class names come out in internal form.
                fc = fc.replace('.', '/');
                if (fc.length > 0) {
                    int i = fc.indexOf(' ');
                    if (i < 0)
                        throw new IllegalArgumentException(
                            "Field line with missing fieldname entry: '"
                                + fc +"'");
                    // the class name
                    v.add(fc.substring(0, i));

                    // The rest after the first space is trimmed and cut at the next space or tab,
                    // so "  count int" becomes "count".
                    fc = fc.substring(i+1).trim();
                    i = fc.indexOf(' ');
                    if (i < 0)
                        i = fc.indexOf('\t');
                    if (i > 0)
                        fc.length = i;

                    v.add(fc);
                }
            }

            // Runs of '\r' and '\n' are skipped together, which handles CRLF endings and blank
            // lines.
            while ((st < MAX) && (halfBuffer[st] == '\r'
                || halfBuffer[st] == '\n'))
                st++;

            en = st;
        }
        return v;
    }

    /**
     * The operand is the two-byte pool index right after the opcode, at pos. The owning class is
     * loaded and marked used, and for kept classes the field, found in the class or its kept
     * superclasses, is marked used too.
     */
    public void markFieldAccess(
        ClassFileCodec ci, MethodInfo caller, byte[] code, int pos, boolean unknownSubClass)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        // Big-endian unsigned index: bytes 0x01 0x2C give 300.
        int fieldId = (((char) code[pos] & 0xFF) << 8)
            + ((char) code[pos + 1] & 0xFF);
        FieldRefConstant fieldRef = (FieldRefConstant) ci.getPoolEntry(fieldId);
        NameAndTypeConstant nameAndType = (NameAndTypeConstant) ci.getPoolEntry(fieldRef.nameAndTypeIndex);
        ClassFileCodec owner = requireClass(
            "Was referred to by field access in the code", caller, true,
            ci.getClassName(fieldRef.classIndex));
        if (isInputClass(owner.classDef)) {
            FieldInfo field = findField(owner, ci.getUtf8(nameAndType.nameIndex),
                                     ci.getUtf8(nameAndType.descriptorIndex));
            // Bit 12 makes computeAccessFlags turn the field and its class public, since pinned
            // code keeps its package while renamed classes move.
            if (isPinnedClass(ci) && field != null)
                field.reserved |= 1 << 12;  // pinned code accesses it, it must stay reachable

            // scanCode passes true for getstatic and getfield, so bit 9 ends up on fields that are
            // read.
            if (field != null)
                markUsedField(field, "Referenced in code", caller, unknownSubClass);
        }
    }

    /**
     * Resolves the invoked method through the owner's superclass chain and marks the declaring
     * method used. It also adjusts access when the call crosses between a pinned and a renamed
     * class.
     */
    public void markMethodCall(ClassFileCodec ni, MethodInfo caller, byte[] code,
                               int pos)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        MethodRefConstant methodRef
            = (MethodRefConstant) ni.getPoolEntry((((char) code[pos] & 0xFF) << 8)
            + ((char) code[pos + 1] & 0xFF));
        NameAndTypeConstant nameAndType = (NameAndTypeConstant) ni.getPoolEntry(methodRef.nameAndTypeIndex);
        ByteString className = ni.getClassName(methodRef.classIndex);

        ClassFileCodec owner = requireClass("Was used in method call in code", caller, true, className);
        if (isInputClass(owner.classDef)) {
            ByteString methodName = ni.getUtf8(nameAndType.nameIndex);
            ByteString methodDescriptor = ni.getUtf8(nameAndType.descriptorIndex);
            // The implementation may be declared in a superclass of the class named in the pool
            // entry.
            ClassMethodRef ref = findImplementation((ClassNode) owner.classDef, methodName, methodDescriptor);

            if (ref == null)
                throw new NoSuchMethodError(owner.classDef.name + "." + methodName
                    + " " + methodDescriptor
                    + " (called from " + ni.classDef.name + ")");

            // Both parts are read before addEntry returns the ref to the free list, where the next
            // obtainEntry may overwrite it.
            ClassFileCodec implementer = ref.classNode.constantPool;
            MethodInfo callee = ref.method;
            addEntry(ref);

            // methods inherited from outside classes are not tracked
            if (!isInputClass(implementer.classDef))
                return;

            // Renamed classes take names built from renamePrefix, so they stop sharing a package
            // with pinned classes that keep their own. A call across that line needs a public
            // callee and owner, which the bit 12 mark or forcePublic produces through
            // computeAccessFlags.
            boolean callerPinned = isPinnedClass(ni);
            boolean calleePinned = isPinnedClass(implementer);
            if (callerPinned) {
                callee.reserved |= 1 << 12;
                if (!calleePinned)
                    callee.setAccessFlags(
                        computeAccessFlags(callee, callee.getAccessFlags()) );
            } else if (calleePinned) {
                callee.setAccessFlags(
                    computeAccessFlags(callee, callee.getAccessFlags(), true));
            }

            // Not a root, so the callee keeps a renamable name unless something else pins it.
            markMethodUsed(implementer, callee, "Was called in code", caller, false);
        }
    }

    /**
     * Handles the class operand of new, anewarray, checkcast, instanceof and multianewarray.
     * instantiates is true only for new, which makes the class instantiated.
     */
    public void markTypeUse(
        ClassFileCodec ni, MethodInfo caller, byte[] code, int pos, boolean instantiates)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        // Reads the class pool index. The class name can be a plain internal name or an array
        // descriptor.
        int typeCode = (((char) code[pos] & 0xFF) << 8)
            + ((char) code[pos + 1] & 0xFF);
        ByteString className = ni.getClassName(typeCode);
        // strip the array dimensions and the L...; wrapper
        int i = 0;
        while (className.charAt(i) == '[')
            i++;

        ClassFileCodec codec = null;
        // "[[Lcom/a/B;" requires "com/a/B", plain "com/a/B" is required as it is, and "[I" has
        // i=1, not below length-1, so codec stays null and nothing is marked.
        if (i < className.length - 1) {
            if (className.charAt(className.length - 1) == ';')
                codec = requireClass("Was accessed in code", caller, true,
                                  className.substring(i + 1, className
                    .size() - 1));
            else
                codec = requireClass("Was accessed in code", caller, true,
                                  className);
        }

        if (codec != null) {
            // Bit 12 makes the class public when it is written, because pinned code refers to it
            // across packages.
            if (isPinnedClass(ni))
                codec.classDef.reserved |= 1 << 12;

            // an instantiated class and its superclasses get their overrides checked
            if (instantiates && isInputClass(codec.classDef)
                    && (codec.classDef.reserved & (1 << 10)) == 0) {
                ClassNode node = (ClassNode) codec.classDef;

                // The siblings array can end early with null entries, so the loop stops at the
                // first null.
                if (node.siblings != null) {
                    for (int n0 = 0; n0 < node.siblings.length
                             && node.siblings[n0] != null; n0++)
                        node.siblings[n0].reserved |= 1 << 10;
                }

                // Stops at the first class that already has bit 10, since its superclasses were
                // marked when it was. For each newly marked class the caller is recorded in
                // propagatedCallers.
                for (; node != null && (node.reserved & (1 << 10)) == 0;
                     node = node.parent) {
                    propagatedCallers.put(node, caller);
                    node.reserved |= 1 << 10;
                }
                // New instantiated classes need another pass of the override loop in shrink.
                changed = true;
            }
        }
    }

    public ClassFileCodec requireClass(
        String description, Object original, boolean markUsed, ByteString name)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        // Always allows loading, so a missing class raises ClassNotFoundException instead of
        // returning null.
        return requireClass(description, original, markUsed, name, true);
    }

    /**
     * Returns the class for name and loads it if needed. markUsed marks it used with the given
     * reason. load allows loading and requires a description; with load false, a class not loaded yet
     * gives null. Outside classes come from loadedClassesByName and are never marked or written.
     */
    public ClassFileCodec requireClass(
        String description, Object original, boolean markUsed, ByteString name,
        boolean load)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        // Loading records the dependency reason, so a description is mandatory whenever load is
        // true.
        if (load && description == null)
            throw new InternalError("Dependency description was null");

        // Outside classes are found first and returned without any marking.
        ClassFileCodec codec = (ClassFileCodec) loadedClassesByName
            .get(name);

        if (codec != null)
            return codec;

        codec = (ClassFileCodec) classCache.get(name);

        // A cached kept class is marked used on every request with markUsed; markUsedClass does
        // nothing once the used bits are set.
        if (codec != null && markUsed)
            markUsedClass(codec, description, original);

        if (codec == null && load) {
            ByteString classFile = readClassBytes(name);
            if (classFile != null) {
                codec = new ClassFileCodec();
                // The name handed to readClass is the requested name, not one read from the bytes.
                codec.classDef = codec.readClass(
                    name,
                    new DataInputStream(new ByteArrayInputStream(
                        classFile.data, classFile.offset, classFile.length)),
                        null, 3, true);

                // classes in the kept packages are tracked and may be renamed
                boolean keptClass = isKeptClassName(name);
                // Bit 13 is what isInputClass tests; it has to be set before linkSupertypes, which
                // may consult it through recursive loads.
                if (keptClass)
                    codec.classDef.reserved |= 1 << 13;

                // Loads the superclass and interfaces recursively, without marking them used,
                // before this class is registered anywhere.
                linkSupertypes(codec, ((ClassNode) codec.classDef));

                if (keptClass) {
                    changed = true;

                    // After shrink wraps classCache in an unmodifiable map, put throws and late
                    // loads are returned here without being counted, marked or pinned.
                    try {
                        classCache.put(codec.classDef.name, codec);
                    } catch (UnsupportedOperationException e) {
                        return codec;
                    }

                    loadedClassCount++;

                    if (markUsed)
                        markUsedClass(codec, description, original);

                    // Interfaces that list remoteInterface among their siblings keep their name
                    // and every method name.
                    if (keepInterfaceImplementors
                        && implementsRemote((ClassNode)codec.classDef)) {

                        keepClass(codec);
                        for (int i=0;i<codec.classDef.methodCount;i++)
                            keepMethod(codec.classDef.methods[i]);
                    }

                    // Serializable classes keep their name and the names of their non-transient
                    // fields; the fields are pinned here, not marked used.
                    if (keepSerializableMembers
                        && isSerializable((ClassNode)codec.classDef)) {

                        keepClass(codec);
                        for (int i=0;i<codec.classDef.fieldCount;i++)
                            if (!Modifier.isTransient(codec.classDef.fields[i].accessFlags))
                                keepField(codec.classDef.fields[i]);
                    }
                } else
                    loadedClassesByName.put(name, codec);
            } else
                throw new ClassNotFoundException(name.toString().replace('/',
                    '.'));
        }
        return codec;
    }

    /**
     * returns whether the class lies in one of the kept packages
     */
    public boolean isInputClass(ClassFile ci) {
        if ((ci.reserved & (1 << 13)) == 0)
            return false;
        return true;
    }

    /**
     * marks the implementations of the used methods of an interface
     */
    public void markInterfaceMethods(ClassFileCodec n, ClassNode ui)

        throws MissingDependencyException, ClassNotFoundException, IOException {

        // Methods of an outside interface always count because outside code may call them; for
        // kept interfaces only used or pinned methods count.
        boolean isInput = isInputClass(ui);

        for (int i=0;i<ui.methodCount;i++) {
            MethodInfo mi = ui.methods[i];

            // methods of outside interfaces always count
            if (!isInput || isUsedMethod(mi) || isPinnedMethod(mi)) {

                // The implementation is searched in n and its superclasses, so an inherited method
                // can implement the interface method.
                ClassMethodRef ji = findImplementation(
                    (ClassNode) n.classDef,
                    mi.name, mi.descriptor);

                if (ji != null) {
                    // Only kept implementers are propagated; the ref goes back to the free list
                    // either way.
                    if (isInputClass(ji.classNode))
                        propagateOverride(ji.classNode.constantPool, ji.method, ui,mi,
                                              "Implementation of used interface method");
                    addEntry(ji);
                }
            }
        }
    }

    /**
     * Returns true only for an interface whose siblings include remoteInterface, compared by
     * identity; a non-interface returns false at once.
     */
    public boolean implementsRemote(ClassNode ni) {
        if (Modifier.isInterface(ni.accessFlags) && ni.siblings != null) {
            for (int i=0;i<ni.siblings.length;i++) {
                if (ni.siblings[i] == remoteInterface)
                    return true;
            }
        } else
            return false;
        return false;
    }

    /**
     * Searches only the methods declared in ci, unlike findImplementation, which walks
     * superclasses. Returns null when nothing matches both name and descriptor.
     */
    public MethodInfo findMethod(ClassFileCodec ci, ByteString methodName, ByteString descriptor)
        throws MissingDependencyException, ClassNotFoundException, IOException {

        for (int i=0;i<ci.classDef.methodCount;i++) {
            MethodInfo mi = ci.classDef.methods[i];
            if (mi.name.equals(methodName)
                    && mi.descriptor.equals(descriptor))
                return mi;
        }
        return null;
    }

    public ByteString readClassBytes(ByteString type) {
        // For "com/a/B" the entry name is "com/a/B.class".
        String name = type.concat(CLASS_SUFFIX).toString();

        for (int i=0;i<classpathContexts.length;i++) {
            Context classpathContex = classpathContexts[i];
            Object res = null;

            // Archive contexts are read directly through their archive; other contexts go through
            // JNDI lookup.
            if (classpathContex instanceof MemoryArchiveContext) {
                try {
                    res = ((MemoryArchiveContext)classpathContex)
                        .getArchive().readEntry(name);
                } catch (Throwable e) {
                }
            } else {
                // Any failure in a context is swallowed, so that context simply counts as not
                // holding the class and the search moves on.
                try {
                    res = classpathContex.lookup(name);
                } catch (Throwable e) {
                }
            }

            if (res != null) {
                // Only ByteString and byte[] results are accepted; any other object from a context
                // is ignored.
                if (res instanceof ByteString)
                    return (ByteString) res;
                if (res instanceof byte[])
                    return new ByteString((byte[]) res);
            }
        }
        // Null here makes requireClass throw ClassNotFoundException.
        return null;
    }

    public void addEntry(ClassMethodRef ji) {
        // Capacity doubles when full: 4, 8, 16 and so on.
        if (recycledEntryCount >= recycledEntries.length) {
            ClassMethodRef[] grown
                = new ClassMethodRef[recycledEntries.length << 1];
            System.arraycopy(recycledEntries, 0, grown, 0,
                             recycledEntries.length);
            recycledEntries = grown;
        }
        recycledEntries[recycledEntryCount++] = ji;
    }

    /**
     * describes a class, method or field in short for the log
     */
    public static String describe(Object o) {
        // Roots that were marked with a null original show up in the log as used by "shrinker".
        if (o == null)
            return "shrinker";

        if (o instanceof ClassFile)
            return "class " + ((ClassFile)o).name;

        // Every MethodInfo passed here must be a NamedTypedEntry so that its owner can be named.
        if (o instanceof MethodInfo)
            return "method " + ((NamedTypedEntry) o).valueType.name 
                + "." + ((MethodInfo)o).name + "(" + ((MethodInfo)o).descriptor + ")";

        // Fields are described without their owner class.
        if (o instanceof FieldInfo)
            return "field " + ((FieldInfo)o).name + "(" + ((FieldInfo)o).descriptor + ")";

        return o.toString();
    }

    public boolean isSerializable(ClassNode ni) {
        // Compares siblings with serializableInterface by identity; a class with no siblings array
        // is not serializable.
        if (ni.siblings != null) {
            for (int i=0;i<ni.siblings.length;i++) {
                if (ni.siblings[i] == serializableInterface)
                    return true;
            }
        } else
            return false;
        return false;
    }

    /**
     * returns the access flags made public
     */
    public static short makePublicFlags(int mask) {
        // Adds PUBLIC and clears PRIVATE and PROTECTED, keeping every other flag: private static
        // (0x000A) becomes public static (0x0009).
        return (short) ((mask|Modifier.PUBLIC)&~(Modifier.PRIVATE|Modifier.PROTECTED));
    }

    /**
     * Walks the instructions of one method, stepping over each opcode's operands so the next
     * opcode is read at the right offset. Field, method and type operands are handed to the
     * matching mark methods.
     */
    public void scanCode(ClassFileCodec ci, MethodInfo method, ByteString codeAttr)
        throws MissingDependencyException, ClassNotFoundException, IOException {

        // marks the code as scanned, checked before the code is written out
        method.reserved |= 1<<7;

        // The code bytes live inside a shared buffer, so all positions are absolute and offset
        // marks the first code byte.
        byte[] code = codeAttr.data;
        int offset = codeAttr.offset;
        int pos = codeAttr.offset;
        final int end = codeAttr.offset+codeAttr.length;
        boolean wide = false;

        while (pos < end) {
            // The opcode is masked to an unsigned value, so opcodes at 0x80 and above match their
            // cases.
            switch ((char) code[pos++] & 0xFF) {
                case 0x10:   // 16 - bipush
                case 0xBC:   // 188 - newarray
                    // One operand byte: the immediate value of bipush or the array type of
                    // newarray.
                    pos += 1;
                    break;

                case 0x11:   // 17 - sipush
                // Two operand bytes: a 16-bit immediate or a wide pool index.
                case 0x13:   // 19 - ldc_w
                case 0x14:   // 20 - ldc2_w
                    pos += 2;
                    break;

                case 0x84:   // 132 - iinc
                    // After wide, iinc carries a two-byte index and a two-byte constant instead of
                    // one byte each.
                    if (wide)
                        pos += 4;
                    else
                        pos += 2;
                    break;

                case 0x12:   // 18 - ldc
                case 0x15:   // 21 - iload
                case 0x16:   // 22 - lload
                case 0x17:   // 23 - fload
                case 0x18:   // 24 - dload
                case 0x19:   // 25 - aload
                case 0x36:   // 54 - istore
                case 0x37:   // 55 - lstore
                case 0x38:   // 56 - fstore
                case 0x39:   // 57 - dstore
                case 0x3A:   // 58 - astore
                case 0xA9:   // 169 - ret
                    // A one-byte local or pool index, widened to two bytes after a wide prefix.
                    if (wide)
                        pos += 2;
                    else
                        pos += 1;
                    break;

                case 0xC8:   // 200 - goto_w
                case 0xC9:   // 201 - jsr_w
                    // the wide flag selects the four byte offset below
                    wide = true;
                case 0x99:   // 153 - ifeq
                case 0x9A:   // 154 - ifne
                case 0x9B:   // 155 - iflt
                case 0x9C:   // 156 - ifge
                case 0x9D:   // 157 - ifgt
                case 0x9E:   // 158 - ifle
                case 0x9F:   // 159 - if_icmpeq
                case 0xA0:   // 160 - if_icmpne
                case 0xA1:   // 161 - if_icmplt
                case 0xA2:   // 162 - if_icmpge
                case 0xA3:   // 163 - if_icmpgt
                case 0xA4:   // 164 - if_icmple
                case 0xA5:   // 165 - if_acmpeq
                case 0xA6:   // 166 - if_acmpne
                case 0xA7:   // 167 - goto
                case 0xA8:   // 168 - jsr
                case 0xC6:   // 198 - ifnull
                case 0xC7:   // 199 - ifnonnull
                    // Ordinary branches have a two-byte offset. The wide flag set by goto_w or
                    // jsr_w selects four bytes and is cleared after the instruction.
                    if (!wide)
                        pos += 2;
                    else
                        pos += 4;
                    break;

                case 0xAA:   // 170 - tableswitch
            {
                // Padding aligns the operands to a multiple of four counted from the start of the
                // code. A tableswitch at code offset 5 leaves pos at 6, which is padded to 8.
                int opPos = pos-1;
                while (((pos - offset) & 3) != 0)
                    pos++;

                // Default offset, low and high are signed four-byte big-endian values.
                int deft = (((char) code[pos] & 0xFF) << 24) + (((char) code[pos + 1]
                    & 0xFF) << 16)
                    + (((char) code[pos + 2] & 0xFF) << 8)
                    + ((char) code[pos + 3] & 0xFF);
                pos += 4;

                int lo = (((char) code[pos] & 0xFF) << 24) + (((char) code[pos + 1]
                    & 0xFF) << 16)
                    + (((char) code[pos + 2] & 0xFF) << 8)
                    + ((char) code[pos + 3] & 0xFF);
                pos += 4;
                int hi = (((char) code[pos] & 0xFF) << 24) + (((char) code[pos + 1]
                    & 0xFF) << 16)
                    + (((char) code[pos + 2] & 0xFF) << 8)
                    + ((char) code[pos + 3] & 0xFF);
                pos += 4;

                // skip the jump table
                pos += (hi - lo + 1) * 4;
            }
                    break;

                case 0xAB:   // 171 - lookupswitch
            {
                int opPos = pos-1;
                // Same four-byte alignment as tableswitch, counted from the start of the code.
                while (((pos - offset) & 3) != 0)
                    pos++;

                int deft = (((char) code[pos] & 0xFF) << 24) + (((char) code[pos + 1]
                    & 0xFF) << 16)
                    + (((char) code[pos + 2] & 0xFF) << 8)
                    + ((char) code[pos + 3] & 0xFF) + opPos;
                pos += 4;

                int npairs = (((char) code[pos] & 0xFF) << 24)
                    + (((char) code[pos + 1] & 0xFF) << 16)
                    + (((char) code[pos + 2] & 0xFF) << 8)
                    + ((char) code[pos + 3] & 0xFF);
                pos += 4;
                // Each pair is a four-byte match value followed by a four-byte offset, 8 bytes in
                // all.
                for (int i = 0; i < npairs; i++) {
                    pos += 4;
                    pos += 4;
                }
            }
                    break;

                case 0xB2:   // 178 - getstatic
                case 0xB4:   // 180 - getfield
                    // Reads pass true, which puts bit 9 on the field.
                    markFieldAccess(ci, method, code, pos, true);
                    pos += 2;
                    break;

                case 0xB3:   // 179 - putstatic
                case 0xB5:   // 181 - putfield
                    // Writes pass false, so a field that is only ever written is used but lacks
                    // bit 9, which produces a warning when it is written out.
                    markFieldAccess(ci, method, code, pos, false);
                    pos += 2;
                    break;

                case 0xB6:   // 182 - invokevirtual
                case 0xB7:   // 183 - invokespecial
                case 0xB8:   // 184 - invokestatic
                    // invokespecial goes through here too, so constructors and super calls are
                    // resolved like any other call.
                    markMethodCall(ci, method, code, pos);
                    pos += 2;
                    break;

                case 0xB9:   // 185 - invokeinterface
                    // invokeinterface carries a two-byte index, a count byte and a zero byte.
                    markInterfaceCall(ci, method, code, pos);
                    pos += 4;
                    break;

                case 0xBB:   // 187 - new
                    // Only new marks a class instantiated; the array and cast instructions below
                    // pass false.
                    markTypeUse(ci, method, code, pos, true);
                    pos += 2;
                    break;

                case 0xBD:   // 189 - anewarray
                case 0xC0:   // 192 - checkcast
                case 0xC1:   // 193 - instanceof
                    markTypeUse(ci, method, code, pos, false);
                    pos += 2;
                    break;

                case 0xC4:   // 196 - wide
                    wide = true;
                    // the flag must survive until the next instruction
                    continue;

                case 0xC5:   // 197 - multianewarray
                    markTypeUse(ci, method, code, pos, false);
                    // A two-byte class index followed by one dimensions byte.
                    pos += 3;
                    break;

                default:
                    // Opcodes not listed are treated as having no operand bytes.
                    break;
            }

            // The wide flag covers exactly one instruction after the prefix.
            if (wide)
                wide = false;
        }
    }

    public static short computeAccessFlags(ClassFile classFile, int mask) {
        // Never forced; the class becomes public only if bit 12 is set on it.
        return computeAccessFlags(classFile, mask, false);
    }

    /**
     * A class used from pinned code (bit 12) or passed with forcePublic set becomes public;
     * otherwise the flags pass through.
     */
    public static short computeAccessFlags(ClassFile classFile, int mask, boolean forcePublic) {
        short newFlags;

        if ((0 != (classFile.reserved & (1 << 12))) || forcePublic)
            newFlags = makePublicFlags(mask);
        else
            newFlags = (short) mask;

        return newFlags;
    }

    public static short computeAccessFlags(MethodInfo method, int mask) {
        // Never forced, so only bit 12 on the method makes it and its class public.
        return computeAccessFlags(method, mask, false);
    }

    /**
     * Public when the method is used from pinned code (bit 12) or forcePublic is set, and then the
     * owner class turns public with it. method must be a NamedTypedEntry.
     */
    public static short computeAccessFlags(MethodInfo method, int mask, boolean forcePublic) {
        short newFlags;

        if ((0 != (method.reserved & (1 << 12))) || forcePublic) {
            // the owner has to be public as well
            ((NamedTypedEntry) method).valueType.accessFlags = computeAccessFlags(((NamedTypedEntry) method).valueType, ((NamedTypedEntry) method).valueType.accessFlags, true);
            newFlags = makePublicFlags(mask);
        } else
            newFlags = (short) mask;

        return newFlags;
    }

    /**
     * Same rule for a field, with owner as its class.
     */
    public static short computeAccessFlags(ClassFile owner, FieldInfo field, int mask) {
        short newFlags;

        if (0 != (field.reserved & (1 << 12))) {
            owner.accessFlags = computeAccessFlags(owner, owner.accessFlags, true);
            newFlags = makePublicFlags(mask);
        } else
            newFlags = (short) mask;

        return newFlags;
    }

    public void markClassInitializer(ClassFileCodec ni)
        throws IOException, ClassNotFoundException,
        MissingDependencyException {

        // Each static initializer is marked as a root, which pins it and scans its code.
        for (int j = 0; j < ni.classDef.methodCount; j++) {
            if (ni.classDef.methods[j].name.equals(STATIC_INIT_NAME)) {
                markMethodUsed(ni, ni.classDef.methods[j].name,
                    ni.classDef.methods[j].descriptor,
                    "Was static initializer", ni.classDef, true);
            }
        }

        // The parent is also marked used with this class as its context; markUsedClass does
        // nothing when the parent is already used.
        ClassNode newRef = ((ClassNode) ni.classDef).parent;

        if (newRef != null && isInputClass(newRef)) {
            markUsedClass(((ClassNode) ni.classDef).parent
                .constantPool, "Used by subclass", ni.classDef);
        }
    }

    /**
     * Replaces the two-byte interface method index at pos with an index into the output pool that
     * carries the new owner name, method name and descriptor.
     */
    public void rewriteInterfaceMethodRef(ClassFileCodec ci, ClassFileCodec output,
                                          byte[] code, int pos)
                                           throws MissingDependencyException,
                                           ClassNotFoundException,
        IOException {
        InterfaceMethodConstant interfaceMethod = (InterfaceMethodConstant) ci.getPoolEntry((((char) code[
            pos] & 0xFF) << 8)
            + ((char) code[pos + 1] & 0xFF));
        NameAndTypeConstant nameAndType = (NameAndTypeConstant) ci.getPoolEntry(interfaceMethod.nameAndTypeIndex);
        ClassFileCodec owner = requireClass(
            "Was owner of interface method '"
                + ci.getUtf8(nameAndType.nameIndex) + "'",
            ci, true, ci.getClassName(interfaceMethod.classIndex));
        // Looks only at methods declared by the interface itself, not inherited ones.
        MethodInfo mi = findMethod(owner,
            ci.getUtf8(nameAndType.nameIndex), ci.getUtf8(nameAndType.descriptorIndex));
        // Outside owners and pinned methods keep their names; other methods get the shared name
        // from methodRenames.
        short methodRef = output.addInterfaceMethodRef(
            newClassName(owner),
            isInputClass(owner.classDef) ?
                (isPinnedMethod(mi) ? mi.name : newMethodName(mi)) : mi.name,
            remapMethodSignature(mi.descriptor, true));
        // Written back in place, big-endian, over the old index.
        writeShort(code, pos, methodRef);
    }


  /**
   * sets the package prefixes of the classes that get shrunk and renamed
   */
  public void setKeptPackagePrefixes(List l) {
    // Dots become slashes, so "com.a." matches internal names like "com/a/B".
    keptPackagePrefixes = new ByteString[l.size()];
    for (int i=0;i<l.size();i++) {
      keptPackagePrefixes[i] =
          ((ByteString)l.get(i)).replace('.', '/');
     }
  }

    public void setDynamicClasses(List classes) {
        this.dynamicClasses = classes;
    }

    public void markMethodUsed(
        ClassFileCodec ci, ByteString name, ByteString descriptor, String description, Object original, boolean rootDependency)
        throws MissingDependencyException, ClassNotFoundException, IOException {

        // Only methods declared in ci are found; a missing one throws NoSuchMethodError naming
        // class, method and descriptor.
        MethodInfo method = findMethod(ci, name, descriptor);

        if (method != null)
            markMethodUsed(ci, method, description, original, rootDependency);
        else
            throw new NoSuchMethodError(ci.classDef.name + "." + name + " " + descriptor);
    }

    public void markMethodUsed(ClassFileCodec owner, MethodInfo method, String description, Object original, boolean rootDependency)
        throws MissingDependencyException, ClassNotFoundException, IOException {

        // Roots are pinned even when already used, so a later root request still keeps the name.
        if (rootDependency)
            keepMethod(method);

        // A method already used is not scanned again, which also ends recursion through call
        // cycles.
        if (isUsedMethod(method))
            return;

        // explicitly uncalled methods are only flagged, their code is not scanned
        if ((method.reserved & (1<<11)) != 0) {
            // The used bits are set only once; after that isUsedMethod still reports false because
            // of bit 11, so repeated calls come back here and return.
            if ((method.reserved & ~0x7FFF) == 0) {
                method.reserved |= ~0x7FFF;
                if (owner.classDef.name
                        .equals(new ByteString("com.norradex.messaging.OrionJMSProvider".replace(
                            '.','/')))
                        && method.name.equals(CONSTRUCTOR_NAME))
                        new Throwable().printStackTrace();
            }
            return;
        }

        // Marked used before its code is scanned, so a call back into this method from its own
        // code stops at the check above.
        markUsedMethod(method, description, original);
        markMethodSignature(method.descriptor, method);

        // Declared exception classes are loaded but not marked used here.
        if (method.exceptions != null)
            for (int i=0;i<method.exceptions.length;i++)
                requireClass(
                    "Was exception in method throws signature",
                    method, false, method.exceptions[i]);

        if (method.attributes != null)
            for (int i=0;i<method.attributes.length;i++) {
                if (method.attributes[i] instanceof CodeAttribute) {
                    CodeAttribute codeAttribute = (CodeAttribute) method.attributes[i];
                    // Each handler's catch class is loaded and marked used; entries with no class
                    // name are skipped.
                    if (codeAttribute.getExceptionEntries() != null)
                        for (int j = 0; j < codeAttribute.getExceptionEntries().length; j++) {
                            if (codeAttribute.getExceptionEntries()[j].getText() != null)
                                requireClass("Was a caught exception inside code", method, true, codeAttribute.getExceptionEntries()[j].getText());
                        }

                    // Scanning sets bit 7, which the writing loop in shrink requires on every used
                    // method it outputs with code.
                    scanCode(owner, method, codeAttribute.getCode());
                }
            }
    }

    public void markUsedMethod(MethodInfo method, String description, Object original)
        throws MissingResourceException, MissingDependencyException,
        ClassNotFoundException, IOException {

        // The used bits are set once; later calls do nothing.
        if ((method.reserved&~0x7FFF) == 0) {
            method.reserved |= ~0x7FFF;

            if (((NamedTypedEntry) method).valueType.name
                    .equals(new ByteString("com.norradex.messaging.OrionJMSProvider".replace(
                        '.','/')))
                    && method.name.equals(CONSTRUCTOR_NAME))
                    new Throwable().printStackTrace();

            // explicitly uncalled methods are not counted
            if ((method.reserved&(1<<11)) == 0) {
                usedMethodCount++;

                changed = true;

                // With tracking on, a null description throws instead of recording an incomplete
                // reason.
                if (trackDependencies) {
                    if (description == null)
                        throw new NullPointerException(
                            "dependency description was null");

                    recordDependency(new ValueWithReason(method,
                        original, description));
                }
            }
        }
    }

    /**
     * One class name per line, trimmed, with dots turned into slashes; blank lines are dropped.
     * "com.a.B" becomes "com/a/B".
     */
    public static List parseClassList(ByteString f) {
        List v = new ArrayList();

        int st = f.offset;
        int en = f.offset;
        final int MAX = f.offset + f.length;
        byte[] halfBuffer = f.data;
        while (st < MAX) {
            while ((st < MAX) && halfBuffer[st] != '\r' && halfBuffer[st] != '\n')
                st++;

            if (st != en) {
                ByteString fc
                    = new ByteString(halfBuffer, en, st - en);
                fc = fc.trim();
                fc = fc.replace('.', '/');
                // '#' starts a comment line
                if (fc.length > 0 && fc.data[fc.offset] != '#')
                    v.add(fc);
            }

            while ((st < MAX) && (halfBuffer[st] == '\r'
                || halfBuffer[st] == '\n'))
                st++;

            en = st;
        }
        return v;
    }

    public void markUsedClass(ClassFileCodec ni, String description, Object original)
        throws MissingDependencyException, ClassNotFoundException, IOException {

        // Runs once per class: the used bits set below stop any later call.
        if ((ni.classDef.reserved&~0x7FFF) == 0) {
            // Kept superclasses are marked used first, with this class as the reason, so every
            // used class has a used kept parent.
            if (((ClassNode) ni.classDef).parent != null
                && !isUsedClass(((ClassNode) ni.classDef).parent)
                && isInputClass(((ClassNode) ni.classDef).parent))
                markUsedClass(((ClassNode) ni.classDef).parent
                    .constantPool, "Was parent class", ni.classDef);
            if (trackDependencies) {
                if (description == null)
                    throw new NullPointerException(
                        "dependency description was null");

                recordDependency(new ValueWithReason(ni.classDef,
                    original, description));
            }
            changed = true;

            // Set before markClassInitializer, so code in the static initializer that refers back
            // to this class stops at the guard above.
            ni.classDef.reserved |= ~0x7FFF;

            markClassInitializer(ni);
        }
    }

    public void markUsedField(
        FieldInfo field, String description, Object original, boolean dynamic)

        throws MissingDependencyException, ClassNotFoundException, IOException {

        if ((field.reserved & ~0x7FFF) == 0) {
            // Loads the field's type class, which may give it a new name; the result is discarded
            // here and computed again when the field is written.
            remapFieldDescriptor(field.descriptor);
            usedFieldCount++;
            changed = true;
            field.reserved |= ~0x7FFF;

            if (trackDependencies) {
                if (description == null)
                    throw new NullPointerException("dependency description was null");

                recordDependency(new ValueWithReason(field, original,
                                                     description));
            }

            // Marks the field's element class used, with the field as its context.
            markDescriptorTypes(field.descriptor, field);
        }

        // Set for reads even when the field was already used, so a field first written and later
        // read still gets bit 9.
        if (dynamic && (field.reserved & (1 << 9)) == 0)
            field.reserved |= 1 << 9;
    }

    public static boolean isPinnedClass(ClassFileCodec ni) {
        if ((ni.classDef.reserved & (1 << 14)) == 0)
            return false;
        return true;
    }

    public static boolean isPinnedClass(ClassFile ci) {
        if ((ci.reserved & (1 << 14)) == 0)
            return false;
        return true;
    }

    public ClassMethodRef obtainEntry(ClassNode ni, MethodInfo mi) {
        // Reuses a returned entry when one is available; the caller must give it back with
        // addEntry once it has read classNode and method.
        ClassMethodRef r;
        if (recycledEntryCount > 0)
            r = recycledEntries[--recycledEntryCount];
        else
            r = new ClassMethodRef();
        r.classNode = ni;
        r.method = mi;
        return r;
    }

  /**
   * pinned methods keep their names, constructors and static initializers
   * are always pinned
   */
    public static boolean isPinnedMethod(MethodInfo mi) {
        if ((mi.reserved & (1 << 14)) != 0) {
            return true;
        } else {
            // Names starting with '<' are constructors and static initializers, whose names the
            // JVM fixes.
            if (mi.name.data[mi.name.offset] == '<') {
                // we mark this one pinned permanently
                mi.reserved |= (1 << 14);
                return true;
            }
            return false;
        }
    }

    public static boolean isPinnedField(FieldInfo field) {
        if ((field.reserved & (1 << 14)) == 0)
            return false;
        return true;
    }

    public void linkSupertypes(ClassFileCodec re, ClassNode ni)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        // The back-link lets code that holds only a ClassNode, such as findField or markUsedClass,
        // reach the node's codec.
        ni.constantPool = re;

        // Interfaces get no parent link, and a class naming itself as superclass is skipped. The
        // parent is loaded but not marked used.
        if (ni.superName != null && (ni.accessFlags & Modifier.INTERFACE) == 0 &&
                !ni.superName.equals(ni.name)) {
            ni.parent = (ClassNode) requireClass("Was parent", ni, false,
                                                 ni.superName).classDef;
        }

        if (ni.interfaceCount > 0) {
            // children holds the directly declared interfaces in declaration order.
            ni.children = new ClassNode[ni.interfaceCount];

            for (int j = 0; j < ni.interfaceCount; j++) {
                ni.children[j]
                    =(ClassNode) requireClass("Was an implemented interface", ni,
                                              false, ni.interfaces[j]).classDef;
            }
        }

        // siblings is what implementsRemote, isSerializable, markTypeUse and the loop in shrink
        // scan; some of those loops stop at the first null entry.
        ni.siblings = ni.collectDescendants();
    }

    public void setLogging(boolean b) {
        // Logging on allocates a fresh empty buffer; logging off drops it.
        logBuffer = b ? new ByteString(8000) : null;
    }

    public ByteString logText() {
        // Converts internal names in the log to dotted form.
        return logBuffer.replace('/', '.');
    }

    public static boolean isUsedClass(ClassFile ci) {
        if ((ci.reserved & ~0x7FFF) == 0)
            return false;
        return true;
    }

    public static boolean isUsedMethod(MethodInfo mi) {
        // Bit 11 makes an explicitly uncalled method count as unused even after its used bits are
        // set.
        return (mi.reserved & ~0x7FFF) != 0 && (mi.reserved & (1 << 11)) == 0;
    }

    public static boolean isUsedField(FieldInfo fi) {
        if ((fi.reserved & ~0x7FFF) == 0)
            return false;
        return true;
    }

    public static final String takeArgument(List l, String message) {
        // A missing switch value prints the message and ends the JVM with status 1.
        if (l.isEmpty()) {
            System.err.println(message);
            System.exit(1);
        }
        return (String) l.remove(0);
    }

    public CodeShrinker(Context[] c, Context o) {
        this.classpathContexts = c;
        this.outputContext = o;
    }

    public ByteString remapMethodSignature(ByteString old, boolean markUse)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        // Starts with "(" already written; the rest of old is copied in runs between renamed class
        // names.
        ByteString bs = new ByteString(old.length);
        bs.length = 1;
        bs.data[0] = '(';

        int begin = 1;
        int i = 1;
        for (; i < old.length; i++)
            switch (old.data[old.offset + i]) {
                case 'L': {
                    i++;
                    int n = i;
                    // The name runs from n up to, but not including, the ';' at i.
                    while (old.data[old.offset + i] != ';')
                        i++;

                    ByteString st = new ByteString(
                        old.data,
                        old.offset + n,
                        i - n);

                    // Names outside the kept packages are left inside the copied runs untouched.
                    if (isKeptClassName(st)) {
                        ClassFileCodec ni
                            = requireClass("Was part of used signature",
                                null, markUse, st, false);

                        // requireClass with load false loads nothing, so a class not loaded yet
                        // stays under its old name.
                        if (ni == null || isPinnedClass(ni))
                            break;

                        // Copies everything from begin up to the start of the name, appends the
                        // new name, and moves begin to the ';' so it is copied with the next run.
                        // "(Lcom/a/B;I)V" with B renamed "_aa" becomes "(L_aa;I)V".
                        bs.append5(old.data, old.offset + begin, n - begin);
                        begin = i;
                        bs.append(newClassName(ni));
                    }
                } break;
                default:
                    break;
            }
        // Copies the tail after the last rename, or the whole rest of old when nothing was
        // renamed.
        bs.append5(old.data, old.offset + begin, i - begin);
        return bs;
  }

    public ByteString remapFieldDescriptor(ByteString s)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        return remapFieldDescriptor(s, true);
    }


    /**
     * Accepts a field descriptor or a plain internal class name, such as a class constant from the
     * pool, and returns it with the class part renamed. Primitive and primitive-array descriptors
     * such as "I" or "[I" come back unchanged.
     */
    public ByteString remapFieldDescriptor(ByteString s, boolean markUse)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        int i = 0;
        while (s.data[s.offset+i] == '[')
            i++;

        int dimensions = i;

        if (i < s.length-1) {
            // Without a trailing ';' the whole string is taken as a class name: "com/a/B" becomes
            // "_aa".
            if (s.data[s.offset+s.length-1] != ';')
                return newClassName(requireClass(
                    "Was part of method signature",
                    null, false, s));

            ByteString name
                = s.substring(i+1, s.length-1);
            ByteString newName;
            try {
                newName = newClassName(requireClass(
                    "Specified type of used field", null,
                    false, name));
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                throw new InternalError("Class '" + name
                    + "' which was the type of a used field was not "
                    + "present in the list of used classes");
            }

            // An unchanged name returns the original string, not a copy.
            if (!newName.equals(name)) {
                // Rebuilds the descriptor with the same dimensions: "[Lcom/a/B;" becomes "[L_aa;".
                s = new ByteString(s.length + 2 + dimensions);
                for (int j=0;j<dimensions;j++)
                    s.data[s.offset+j] = '[';
                s.length = dimensions;

                s.append("L");
                s.append(newName);
                s.append(";");
                return s;
            }
        }
        return s;
    }

  public static void writeShort(byte[] data, int pos, short value) {
      // Big-endian: 0x0123 is written as 0x01 then 0x23.
      data[pos] = (byte)(value>>8);
      data[pos+1] = (byte)(value);
  }

  public void setFlattenPackages(boolean b) {
    flattenPackages = b;
  }

  /* 
   * rewrites the constant pool references of the code so that they point into
   * the new constant pool, with skip set only the ldc references are rewritten
   */
  public void rewriteCode(ClassFileCodec ci, ClassFileCodec output, ByteString bs, boolean skip)
    throws MissingDependencyException, ClassNotFoundException, IOException {
      byte[] code = bs.data;
      int baseOffs = bs.offset;
      int pos = bs.offset;
      final int end = bs.offset+bs.length;
      boolean wide = false;

      while (pos < end) {
      switch ((char) code[pos++] & 0xFF) { 
          case 0x10:   // 16 - bipush
          case 0xBC:   // 188 - newarray
              pos += 1;
              break;

          case 0x13:   // 19 - ldc_w
          case 0x14:   // 20 - ldc2_w
              if (!skip) {
                  // The constant is re-added to the output pool by value type; anything else is
                  // treated as a double.
                  ConstantPoolEntry a = ci.getPoolEntry((((char) code[pos] & 0xFF) << 8)
                      + ((char) code[pos + 1] & 0xFF));
                  short si;
                  if (a instanceof IntegerConstant) {
                      si = output.addInteger(((IntegerConstant) a).value);
                  } else if (a instanceof StringConstant) {
                      si = output.addString(ci.getUtf8(((StringConstant) a).stringIndex));
                  } else if (a instanceof FloatConstant) {
                      si = output.addFloat(((FloatConstant) a).value);
                  } else if (a instanceof LongConstant) {
                      si = output.addLong(((LongConstant) a).value);
                  } else {
                      si = output.addDouble(((DoubleConstant) a).value);
                  }
                  writeShort(code, pos, si);
              }
              // falls through to skip the index
          case 0x11:   // 17 - sipush
              pos += 2;
              break;

          case 0x84:   // 132 - iinc
              if (wide)
                  pos += 4;
              else
                  pos += 2;
              break;

          // The single-byte ldc index is handled only in the skip pass.
          case 0x12:   // 18 - ldc
              if (skip) {
                  ConstantPoolEntry a = ci.getPoolEntry((char) code[pos] & 0xFF);
                  short si;
                  if (a instanceof IntegerConstant) {
                      si = output.addInteger(((IntegerConstant) a).value);
                  } else if (a instanceof StringConstant) {
                      si = output.addString(ci.getUtf8(((StringConstant) a).stringIndex));
                  } else if (a instanceof FloatConstant) {
                      si = output.addFloat(((FloatConstant) a).value);
                  } else if (a instanceof LongConstant) {
                      si = output.addLong(((LongConstant) a).value);
                  } else {
                      si = output.addDouble(((DoubleConstant) a).value);
                  }
                  if (si >= 256)
                      throw new InternalError("Target index was too large ("
                          + si + "), wide instruction required");
                  code[pos] = (byte) si;
              }
              pos += 1;
              break;

          case 0x15:   // 21 - iload
          case 0x16:   // 22 - lload
          case 0x17:   // 23 - fload
          case 0x18:   // 24 - dload
          case 0x19:   // 25 - aload
          case 0x36:   // 54 - istore
          case 0x37:   // 55 - lstore
          case 0x38:   // 56 - fstore
          case 0x39:   // 57 - dstore
          case 0x3A:   // 58 - astore
          case 0xA9:   // 169 - ret
              if (wide)
                  pos += 2;
              else
                  pos += 1;
              break;

          case 0xC8:   // 200 - goto_w
          case 0xC9:   // 201 - jsr_w
              // the wide flag selects the four byte offset below
              wide = true;
          case 0x99:   // 153 - ifeq
          case 0x9A:   // 154 - ifne
          case 0x9B:   // 155 - iflt
          case 0x9C:   // 156 - ifge
          case 0x9D:   // 157 - ifgt
          case 0x9E:   // 158 - ifle
          case 0x9F:   // 159 - if_icmpeq
          case 0xA0:   // 160 - if_icmpne
          case 0xA1:   // 161 - if_icmplt
          case 0xA2:   // 162 - if_icmpge
          case 0xA3:   // 163 - if_icmpgt
          case 0xA4:   // 164 - if_icmple
          case 0xA5:   // 165 - if_acmpeq
          case 0xA6:   // 166 - if_acmpne
          case 0xA7:   // 167 - goto
          case 0xA8:   // 168 - jsr
          case 0xC6:   // 198 - ifnull
          case 0xC7:   // 199 - ifnonnull
              if (!wide) {
                  pos += 2;
                  break;
              }
              pos += 4;
              break;

          case 0xAA:   // 170 - tableswitch
      {
          int opPos = pos - 1;
          while (((pos - baseOffs) & 3) != 0)
              pos++;

          int deft = (((char) code[pos] & 0xFF) << 24) + (((char) code[pos + 1]
              & 0xFF) << 16)
              + (((char) code[pos + 2] & 0xFF) << 8)
              + ((char) code[pos + 3] & 0xFF);
          pos += 4;
          int lo = (((char) code[pos] & 0xFF) << 24) + (((char) code[pos + 1]
              & 0xFF) << 16)
              + (((char) code[pos + 2] & 0xFF) << 8)
              + ((char) code[pos + 3] & 0xFF);
          pos += 4;
          int hi = (((char) code[pos] & 0xFF) << 24) + (((char) code[pos + 1]
              & 0xFF) << 16)
              + (((char) code[pos + 2] & 0xFF) << 8)
              + ((char) code[pos + 3] & 0xFF);
          pos += 4;

          // skip the jump table
          pos += (hi - lo + 1) * 4;
      }
          break;

          case 0xAB:   // 171 - lookupswitch
      {
          int opPos = pos - 1;
          while (((pos - baseOffs) & 3) != 0)
              pos++;

          int deft = (((char) code[pos] & 0xFF) << 24) + (((char) code[pos + 1]
              & 0xFF) << 16)
              + (((char) code[pos + 2] & 0xFF) << 8)
              + ((char) code[pos + 3] & 0xFF) + opPos;
          pos += 4;

          int npairs = (((char) code[pos] & 0xFF) << 24)
              + (((char) code[pos + 1] & 0xFF) << 16)
              + (((char) code[pos + 2] & 0xFF) << 8)
              + ((char) code[pos + 3] & 0xFF);
          pos += 4;
          for (int i = 0; i < npairs; i++) {
              pos += 4;
              pos += 4;
          }
      }
          break;

          case 0xB2:   // 178 - getstatic
          case 0xB3:   // 179 - putstatic
          case 0xB4:   // 180 - getfield
          case 0xB5:   // 181 - putfield
              if (!skip)
                  rewriteFieldRef(ci, output, code, pos);
              pos += 2;
              break;

          case 0xB6:   // 182 - invokevirtual
          case 0xB7:   // 183 - invokespecial
          case 0xB8:   // 184 - invokestatic
              if (!skip) {
                  try {
                      // The rethrown exception adds the class whose code made the call.
                      rewriteMethodRef(ci, output, code, pos);
                  } catch (MissingDependencyException e) {
                      throw new MissingDependencyException(e.getMessage() 
                          + ", used at " + ci.classDef);
                  }
              }
              pos += 2;
              break;

          case 0xB9:   // 185 - invokeinterface
              if (!skip)
                  rewriteInterfaceMethodRef(ci, output, code, pos);
              pos += 4;
              break;

          // Unlike scanCode, new shares this case, since rewriting needs no instantiation mark.
          case 0xBB:   // 187 - new
          case 0xBD:   // 189 - anewarray
          case 0xC0:   // 192 - checkcast
          case 0xC1:   // 193 - instanceof
              if (!skip)
                  rewriteTypeRef(ci, output, code, pos);
              pos += 2;
              break;

          case 0xC4:   // 196 - wide
              wide = true;
              // the flag must survive until the next instruction
              continue;

          case 0xC5:   // 197 - multianewarray
              if (!skip)
                  rewriteTypeRef(ci, output, code, pos);
              pos += 3;
              break;

          default:
              break;
      }

      if (wide)
          wide = false;
      }
  }

    /**
     * The owner is resolved without marking it used, and the field is searched in it and its kept
     * superclasses. A field that is not found throws NoSuchFieldError.
     */
    public void rewriteFieldRef(
            ClassFileCodec ni, ClassFileCodec output,
            byte[] code, int pos) throws MissingDependencyException, ClassNotFoundException, IOException {
        int fieldId = (((char) code[pos] & 0xFF) << 8)
            + ((char) code[pos + 1] & 0xFF);

        FieldRefConstant fieldRef = (FieldRefConstant) ni.getPoolEntry(fieldId);
        NameAndTypeConstant nameAndType = (NameAndTypeConstant) ni.getPoolEntry(fieldRef.nameAndTypeIndex);

        ClassFileCodec owner = requireClass(
            "Was owner of accessed field '"
                + ni.getUtf8(nameAndType.nameIndex) + "'",
            ni, false, ni.getClassName(fieldRef.classIndex) );

        FieldInfo fi = findField(owner,
            ni.getUtf8(nameAndType.nameIndex),
            ni.getUtf8(nameAndType.descriptorIndex));

        if (fi == null)
            throw new NoSuchFieldError(ni.classDef.name + "." + ni.getUtf8(nameAndType.nameIndex)
                + " " + ni.getUtf8(nameAndType.descriptorIndex));

        // The class part is the owner named in the pool entry, renamed. The field keeps its name
        // when the owner is outside or the field is pinned.
        short idx = output.addFieldRef(
            newClassName(owner),
            isInputClass(owner.classDef) && !isPinnedField(fi) ?
                newFieldName(fi) : fi.name,
            remapFieldDescriptor(fi.descriptor));

        writeShort(code, pos, idx);
    }

    public void rewriteMethodRef(
        ClassFileCodec ni,  ClassFileCodec output,
        byte[] code, int pos)
        throws MissingDependencyException, ClassNotFoundException, IOException {

        MethodRefConstant methodRef = (MethodRefConstant) ni.getPoolEntry((((char) code[pos] & 0xFF) << 8)
            + ((char) code[pos + 1] & 0xFF));
        NameAndTypeConstant nameAndType = (NameAndTypeConstant) ni.getPoolEntry(methodRef.nameAndTypeIndex);

        ClassFileCodec owner = requireClass(
            "Was owner of called method '"
                + ni.getUtf8(nameAndType.nameIndex) + "'",
            ni, false, ni.getClassName(methodRef.classIndex) );

        // Resolves through the superclass chain so that the naming decision is made on the class
        // that declares the method.
        ClassMethodRef ref = findImplementation((ClassNode) owner.classDef,
            ni.getUtf8(nameAndType.nameIndex),
            ni.getUtf8(nameAndType.descriptorIndex));

        if (ref == null)
            throw new MissingDependencyException("method not found: " + owner.classDef.name
                + " " + ni.getUtf8(nameAndType.nameIndex) + " " + ni.getUtf8(nameAndType.descriptorIndex));

        // Both parts are read before addEntry puts the ref back on the free list.
        ClassFileCodec declarer = ref.classNode.constantPool;
        MethodInfo mi = ref.method;
        addEntry(ref);

        // The reference names the class from the pool entry, while the method name depends on the
        // declaring class: it is renamed only when that class is kept and the method is not
        // pinned.
        short idx = output.addMethodRef(
            newClassName(owner),
            isInputClass(declarer.classDef) && !isPinnedMethod(mi) ?
                newMethodName(mi) : mi.name,
            remapMethodSignature(mi.descriptor, true));
        writeShort(code, pos, idx);
    }

    
    public void rewriteTypeRef(
        ClassFileCodec ni, ClassFileCodec output,
        byte[] code, int pos)
        throws MissingDependencyException, ClassNotFoundException, IOException {
        int typeId = (((char) code[pos] & 0xFF) << 8)
            + ((char) code[pos + 1] & 0xFF);

        // Class constants may be array descriptors or plain names; remapFieldDescriptor handles
        // both, so "com/a/B" gives "_aa" and "[Lcom/a/B;" gives "[L_aa;".
        ByteString className = remapFieldDescriptor(ni.getClassName(typeId));

        writeShort(code, pos, output.addClass(className));
    }

    /**
     * The owner interface is loaded and marked used. For kept interfaces the called method, which
     * must be declared there, is marked used; implementations follow in shrink through
     * markInterfaceMethods.
     */
    public void markInterfaceCall(
      ClassFileCodec ni, MethodInfo caller, byte[] code, int pos)
      throws MissingDependencyException, ClassNotFoundException, IOException {
      InterfaceMethodConstant interfaceMethod = (InterfaceMethodConstant) ni.getPoolEntry(
          (((char) code[pos] & 0xFF) << 8) + ((char) code[pos + 1] & 0xFF));
      NameAndTypeConstant nameAndType = (NameAndTypeConstant) ni.getPoolEntry(interfaceMethod.nameAndTypeIndex);
      ClassFileCodec owner = requireClass("Called in code", caller, true, ni.getClassName(interfaceMethod.classIndex));

    if (isInputClass(owner.classDef)) {
      markMethodUsed(owner,
          ni.getUtf8(nameAndType.nameIndex),
          ni.getUtf8(nameAndType.descriptorIndex),
          "Was called by code", caller, false);
    }
  }

    /**
     * Keeps an implementing method (from) in step with the method it overrides or implements (to),
     * so both stay used and end up with the same name.
     */
    public void propagateOverride(ClassFileCodec fromClass, MethodInfo fromMethod, 
                                  ClassFile toClass, MethodInfo to, String why)
                                               throws MissingDependencyException,
                                               ClassNotFoundException,
                                     IOException {

        // An outside supertype can call the method from code that is never rewritten, so the
        // implementer becomes a root, which pins its name, or is pinned if it is already used.
        if (!isInputClass(toClass)) {
            if (isUsedMethod(fromMethod)) {
                keepMethod(fromMethod);
            } else {
                markMethodUsed(fromClass, fromMethod.name, fromMethod.descriptor, why, fromClass.classDef, true);
            }
        } else {
            // A used supertype method makes its override used too, as a root when the supertype
            // method is pinned.
            if (isUsedMethod(to) && !isUsedMethod(fromMethod)) {
                markMethodUsed(fromClass, fromMethod.name, fromMethod.descriptor, why, to, isPinnedMethod(to));
            } else if (isPinnedMethod(to) && !isPinnedMethod(fromMethod)) {
                keepMethod(fromMethod);
            }

            // Pins flow both ways, so a pinned override keeps the overridden method's name from
            // changing.
            if (isPinnedMethod(fromMethod) && !isPinnedMethod(to))
                keepMethod(to);
        }

        // An override may not narrow a public method, so the implementer becomes public;
        // constructors and static initializers are left as they are.
        if (Modifier.isPublic(to.getAccessFlags()) && !Modifier.isPublic(fromMethod.getAccessFlags())
                && to.name.data[to.name.offset] != '<') {
            fromMethod.setAccessFlags(makePublicFlags(fromMethod.getAccessFlags()));
            changed = true;
        }
    }

    public void setExternallyInvokedMethods(List externallyInvokedMethods) {
        // Also receives the unused-methods list from main; in both cases it expects the triplets
        // produced by parseMethodList.
        this.externallyInvokedMethods = externallyInvokedMethods;
    }

    /**
     * Each non-blank, non-'#' line is "class method descriptor", which adds three entries:
     * "com.a.B run ()V" gives "com/a/B", "run", "()V". A line without a second space throws
     * IllegalArgumentException.
     */
    public static List parseMethodList(ByteString f) {
        List v = new ArrayList();

        int st = f.offset;
        int en = f.offset;
        final int MAX = f.offset + f.length;
        byte[] halfBuffer = f.data;
        while (st < MAX) {
            while ((st < MAX) && halfBuffer[st] != '\r' && halfBuffer[st] != '\n')
                st++;

            if (st != en) {
                ByteString fc
                    = new ByteString(halfBuffer, en, st - en);
                fc = fc.trim();
                // Dots become slashes across the whole line, descriptor included.
                fc = fc.replace('.', '/');
                if (fc.length <= 0) {
                    // just ignore empty lines
                } else if (fc.data[fc.offset] == '#') {
                    // ignore comment lines
                } else {
                    int pos1 = fc.indexOf(' ');
                    if (pos1 < 0) {
                        if (fc.trim().length > 0)
                            throw new IllegalArgumentException(
                                "Method line with missing methodname entry: '"
                                    + fc + "'");
                    } else {
                        v.add(fc.substring(0, pos1));
                        int pos2 = fc.indexOf(' ', pos1+1);
                        if (pos2 < 0) {
                            throw new IllegalArgumentException(
                                "Method line with missing signature entry: '"
                                + fc + "'");
                        } else {
                            v.add(fc.substring(pos1+1, pos2).trim());
                            v.add(fc.substring(pos2+1).trim());
                        }
                    }
                }
            }
            while ((st < MAX) && (halfBuffer[st] == '\r'
                || halfBuffer[st] == '\n'))
                st++;

            en = st;
        }
        return v;
    }

    public void setMainClass(ByteString string) {
        mainClassName = string;
    }

    /**
     * looks up the new class name for the old class name, creating one if
     * needed
     */
    public ByteString newClassNameFor(ClassFile classFile, ByteString old) {
        // Cached by old name, so every reference to a class gets the same new name.
        ByteString r = (ByteString) classRenames.get(old);
        if (r != null)
            return r;

        // Renames happen during marking too, through remapFieldDescriptor and
        // remapMethodSignature, and setting changed makes the loop in shrink run once more.
        changed = true;

        // With renaming off nothing is cached, and the class's own name is returned.
        if (!renameEnabled)
            return classFile.name;

        ByteString n = nextClassName();

        if (logBuffer != null) {
            // Log lines look like "class com/a/B=_aa", turned into dots later by logText.
            logBuffer.append("class ");
            logBuffer.append(old);
            logBuffer.append("=");
            logBuffer.append(n);

            if (trackDependencies) {
                ValueWithReason dependency
                    = (ValueWithReason) dependencyReasons.get(classFile);

                if (dependency != null) {
                    logBuffer.append(" (loaded by " + describe(dependency.context)
                                     + ", reason: " + dependency.reason + ")");
                }
            }

            logBuffer.append("\n");
        }

        classRenames.put(old, n);
        return n;
    }

    public void shrink() throws MissingDependencyException, ClassNotFoundException, IOException {

        // Names under "java/" are outside classes, so these go into loadedClassesByName unmarked;
        // each must still be found on the classpath or shrink throws ClassNotFoundException.
        remoteInterface = (ClassNode)requireClass("Was java.rmi.Remote", null, true, 
                                                  new ByteString("java/rmi/Remote")).classDef;
        serializableInterface = (ClassNode)requireClass("Was java.io.Serializable", null, true, 
                                                        new ByteString("java/io/Serializable")).classDef;

        System.out.print("Compressing.");
        System.out.flush();

        // The main class is pinned and its main method is a root, which scans everything it
        // reaches right away.
        if (mainClassName != null) {
            ClassFileCodec codec = requireClass("Was main class", null, true, mainClassName);
            keepClass(codec);
            markMethodUsed(codec, new ByteString("main"),
                               new ByteString("([Ljava/lang/String;)V"), "Was main method", codec.classDef, true);
        }

        if (dynamicClasses != null) {
            for (int i = 0; i < dynamicClasses.size(); i++) {
                ClassFileCodec codec = requireClass("Was specified as a dynamically loaded class", null, true,
                                                  (ByteString) dynamicClasses.get(i));

                keepClass(codec);
                // Marks the class and all its superclasses instantiated, since outside code may
                // create it.
                for (ClassNode cn = (ClassNode) codec.classDef; cn != null; cn = cn.parent)
                    cn.reserved |= 1<<10;

                // The no-argument constructor is marked used but not as a root; constructors are
                // pinned anyway by isPinnedMethod.
                MethodInfo method = findMethod(codec, CONSTRUCTOR_NAME, VOID_DESCRIPTOR);
                if (method != null)
                    markMethodUsed(codec, method, "Default constructor in an externally loaded class", codec.classDef, false);
            }
        }

        if (explicitlyUncalledMethods != null) {
            // The bit set here stops scanning only for methods first reached after this point. At
            // write time any method carrying it gets a DefaultValuePusher in place of its code.
            for (int i=0;i<explicitlyUncalledMethods.size();i+=3) {
                ByteString className = (ByteString) explicitlyUncalledMethods.get(i);
                ByteString methodName = (ByteString) explicitlyUncalledMethods.get(i+1);
                ByteString methodDescriptor = (ByteString) explicitlyUncalledMethods.get(i+2);
                MethodInfo method = findMethod(requireClass("Explicitly uncalled", null, false, className),
                                           methodName, methodDescriptor);
                if (method != null)
                    method.reserved |= 1 << 11;
            }
        }

        if (explicitlyUninstantiatedClasses != null) {
            for (int i = 0; i<explicitlyUninstantiatedClasses.size(); i++) {
                ClassFileCodec codec = requireClass("Explicitly uninstantiated", null, false,
                                                  (ByteString) explicitlyUninstantiatedClasses.get(i));

                // Bit 8 goes on the class, and bit 11 on every instance method so none of them is
                // scanned.
                codec.classDef.reserved |= 1<<8;

                for (int j=0; j<codec.classDef.methodCount;j++) {
                    MethodInfo mthd = codec.classDef.methods[j];
                    if (!Modifier.isStatic(mthd.getAccessFlags()))
                        mthd.reserved |= 1 << 11;
                }
            }
        }

        if (externallyInvokedMethods != null) {
            for (int i=0;i<externallyInvokedMethods.size();i+=3) {
                ByteString className = (ByteString) externallyInvokedMethods.get(i);
                ByteString methodName = (ByteString) externallyInvokedMethods.get(i+1);
                ByteString methodDescriptor = (ByteString) externallyInvokedMethods.get(i+2);
                ClassFileCodec codec = requireClass("Contained a method that was specified to be invoked externally",
                                                 null, true, className);
                MethodInfo method = findMethod(codec, methodName, methodDescriptor);
                if (method != null)
                    markMethodUsed(codec, method,
                                   "Was specified to be invoked externally", null, true);
                else
                    throw new NoSuchMethodError(codec.classDef.name + "." + methodName + " " + methodDescriptor);
                remapMethodSignature(method.descriptor, true);
            }
        }

        if (dynamicFields != null) {
            for (int i=0;i<dynamicFields.size();i+=2) {
                ByteString className = (ByteString) dynamicFields.get(i);
                ByteString fieldName = (ByteString) dynamicFields.get(i+1);
                ClassFileCodec codec = requireClass("Contained a dynamically loaded field",
                                                 null, true, className);
                FieldInfo fi = findFieldByName(codec, fieldName);
                if (fi == null)
                    throw new NoSuchFieldError(
                        className + "." + fieldName);
                // Pinned only, not marked used; the writing loop outputs pinned fields anyway.
                keepField(fi);
            }
        }

        // cacheSize notes the cache size, so the loop also reruns when a pass did nothing but load
        // new classes.
        int cacheSize = classCache.size();

        // marks overriding methods of instantiated classes until nothing
        // changes anymore
        while (changed || cacheSize != classCache.size()) {
            // Taken at the start of each pass so that classes loaded during the pass force another
            // one.
            cacheSize = classCache.size();
            System.out.print('.');
            System.out.flush();
            // Cleared before the pass; any new mark sets it again.
            changed = false;

            // Iterates over a copy because marking during the pass can add classes to classCache.
            Iterator i = new HashSet(classCache.values()).iterator();

            if (classCache.size() != loadedClassCount)
                throw new InternalError("assertion failed: " +
                    loadedClassCount + " != " + classCache.size());

            if (classCache.values().size() != loadedClassCount)
                throw new InternalError("assertion failed: " +
                    loadedClassCount + " != " + classCache.size());

            while (i.hasNext()) {
                ClassFileCodec ni = (ClassFileCodec) i.next();
                ClassNode node = (ClassNode) ni.classDef;

                // only used and instantiated classes
                if (!isUsedClass(node) || (node.reserved & (1<<10)) == 0)
                    continue;

                if (node.parent != null) {
                    // Each non-static method is matched against the nearest declaration with the
                    // same name and descriptor in the superclass chain.
                    for (int j=0;j<node.methodCount;j++) {
                        MethodInfo mj = node.methods[j];

                        // static methods do not override
                        if ((mj.getAccessFlags() & Modifier.STATIC) != 0)
                            continue;

                        ClassMethodRef ji = findImplementation(node.parent,
                            mj.name, mj.descriptor);

                        if (ji != null) {
                            // Propagates when the super method is outside, used or pinned; an
                            // unused, unpinned kept super method gives the override no reason to
                            // stay.
                            if (!isInputClass(ji.classNode) || (isUsedMethod(ji.method)
                                || isPinnedMethod(ji.method)))
                                propagateOverride(ni, mj, ji.classNode, ji.method, "Sub implementation of used supermethod");
                            addEntry(ji);
                        }
                    }
                }

                if (node.siblings != null) {
                    // Each interface in siblings has its used methods matched against this class's
                    // implementations.
                    for (int j = 0; j < node.siblings.length && node.siblings[j] != null; j++)
                        markInterfaceMethods(ni, node.siblings[j]);
                }
            }
        }

        Iterator i3 = (new ArrayList(classCache.values())).iterator();
        while (i3.hasNext()) {
            ClassFileCodec ni = (ClassFileCodec) i3.next();
            if (!isUsedClass(ni.classDef))
                continue;

            ClassNode node = (ClassNode) ni.classDef;

            // a parent that is pinned differently than its subclass becomes public
            if (node.parent != null
                    && isInputClass(node.parent)
                    && (node.parent.accessFlags & Modifier.PUBLIC) == 0
                    && isPinnedClass(node.parent) != isPinnedClass(node)) {

                System.out.println("Bingo: "
                    + node.parent.name + " < " + node.name);
                node.parent.accessFlags = makePublicFlags(node.parent.accessFlags);
            }

            // fields accessed between pinned and renamed classes
            for (int j = 0; j < ni.getPoolCount(); j++) {
                // Pool indices start at 1, so entry j+1 is checked.
                if (ni.getPoolEntry(j + 1) instanceof FieldRefConstant) {
                    FieldRefConstant fc = (FieldRefConstant) ni.getPoolEntry(j + 1);
                    NameAndTypeConstant nt = (NameAndTypeConstant) ni.getPoolEntry(fc.nameAndTypeIndex);
                    ClassFileCodec owner = requireClass("Was referred to by pool", null, false,
                        ni.getClassName(fc.classIndex));
                    if (isInputClass(owner.classDef)) {
                        FieldInfo fi = findField(owner,
                            ni.getUtf8(nt.nameIndex), ni.getUtf8(nt.descriptorIndex));

                        // The field is made public when it is not public, the referring class
                        // cannot reach it as a protected member of a supertype, the two classes
                        // are split across the pinned line, and bit 12 has not already arranged
                        // public access at write time.
                        if (fi != null && (fi.accessFlags&Modifier.PUBLIC) == 0
                                && (!node.isSubtypeOf(owner.classDef)
                                || (fi.accessFlags&Modifier.PROTECTED) == 0)
                                && (isPinnedClass(node) != isPinnedClass(owner))
                                && (fi.reserved&(1<<12)) == 0) {

                            fi.accessFlags = makePublicFlags(fi.accessFlags);
                        }
                    }
                }
            }
        }

        System.out.println();
        // Freezing the cache makes any late requireClass load return an unregistered codec instead
        // of adding to it.
        classCache = Collections.unmodifiableMap(classCache);

        // the number of classes written
        int classesWritten = 0;

        // Collected for all classes and printed sorted after everything is written.
        List warningStrings = null;

        for (Iterator i = classCache.values().iterator(); i.hasNext();) {
            ClassFileCodec ci = (ClassFileCodec) i.next();
            // Unused classes are not written at all.
            if (!isUsedClass(ci.classDef))
                continue;

            ClassNode parent = ((ClassNode)ci.classDef).parent;
            // The superclass is renamed like any other class; a class without a parent gets the
            // default object class name.
            ClassFile newClass = new ClassFile(
                newClassName(ci),
                parent == null ? BytecodeEmitter.OBJECT_CLASS_NAME :
                    newClassName(parent.constantPool));

            classesWritten++;

            if (flattenPackages)
                newClass.sourceFile = packageSeparator;

            // Public when bit 12 is set, because pinned code refers to the class; otherwise the
            // flags are copied.
            newClass.accessFlags = computeAccessFlags(ci.classDef, ci.classDef.accessFlags);

            outputProgram.reset(newClass);

            for (int j=0;j<ci.classDef.methodCount;j++) {
                MethodInfo mj = ci.classDef.methods[j];

                // Methods never reached carry no used bits and are dropped with a warning.
                // Explicitly uncalled methods that were reached have used bits and are still
                // written.
                if (!isUsedMethod(mj) && (mj.reserved&~0x7FFF) == 0) {
                    if (warningStrings == null)
                        warningStrings = new ArrayList();
                    warningStrings.add(
                    "Warning: Method " + ci.classDef.name
                        + "." + mj.name + " "
                        + mj.descriptor
                        + " is not declared to be a dynamically used method"
                        + " nor is it used internally");
                    continue;
                }

                // Pinned methods keep their names, other methods get the shared name from
                // methodRenames, and the descriptor has renamed class names substituted.
                MethodInfo newMethod = new MethodInfo(
                    (isPinnedMethod(mj) ? mj.name : newMethodName(mj)),
                    remapMethodSignature(
                        mj.descriptor,
                        true),
                    mj.getAccessFlags()
                    );

                if (null != mj.exceptions) {
                    newMethod.exceptions = mj.exceptions;

                    for (int down=0;
                        down<newMethod.exceptions.length; down++) {
                        ClassFileCodec exceptionClass = requireClass("Was part of throws signature",
                            mj, false, newMethod.exceptions[down]);
                        // Each declared exception class is renamed in place in the exceptions
                        // array.
                        newMethod.exceptions[down]
                                                   = newClassName(exceptionClass);
                    }
                }

                if (mj.attributes != null) {
                    for (int k = 0; k < mj.attributes.length; k++) {
                        if (mj.attributes[k] instanceof CodeAttribute) {
                            // Explicitly uncalled methods get a body built from their descriptor
                            // instead of their original code.
                            if ((mj.reserved & (1<<11)) != 0) {
                                newMethod.addAttribute(new DefaultValuePusher(mj.descriptor));
                            } else {

                                CodeAttribute co = (CodeAttribute) mj.attributes[k];
                                // A used method whose code was never scanned would reference
                                // unmarked elements, so it stops the run.
                                if ((mj.reserved & (1 << 7)) == 0) {
                                    System.out.println("Flag: "
                                            + (((mj.reserved&(1<<11)) != 0)));
                                    throw new InternalError("Not processed: " +
                                            ci.classDef + "." + mj);
                                }

                                // The ldc pass runs here, while this class's output pool is being
                                // filled; an ldc constant whose new index reaches 256 makes it
                                // throw.
                                rewriteCode(
                                    ci, outputProgram, co.getCode(), true);

                                ShrunkCodeAttribute naua = new ShrunkCodeAttribute(this,
                                    ci, mj, co);

                                newMethod.addAttribute(naua);

                                // keep the line number table
                                if (flattenPackages) {
                                    if (co.getChildren() != null) {
                                        for (int j0 = 0;
                                                j0<co.getChildren().length;j0++) {
                                            if (co.getChildren()[j0] instanceof
                                                    LineNumberTableAttribute) {
                                                // A code attribute with one child passes all its
                                                // children along; otherwise only the line number
                                                // table is attached.
                                                naua.setExtraAttributes(
                                                    co.getChildren().length==1 ?
                                                    co.getChildren() :
                                                    new Emittable[] {
                                                        co.getChildren()[j0] });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                newClass.addMethod(newMethod);
            }

            for (int j=0;j<ci.classDef.fieldCount;j++) {
                FieldInfo fj = ci.classDef.fields[j];

                if (!isUsedField(fj) && !isPinnedField(fj)) {
                    // Unused fields are dropped. Only those without a constant value are reported,
                    // since constants are usually inlined by the compiler.
                    if (fj.constantValue == null) {
                        if (warningStrings == null)
                            warningStrings = new ArrayList();

                        warningStrings.add("Warning: Field " + ci.classDef.name
                            + "." + fj.name
                            + " is not referenced at all");
                    }
                    continue;
                }

                // A used field without bit 9 was never read by scanned code, only written or
                // reached through its descriptor.
                if ((fj.reserved & (1<<9)) == 0 && !isPinnedField(fj)) {
                    if (warningStrings == null)
                        warningStrings = new ArrayList();
                    warningStrings.add("Warning: Field " + ci.classDef.name
                        + "." + fj.name
                        + " is not declared to be a dynamically used field"
                        + " nor is it used internally");
                }

                FieldInfo newField;
                try {
                    // The name is kept for pinned fields, the descriptor is remapped, and the
                    // flags become public when bit 12 is set on the field.
                    newField = new FieldInfo(
                        (isPinnedField(fj) ? fj.name : newFieldName(fj)),
                        remapFieldDescriptor(fj.descriptor),
                        computeAccessFlags(ci.classDef, fj, fj.accessFlags));

                } catch (InternalError e) {
                    // Adds the field name and its used and pinned state to the error message.
                    throw new InternalError("Error processing field '"
                        + fj.name + "' which was " + (isUsedField(fj) ? "" : "not ") + "used and "
                        + (isPinnedField(fj) ? "" : "not ")
                        + "pinned down: " + e.getMessage());
                }

                if (fj.attributes != null) {
                    for (int k=0;k<fj.attributes.length;k++) {
                        if (fj.attributes[k] != null
                        && fj.attributes[k] instanceof ConstantValueAttribute) {
                            // Constant values are copied into a fresh attribute on the new field.
                            Object latent = ((ConstantValueAttribute) fj.attributes[k]).value;

                            newField.addAttribute(new ConstantValueAttribute(
                                FieldInfo.CONSTANT_VALUE_ATTR_NAME, latent
                            ));
                        }
                    }
                }

                newClass.addField(newField);
            }

            if (ci.classDef.interfaceCount > 0) {
                for (int j=0;j<ci.classDef.interfaceCount;j++) {
                    ClassFileCodec iface
                        = requireClass("Was implemented interface", ci.classDef,
                                                          false, ci.classDef.interfaces[j]);
                    // Unused kept interfaces are left out; outside interfaces are always listed
                    // under their own names.
                    if (isUsedClass(iface.classDef) || !isInputClass(iface.classDef))
                        newClass.addInterface(newClassName(iface));
                }
            }

            ByteWriter eos = new ByteWriter();

            try {
                outputProgram.writeTo(eos);
                // The bytes are read back and linked before they are bound, so a class that fails
                // to parse or link is never written.
                byte[] d = eos.toByteString().toByteArray();
                // reads the written class back and links it as a check
                ClassFileCodec q = new ClassFileCodec();
                q.classDef = q.readClass(newClass.name,
                    new DataInputStream(new ByteArrayInputStream(d)), null, 3, true);
                new ClassLinker().link(q);
                outputContext.rebind(newClass.name.replace('.', '/') + ".class", d);
            } catch (Throwable t) {
                t.printStackTrace();
                // Any failure while writing or checking a class ends the whole run with status 1.
                System.exit(1);
            }
        }

        if (warningStrings != null) {
            // Sorting groups the warnings by kind and then by class name.
            Collections.sort(warningStrings);

            for (int j=0;j<warningStrings.size();j++)
                System.out.println(warningStrings.get(j).toString());
        }

        // classesWritten counts only used classes that reached the writing loop.
        System.out.println("Done. Classes used: " + classesWritten + ", methods used: "
           + usedMethodCount + ", fields used: " + usedFieldCount);
    }

  public void setRenamePrefix(ByteString prefix) {
    // Dots become slashes, so "com.x." puts renamed classes into package "com/x/".
    if (prefix==null) 
      renamePrefix = null;
     else 
      renamePrefix = prefix.replace('.','/');
  }
}
