/*
 * Static helpers used by bean code. They cover ResultSet readers that turn SQL NULL into Java null
 * and the conversion of failures into local EJBException or remote RemoteException forms. They
 * also copy values passed between beans and update relationship collections inside a local call on
 * the owning bean. A few small helpers throw fixed exceptions. Apart from three class caches that
 * cloneObject fills on first use, the class keeps no state.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.BindingContext;
import com.dorbevel.EjbObjectInputStream;
import com.dorbevel.ReplacingObjectOutputStream;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.Replaceable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.TransactionRolledbackException;

public class EJBUtils
{
    /**
     * JDBC getters return 0 or false for SQL NULL, so each reader here calls wasNull right after
     * the read and returns null in that case; e.g. a NULL INT column gives null rather than
     * Integer 0.
     */
    public static Integer getInteger(ResultSet resultSet, int column)
            throws SQLException
    {
        int i = resultSet.getInt(column);
        if (resultSet.wasNull())
            return null;
        return new Integer(i);
    }

    public static Float getFloat(ResultSet resultSet, int column)
            throws SQLException
    {
        float f = resultSet.getFloat(column);
        if (resultSet.wasNull())
            return null;
        return new Float(f);
    }

    public static Long getLong(ResultSet resultSet, int column)
            throws SQLException
    {
        long l = resultSet.getLong(column);
        if (resultSet.wasNull())
            return null;
        return new Long(l);
    }

    public static Double getDouble(ResultSet resultSet, int column)
            throws SQLException
    {
        double d = resultSet.getDouble(column);
        if (resultSet.wasNull())
            return null;
        return new Double(d);
    }

    public static Byte getByte(ResultSet resultSet, int column)
            throws SQLException
    {
        byte b = resultSet.getByte(column);
        if (resultSet.wasNull())
            return null;
        return new Byte(b);
    }

    public static Character getCharacter(ResultSet resultSet, int column)
            throws SQLException
    {
        // The column is read as text and only its first character is kept; NULL, null or empty
        // text all give null.
        String str = resultSet.getString(column);
        if ((resultSet.wasNull()) || (str == null) || (str.length() < 1))
            return null;
        return new Character(str.charAt(0));
    }

    public static Short getShort(ResultSet resultSet, int column)
            throws SQLException
    {
        short s = resultSet.getShort(column);
        if (resultSet.wasNull())
            return null;
        return new Short(s);
    }

    public static Boolean getBoolean(ResultSet resultSet, int column)
            throws SQLException
    {
        boolean bool = resultSet.getBoolean(column);
        if (resultSet.wasNull())
            return null;
        // Returns the shared Boolean constants instead of new instances.
        return bool ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Same NULL handling as the index-based readers above, with the column looked up by name.
     */
    public static Integer getInteger(ResultSet resultSet, String columnName)
            throws SQLException
    {
        int i = resultSet.getInt(columnName);
        if (resultSet.wasNull())
            return null;
        return new Integer(i);
    }

    public static Float getFloat(ResultSet resultSet, String columnName)
            throws SQLException
    {
        float f = resultSet.getFloat(columnName);
        if (resultSet.wasNull())
            return null;
        return new Float(f);
    }

    public static Long getLong(ResultSet resultSet, String columnName)
            throws SQLException
    {
        long l = resultSet.getLong(columnName);
        if (resultSet.wasNull())
            return null;
        return new Long(l);
    }

    public static Double getDouble(ResultSet resultSet, String columnName)
            throws SQLException
    {
        double d = resultSet.getDouble(columnName);
        if (resultSet.wasNull())
            return null;
        return new Double(d);
    }

    public static Byte getByte(ResultSet resultSet, String columnName)
            throws SQLException
    {
        byte b = resultSet.getByte(columnName);
        if (resultSet.wasNull())
            return null;
        return new Byte(b);
    }

    public static Character getCharacter(ResultSet resultSet, String columnName)
            throws SQLException
    {
        String str = resultSet.getString(columnName);
        if ((resultSet.wasNull()) || (str == null) || (str.length() < 1))
            return null;
        return new Character(str.charAt(0));
    }

    public static Short getShort(ResultSet resultSet, String columnName)
            throws SQLException
    {
        short s = resultSet.getShort(columnName);
        if (resultSet.wasNull())
            return null;
        return new Short(s);
    }

    public static Boolean getBoolean(ResultSet resultSet, String columnName)
            throws SQLException
    {
        boolean bool = resultSet.getBoolean(columnName);
        if (resultSet.wasNull())
            return null;
        return bool ? Boolean.TRUE : Boolean.FALSE;
    }

    public static char getChar(ResultSet resultSet, String columnName)
            throws SQLException
    {
        // Unlike getCharacter, this primitive form cannot return null, so null or empty text
        // yields the character 0; wasNull is not consulted.
        String str = resultSet.getString(columnName);
        if ((str == null) || (str.length() < 1))
            return '\000';
        return str.charAt(0);
    }

    public static char getChar(ResultSet resultSet, int column)
            throws SQLException
    {
        String str = resultSet.getString(column);
        if ((str == null) || (str.length() < 1))
            return '\000';
        return str.charAt(0);
    }

    public static void setChar(PreparedStatement statement, int index, char value)
            throws SQLException
    {
        // A char is bound as a one-character string, matching how getChar and getCharacter read it
        // back as text.
        char[] chars = new char[1];
        chars[0] = value;
        statement.setString(index, new String(chars));
    }

    public static String toString(Throwable throwable)
    {
        // Captures the printStackTrace output in memory and returns it as a String.
        CharArrayWriter writer = new CharArrayWriter();
        PrintWriter printWriter = new PrintWriter(writer, true);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return new String(writer.toCharArray());
    }

    /**
     * With rolledBack true the failure means a rolled-back transaction. Nested EJBException
     * causes are unwrapped and the result is always a TransactionRolledbackLocalException. A cause
     * that is an Error is not attached.
     */
    public static EJBException getLocalUserException(Throwable throwable, boolean rolledBack)
    {
        Object cause;
        if (rolledBack)
        {
            // Follows getCausedByException through nested EJBExceptions to the innermost one; e.g.
            // EJBException(EJBException(SQLException)) ends at the SQLException, while an
            // EJBException with no cause stays itself.
            for (cause = throwable; ((cause instanceof EJBException)) && (((EJBException)cause).getCausedByException() != null); cause = ((EJBException) cause).getCausedByException());
            // An innermost rollback exception is reused rather than wrapped again.
            if ((cause instanceof TransactionRolledbackLocalException))
                return (TransactionRolledbackLocalException) cause;
            try
            {
                // toString of an arbitrary throwable may itself throw, so the catch retries with
                // just the class name as message.
                return new TransactionRolledbackLocalException(cause.toString(), (cause instanceof Exception) ? (Exception) cause : null);
            }
            catch (Throwable e)
            {
                return new TransactionRolledbackLocalException(cause.getClass().getName(), (cause instanceof Exception) ? (Exception) cause : null);
            }
        }
        // Without rollback no unwrapping happens: an EJBException is passed back unchanged, and
        // anything else is wrapped with its toString as message.
        if ((throwable instanceof EJBException))
            return (EJBException) throwable;
        return new EJBException(throwable.toString(), (throwable instanceof Exception) ? (Exception) throwable : null);
    }

    /**
     * Remote counterpart. Nested EJBException causes are always unwrapped first. With rolledBack
     * true the result is a TransactionRolledbackException, which keeps only the message, not the
     * cause.
     */
    public static RemoteException getUserException(Throwable throwable, boolean rolledBack)
    {
        Throwable cause;
        // Unwraps as getLocalUserException does; e.g. EJBException(EJBException(IOException))
        // becomes the IOException.
        for (cause = throwable; ((cause instanceof EJBException)) && (((EJBException)cause).getCausedByException() != null); cause = ((EJBException) cause).getCausedByException());
        if (rolledBack)
        {
            if ((cause instanceof TransactionRolledbackException))
                return (TransactionRolledbackException) cause;
            // A local rollback exception is converted to the remote type, keeping only its
            // message.
            if ((cause instanceof TransactionRolledbackLocalException))
                return new TransactionRolledbackException(((Exception) cause).getMessage());
            try
            {
                // The fallback to the class name below covers a toString that throws.
                return new TransactionRolledbackException(cause.toString());
            }
            catch (Throwable e)
            {
                return new TransactionRolledbackException(cause.getClass().getName());
            }
        }
        // When not rolled back, a RemoteException cause is returned unchanged; any other cause is
        // wrapped in an OrionRemoteException, which, unlike on the rollback path, keeps the cause.
        if ((cause instanceof RemoteException))
            return (RemoteException) cause;
        try
        {
            return new OrionRemoteException(cause.toString(), cause);
        }
        catch (Throwable e)
        {
            return new OrionRemoteException(cause.getClass().getName(), cause);
        }
    }

    public static byte[] getContent(InputStream in)
            throws IOException
    {
        // A null stream gives null instead of an empty array; otherwise IOUtils reads the whole
        // content.
        if (in == null)
            return null;
        return IOUtils.getContent(in);
    }

    public static char[] getContent(Reader reader)
            throws IOException
    {
        // A null reader maps to null; otherwise the full character content is read.
        if (reader == null)
            return null;
        return IOUtils.readChars(reader);
    }

    public static URL getURL(ResultSet resultSet, int column)
            throws SQLException
    {
        // Same wasNull handling as the numeric readers.
        URL url = resultSet.getURL(column);
        if (resultSet.wasNull())
            return null;
        return url;
    }

    public static URL getURL(ResultSet resultSet, String columnName)
            throws SQLException
    {
        URL url = resultSet.getURL(columnName);
        if (resultSet.wasNull())
            return null;
        return url;
    }

    public static final Object cloneObject(Object value, AbstractEJBHome home)
            throws RemoteException
    {
        // Copy rules are tried in order. Null, BindingContext, Number and String values come back
        // as the same reference, and relationship collections become plain copies. Exact
        // ArrayList, HashSet and HashMap instances are copied with their elements cloned, and a
        // Replaceable object gives its replacement. Everything else is round-tripped through
        // serialization.
        if (value == null)
            return null;
        if ((value instanceof BindingContext))
            return value;
        if (((value instanceof Number)) || ((value instanceof String)))
            return value;
        if ((value instanceof ContainerManagedObject))
        {
            // Container-managed relationship collections are copied into a plain HashMap, HashSet
            // or ArrayList; this copy is shallow, so the elements are shared with the source.
            // Other ContainerManagedObject values go on to the checks below.
            if ((value instanceof ORMap))
                return new HashMap((Map) value);
            if ((value instanceof ORSet))
                return new HashSet((Set) value);
            if (((value instanceof ORCollection)) || ((value instanceof ORList)))
                return new ArrayList((Collection) value);
        }
        // Only exact ArrayList/HashSet/HashMap instances are copied element by element
        if ((value instanceof ArrayList))
        {
            // The class object is resolved once through loadClass from an array descriptor and
            // cached in a static field; a subclass of ArrayList fails the identity test and falls
            // through to serialization.
            Class type = value.getClass();
            Class listClass = arrayListClass;
            if (listClass == null)
            {
                listClass = loadClass("[Ljava.util.ArrayList;", false);
                arrayListClass = listClass;
            }
            if (type == listClass)
            {
                ArrayList list = (ArrayList) value;
                ArrayList copy = new ArrayList();
                int j = list.size();
                for (int k = 0; k < j; k++)
                {
                    Object element = list.get(k);
                    // EJBObject and EJBHome elements are kept by reference; every other element is
                    // cloned recursively under the same rules.
                    if (((element instanceof EJBObject)) || ((element instanceof EJBHome)))
                        copy.add(element);
                    else
                        copy.add(cloneObject(element, home));
                }
                return copy;
            }
        }
        if ((value instanceof HashSet))
        {
            Class type = value.getClass();
            Class setClass = hashSetClass;
            if (setClass == null)
            {
                setClass = loadClass("[Ljava.util.HashSet;", false);
                hashSetClass = setClass;
            }
            // Same exact-class test for HashSet; elements go into a new set, with EJB references
            // kept as they are.
            if (type == setClass)
            {
                HashSet set = (HashSet) value;
                HashSet copy = new HashSet();
                Iterator iterator = set.iterator();
                while (iterator.hasNext())
                {
                    Object element = iterator.next();
                    if (((element instanceof EJBObject)) || ((element instanceof EJBHome)))
                        copy.add(element);
                    else
                        copy.add(cloneObject(element, home));
                }
                return copy;
            }
        }
        if ((value instanceof HashMap))
        {
            Class type = value.getClass();
            Class mapClass = hashMapClass;
            if (mapClass == null)
            {
                mapClass = loadClass("[Ljava.util.HashMap;", false);
                hashMapClass = mapClass;
            }
            if (type == mapClass)
            {
                HashMap map = (HashMap) value;
                HashMap copy = new HashMap();
                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    Object key = entry.getKey();
                    Object entryValue = entry.getValue();
                    // Keys and values are handled separately: each is cloned unless it is an
                    // EJBObject or EJBHome.
                    if ((!(key instanceof EJBObject)) && (!(key instanceof EJBHome)))
                        key = cloneObject(key, home);
                    if ((!(entryValue instanceof EJBObject)) && (!(entryValue instanceof EJBHome)))
                        entryValue = cloneObject(entryValue, home);
                    copy.put(key, entryValue);
                }
                return copy;
            }
        }
        // A Replaceable supplies its own substitute, and serialization is skipped.
        if ((value instanceof Replaceable))
            return ((Replaceable) value).getReplacement();
        try
        {
            // Serializes through ReplacingObjectOutputStream and reads back through an
            // EjbObjectInputStream bound to home; the stream is closed before the bytes are taken
            // so that buffered data is flushed into them.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ReplacingObjectOutputStream out = new ReplacingObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            byte[] data = bytes.toByteArray();
            return new EjbObjectInputStream(new ByteArrayInputStream(data), home).readObject();
        }
        catch (IOException e)
        {
            // Stream and class-loading failures become OrionRemoteException, which callers see as
            // a RemoteException.
            throw new OrionRemoteException("Error (de-)serializing object: " + e.getMessage(), e);
        }
        catch (ClassNotFoundException e)
        {
            throw new OrionRemoteException("Error (de-)serializing object, class not found: " + e.getMessage(), e);
        }
    }

    public static Object cloneLocalObject(Object value, AbstractEJBHome home)
    {
        try
        {
            // Local counterpart of cloneObject for callers that cannot throw RemoteException.
            return cloneObject(value, home);
        }
        catch (RemoteException e)
        {
            // The RemoteException becomes an EJBException that carries the cause only when it is
            // an Exception, because EJBException takes an Exception as its cause.
            if ((e.getCause() instanceof Exception))
                throw new EJBException(e.getMessage(), (Exception) e.getCause());
            throw new EJBException(e.getMessage());
        }
    }

    /**
     * Adds member to a relationship collection of the first bean inside a local
     * call on that bean. The bean is joined to the current transaction first. The finally block
     * ends the call even when the collection is null.
     */
    public static void notifyManyToManyAdd(AbstractEJBObject owner, Object collection, AbstractEJBObject member)
    {
        ThreadState threadState = ThreadState.getCurrentState();
        // startCallLocal receives 90000L and true; its boolean result is passed unchanged to
        // endCallLocal in the finally block.
        boolean bool = owner.startCallLocal(threadState, 90000L, true);
        if (threadState.transaction != null)
        {
            // Joins the owner to the caller's transaction and records that transaction on the
            // bean; with no transaction, the bean is left as it is.
            threadState.transaction.registerBeanUnchecked(owner);
            owner.transaction = threadState.transaction;
        }
        try
        {
            if (collection == null)
                return;
            // Relationship collections take the extra false argument, any other Collection gets a
            // plain add, and an object that is not a Collection is ignored.
            if ((collection instanceof ORCollection))
                ((ORCollection) collection).add(member, false);
            else if ((collection instanceof ORSet))
                ((ORSet) collection).add(member, false);
            else if ((collection instanceof Collection))
                ((Collection) collection).add(member);
        }
        finally
        {
            owner.endCallLocal(bool);
        }
    }

    /**
     * Mirror of notifyManyToManyAdd for removing member.
     */
    public static void notifyManyToManyRemove(AbstractEJBObject owner, Object collection, AbstractEJBObject member)
    {
        ThreadState threadState = ThreadState.getCurrentState();
        boolean bool = owner.startCallLocal(threadState, 90000L, true);
        // Unlike in notifyManyToManyAdd, transaction registration sits inside the try here, so
        // endCallLocal also runs if registering throws.
        try
        {
            if (threadState.transaction != null)
            {
                threadState.transaction.registerBeanUnchecked(owner);
                owner.transaction = threadState.transaction;
            }
            if (collection == null)
                return;
            // Same dispatch as in notifyManyToManyAdd; for a plain Collection, remove takes out at
            // most one occurrence.
            if ((collection instanceof ORCollection))
                ((ORCollection) collection).remove(member, false);
            else if ((collection instanceof ORSet))
                ((ORSet) collection).remove(member, false);
            else if ((collection instanceof Collection))
                ((Collection) collection).remove(member);
        }
        finally
        {
            owner.endCallLocal(bool);
        }
    }

    /**
     * With removeBeans true, every bean in the collection is removed before the collection is
     * cleared. A RemoteException becomes a RemoveException carrying only its message. A null
     * collection is ignored.
     */
    public static void deleteOR(Collection collection, boolean removeBeans)
            throws RemoveException
    {
        if (collection == null)
            return;
        // Elements that are not AbstractEJBObject are skipped; beans are removed one by one
        // through __removeIfAlive.
        if (removeBeans)
        {
            Iterator iterator = collection.iterator();
            while (iterator.hasNext())
            {
                Object element = iterator.next();
                if ((element instanceof AbstractEJBObject))
                    try
                    {
                        ((EntityEJBObject) element).__removeIfAlive();
                    }
                    catch (RemoteException e)
                    {
                        // The first failing removal ends the loop and leaves the collection
                        // uncleared.
                        throw new RemoveException("Remote error: " + e.getMessage());
                    }
            }
        }
        // Clearing happens in both modes, so with removeBeans false the beans stay and only the
        // collection is emptied.
        collection.clear();
    }

    public static Exception makeException(Throwable throwable)
    {
        // The Exception test comes first. Null fails it and is returned as null, and an Error or
        // other Throwable is wrapped in a RemoteException with the same message and itself as
        // cause.
        if ((throwable instanceof Exception))
            return (Exception) throwable;
        if (throwable == null)
            return null;
        return new RemoteException(throwable.getMessage(), throwable);
    }

    public static void throwTransactionRequiredLocalException()
    {
        throw new TransactionRequiredLocalException();
    }

    public static void confirmAlive(Object object)
    {
        // Null and objects that are not an EntityEJBObject pass silently; only entity beans are
        // asked to confirm they are alive.
        if (object == null)
            return;
        if (!(object instanceof EntityEJBObject))
            return;
        ((EntityEJBObject) object).__confirmAlive();
    }

    public static void throwNullORCollectionSet()
    {
        throw new IllegalArgumentException("Illegal attempt to set a collection OR field to null, see the EJB 2.0 specification chapter ...");
    }

    /**
     * Calls remove until it reports no change, so every occurrence goes; e.g. removing a from [a,
     * b, a] leaves [b].
     */
    public static void removeAll(Collection collection, Object element)
    {
        while (collection.remove(element));
    }

    public static void throwGetPrimaryKeyInEJBCreateException()
    {
        throw new IllegalStateException(
                "Can not call getPrimaryKey() inside ejbCreate(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4");
    }

    /**
     * Plain indexOf, which gives -1 when substring does not occur.
     */
    public static int locate(String string, String substring)
    {
        return string.indexOf(substring);
    }

    public static int locate(String string, String substring, int fromIndex)
    {
        // Searches from fromIndex; as with String.indexOf, a negative start searches from 0 and -1
        // means not found.
        return string.indexOf(substring, fromIndex);
    }

    // Loads a class by name; with preserveArrayType false an array descriptor yields its component type
    static Class loadClass(String className, boolean preserveArrayType)
    {
        try
        {
            // Class.forName on a descriptor such as [Ljava.util.ArrayList; gives
            // ArrayList[].class, whose component type is ArrayList.class.
            Class loaded = Class.forName(className);
            if (!preserveArrayType)
                loaded = loaded.getComponentType();
            return loaded;
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is reported as NoClassDefFoundError, which is an unchecked Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Filled lazily by cloneObject with the ArrayList, HashSet and HashMap classes; each stays
     * null until it is first needed.
     */
    static Class arrayListClass;
    static Class hashSetClass;
    static Class hashMapClass;
}
