package com.dorbevel;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;

import org.omg.CORBA_2_3.portable.OutputStream;

/**
 *  This class is responsible for performing another step during serialization
 *  - it replaces any Serializable object pointing to a remote Corba stub
 *  ({@link com.dorbevel.CorbaReferenceProvider}) with the corresponding Corba
 *  stub object.
 */

public class CorbaOutputStreamWrapper extends OutputStream
        implements GraphListener {
    /**
     *  Delegate wrapped output stream
     */
    protected OutputStream
            delegate;

    /**
     *  will be init'ed when necessary
     */
    static Class
            arrayListClass;

    /**
     *  will be init'ed when necessary
     */
    static Class
            hashSetClass;

    /**
     *  will be init'ed when necessary
     */
    static Class
            corbaContainerClass;

    /**
     * Every write that does not take a Serializable value is passed straight to the delegate. Only
     * three write_value overloads rewrite the object graph first.
     */
    public void write_Context(org.omg.CORBA.Context context, org.omg.CORBA.ContextList contexts) {
        delegate.write_Context(context, contexts);
    }

    public void write_fixed(java.math.BigDecimal value) {
        delegate.write_fixed(value);
    }

    public void write_Principal(org.omg.CORBA.Principal principal) {
        delegate.write_Principal(principal);
    }

    public void write(int value) throws java.io.IOException {
        delegate.write(value);
    }

    public void close() throws java.io.IOException {
        delegate.close();
    }

    public void flush() throws java.io.IOException {
        delegate.flush();
    }

    public void write(byte[] bytes) throws java.io.IOException {
        delegate.write(bytes);
    }

    public void write(byte[] bytes, int offset, int length) throws java.io.IOException {
        delegate.write(bytes, offset, length);
    }

    /**
     *  Gets the orb attribute of the CorbaOutputStreamWrapper object
     *
     *@return    The orb value
     *@see       org.omg.CORBA.portable.OutputStream
     */
    public org.omg.CORBA.ORB orb() {
        return delegate.orb();
    }

    /**
     *  Writes a value (some Serializable object) without replacing Corba stub
     *  references.
     *
     *@see                                          org.omg.CORBA.portable.OutputStream
     */
    public void write_value(java.io.Serializable value) {
        delegate.write_value(value);
    }

    /**
     *  Writes a value after replacing any Corba stub references within it.
     *
     *@see                                          org.omg.CORBA.portable.OutputStream
     */
    public void write_value(java.io.Serializable value, org.omg.CORBA.portable.BoxedValueHelper helper) {
        Serializable resolved = this.resolveCorbaReferences(value);
        delegate.write_value(resolved, helper);
    }

    /**
     *  Writes a value after replacing any Corba stub references within it.
     *
     *@see                                          org.omg.CORBA.portable.OutputStream
     */
    public void write_value(java.io.Serializable value, String repositoryId) {
        Serializable resolved = this.resolveCorbaReferences(value);
        delegate.write_value(resolved, repositoryId);
    }

    /**
     *  Writes a value after replacing any Corba stub references within it.
     *
     *@see                                          org.omg.CORBA.portable.OutputStream
     */
    public void write_value(java.io.Serializable value, Class clazz) {
        Serializable resolved = this.resolveCorbaReferences(value);
        delegate.write_value(resolved, clazz);
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        return delegate.create_input_stream();
    }

    public void write_boolean(boolean value) {
        delegate.write_boolean(value);
    }

    public void write_char(char value) {
        delegate.write_char(value);
    }

    public void write_wchar(char value) {
        delegate.write_wchar(value);
    }

    public void write_octet(byte value) {
        delegate.write_octet(value);
    }

    public void write_short(short value) {
        delegate.write_short(value);
    }

    public void write_ushort(short value) {
        delegate.write_ushort(value);
    }

    public void write_long(int value) {
        delegate.write_long(value);
    }

    public void write_ulong(int value) {
        delegate.write_ulong(value);
    }

    public void write_longlong(long value) {
        delegate.write_longlong(value);
    }

    public void write_ulonglong(long value) {
        delegate.write_ulonglong(value);
    }

    public void write_float(float value) {
        delegate.write_float(value);
    }

    public void write_double(double value) {
        delegate.write_double(value);
    }

    public void write_string(String value) {
        delegate.write_string(value);
    }

    public void write_wstring(String value) {
        delegate.write_wstring(value);
    }

    public void write_boolean_array(boolean values[], int offset, int length) {
        delegate.write_boolean_array(values, offset, length);
    }

    public void write_char_array(char values[], int offset, int length) {
        delegate.write_char_array(values, offset, length);
    }

    public void write_wchar_array(char values[], int offset, int length) {
        delegate.write_wchar_array(values, offset, length);
    }

    public void write_octet_array(byte values[], int offset, int length) {
        delegate.write_octet_array(values, offset, length);
    }

    public void write_short_array(short values[], int offset, int length) {
        delegate.write_short_array(values, offset, length);
    }

    public void write_ushort_array(short values[], int offset, int length) {
        delegate.write_ushort_array(values, offset, length);
    }

    public void write_long_array(int values[], int offset, int length) {
        delegate.write_long_array(values, offset, length);
    }

    public void write_ulong_array(int values[], int offset, int length) {
        delegate.write_ulong_array(values, offset, length);
    }

    public void write_longlong_array(long values[], int offset, int length) {
        delegate.write_longlong_array(values, offset, length);
    }

    public void write_ulonglong_array(long values[], int offset, int length) {
        delegate.write_ulonglong_array(values, offset, length);
    }

    public void write_float_array(float values[], int offset, int length) {
        delegate.write_float_array(values, offset, length);
    }

    public void write_double_array(double values[], int offset, int length) {
        delegate.write_double_array(values, offset, length);
    }

    public void write_Object(org.omg.CORBA.Object object) {
        delegate.write_Object(object);
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode typeCode) {
        delegate.write_TypeCode(typeCode);
    }

    public void write_any(org.omg.CORBA.Any any) {
        delegate.write_any(any);
    }

    /**
     *  Replaces objects implementing {@link CorbaReferenceProvider} within the
     *  given object with their Corba references.
     *
     *@param  obj                       object to be traversed
     *@return                           the object to be written
     */
    public Serializable resolveCorbaReferences(Serializable obj) {
        // A null input is never traversed and comes back as null.
        Serializable obj_ = null;
        if (obj != null) {
            try {
                // The provider itself is not written; its Corba reference takes its place. If that
                // reference is not Serializable, the cast fails, the Throwable handler catches it,
                // and the original object is returned.
                if (obj instanceof CorbaReferenceProvider) {

                    Object corbaObj =
                            ((CorbaReferenceProvider) obj)._getCORBAReference();
                    obj_ = (Serializable) corbaObj;
                } else if (obj instanceof java.util.ArrayList) {
                    // The check is for the exact class, so subclasses of ArrayList go through the
                    // GraphWalker path instead.
                    Class objClass = obj.getClass();
                    if (arrayListClass == null) {
                        // Loading the array name with false yields its component type, so
                        // "[Ljava.util.ArrayList;" caches ArrayList.class.
                        arrayListClass = loadClass("[Ljava.util.ArrayList;", false);
                    }
                    if (objClass == arrayListClass) {

                        // hot spot optimisation for ArrayLists
                        java.util.ArrayList arrayList = (java.util.ArrayList) obj;
                        // walk through all list fields
                        for (int i = 0; i < arrayList.size(); i++) {
                            // Each element is resolved recursively and written back into the same
                            // list, so the caller's list is changed in place.
                            Object element = arrayList.get(i);
                            if (element instanceof Serializable) {
                                element = resolveCorbaReferences((Serializable) element);
                            }
                            // try to replace members
                            if (element != arrayList.get(i)) {
                                arrayList.set(i, element);
                            }
                        }
                        obj_ = obj;
                    } else {
                        // This object is the walker's listener, so shouldTraverse replaces
                        // providers inside the graph in place and the same object is returned.
                        GraphWalker gw = new GraphWalker(this, true, false);
                        gw.traverse(obj);
                        obj_ = obj;

                    }
                } else if (obj instanceof java.util.HashSet) {
                    Class objClass = obj.getClass();
                    if (hashSetClass == null) {
                        // As for ArrayList, only the exact HashSet class is handled here.
                        hashSetClass = loadClass("[Ljava.util.HashSet;", false);
                    }
                    if (objClass == hashSetClass) {

                        // hot spot optimisation for HashSetList
                        java.util.HashSet hashSet = (java.util.HashSet) obj;
                        // walk through all list fields
                        boolean replaceHashSet = false;
                        // check whether we have to replace anything
                        for (Iterator iter = hashSet.iterator(); iter.hasNext();) {
                            // The first pass only detects whether any element changes and stops at
                            // the first one. The set is left untouched.
                            Object original = iter.next();
                            Object element = original;
                            if (element instanceof Serializable) {
                                element = resolveCorbaReferences((Serializable) element);
                            }
                            // check for members to be replaced
                            if (element != original) {
                                replaceHashSet = true;
                                break;
                            }
                        }
                        // recreate list if replacement is necessary
                        if (replaceHashSet) {
                            // The result is a new plain HashSet and the caller's set is not
                            // modified. Each element is resolved again, so elements before the
                            // first change are resolved twice.
                            HashSet newHashSet = new HashSet();
                            // iterate over elements of the HashSet
                            for (Iterator iter = hashSet.iterator(); iter.hasNext();) {
                                Object element = iter.next();
                                if (element instanceof Serializable) {
                                    element = resolveCorbaReferences((Serializable) element);
                                }
                                newHashSet.add(element);
                            }
                            obj_ = newHashSet;
                        } else {
                            obj_ = obj;
                        }
                    } else {
                        GraphWalker gw = new GraphWalker(this, true, false);
                        gw.traverse(obj);
                        obj_ = obj;
                    }
                } else {
                    GraphWalker gw = new GraphWalker(this, true, false);
                    gw.traverse(obj);
                    obj_ = obj;
                }
            } catch (IllegalAccessException e) {
                // Only the text of the cause is kept; the original exception is not attached.
                RuntimeException re = new RuntimeException(e.toString());
                throw re;
            } catch (RemoteException re2) {
                RuntimeException re = new RuntimeException(re2.toString());
                throw re;
            } catch (RuntimeException rte) {
                // A nested provider's failure, wrapped by shouldTraverse, is thrown on; any other
                // runtime error (a reference that is not Serializable, a closed field) returns the
                // given object.
                if (rte.getClass() != RuntimeException.class) obj_ = obj; else throw rte;
            } catch (Throwable t) {
                // other exceptions: return the given object
                obj_ = obj;
            }

        }
        return obj_;
    }

    /**
     *  Replaces a {@link CorbaReferenceProvider} found in the object graph by
     *  its Corba reference; any other object is traversed further.
     *
     *@param  field        field holding the object
     *@param  parent       object or array holding the object
     *@param  object       the object found
     *@param  arrayIndex   index within the parent array, negative for a field
     *@return              whether the object should be traversed
     */
    public boolean shouldTraverse(FieldNode field, Object parent, Object object, int arrayIndex) {
        boolean result = false;
        try {

            // A provider is swapped for its reference inside its holder. The method then returns
            // false, so the reference itself is not walked.
            if (object instanceof CorbaReferenceProvider) {
                Object corbaObj =
                        ((CorbaReferenceProvider) object)._getCORBAReference();
                // A non-negative index means the holder is an array and the slot is set. Otherwise
                // the holder's field is set reflectively.
                if (arrayIndex >= 0) {
                    Array.set(parent, arrayIndex, corbaObj);
                } else {
                    try {
                        field.getField().set(parent, corbaObj);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Unable to alter response object graph: " + e);
                    }
                }
            } else {
                // Any non-provider object is walked further.
                result = true;
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e.toString());
        }
        return result;
    }

    /**
     *  Decides whether objects of the given class may carry Corba references
     *  and therefore have to be traversed.
     *
     *@param  cache  cache of class information
     *@param  info   information about the class
     *@return        The shouldRegister value
     */
    public boolean shouldRegister(ClassInfoCache cache, ClassInfo info) {
        boolean result = false;
        // The container class is loaded once and cached in a static field. Loading the array name
        // with false yields its component type.
        Class Alias_corbaReferenceContainerClass = corbaContainerClass;
        if (Alias_corbaReferenceContainerClass == null) {
            Alias_corbaReferenceContainerClass = loadClass("[Lcom.dorbevel.server.corba.CORBAReferenceContainer;", false);
            corbaContainerClass = Alias_corbaReferenceContainerClass;
        }
        // Types assignable to the container class always need traversal.
        if (Alias_corbaReferenceContainerClass.isAssignableFrom(info.getType())) {
            result = true;
        } else if (info.getType().isArray()) {
            // traverse arrays
            Class compType = info.getType();
            // All array dimensions are stripped; for example, Foo[][] becomes Foo.
            while (compType.isArray()) {
                compType = compType.getComponentType();
            }
            // A final component type cannot hold a subclass, so the decision is taken from that
            // type's own info. A non-final one falls back to the array's field count.
            if (compType.isPrimitive()) {
                // skip over primitive arrays
                result = false;
            } else if (java.lang.reflect.Modifier.isFinal(
                    compType.getModifiers())) {
                // for final classes, we have to check whether they carry any
                // reference providers
                result = this.shouldRegister(
                        cache, cache.getInfo(compType));
            } else {
                // other arrays are traversed if the class has any fields
                result = info.countFields() > 0;
            }
        } else if (info.getType().isPrimitive()) {
            // skip over (non-array) primitives
            result = false;
        } else {
            // traverse everything that has any trackable references
            result = false;
            // Any other class is traversed only if it has at least one field.
            if (info.countFields() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     *  Loads the class with the given name, or its component type.
     *
     *@param  name                  name of the class
     *@param  b                     false to return the component type
     *@return                       the loaded class
     */
    static Class loadClass(String name, boolean b) {
        try {
            // With b false the component type is returned; "[Ljava.util.HashSet;" gives
            // HashSet.class. A missing class is rethrown as NoClassDefFoundError carrying the same
            // message.
            Class loaded = Class.forName(name);
            if (!b) {
                loaded = loaded.getComponentType();
            }
            return loaded;
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     *  Constructor for the CorbaOutputStreamWrapper object
     *
     *@param  stream  the wrapped output stream
     */
    public CorbaOutputStreamWrapper(org.omg.CORBA_2_3.portable.OutputStream stream) {
        // The delegate receives every write, including the already-rewritten values.
        delegate = stream;
    }
}
