/*
 * Static helpers for EJB container code. JDBC readers turn SQL NULL into Java null, or into '\0'
 * for primitive char. Exception translators map thrown values onto local or remote EJB exception
 * types. Relation helpers add to, remove from or clear relationship collections. cloneObject
 * deep-copies values but keeps EJBObject and EJBHome references shared, using hand-written copies
 * for plain collections and a serialization round trip for everything else. Its three static Class
 * fields start out null and are filled the first time each collection branch runs.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.HomeObjectInputStream;
import com.dorbevel.MapContext2;
import com.dorbevel.ReplacingObjectOutputStream;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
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
     * Cache for the exact ArrayList class, filled by cloneObject on first use; it is public and
     * static, so every caller shares it.
     */
    public static Class arrayListClass;
    public static Class hashSetClass;
    public static Class hashMapClass;

    /**
     * Does nothing for null or for anything that is not an EntityEJBObject; otherwise it delegates
     * the check to the entity's own __confirmAlive.
     */
    public static void confirmAlive(Object object)
    {
        if (object == null)
            return ;
        if (!(object instanceof EntityEJBObject))
            return ;
        EntityEJBObject entity = (EntityEJBObject)object;
        entity.__confirmAlive();
    }

    public static char getChar(ResultSet resultSet, String columnName)
        throws SQLException
    {
        String str = resultSet.getString(columnName);
        // A SQL NULL, or an empty string such as '', becomes '\0' because a primitive char cannot
        // hold null; otherwise only the first character is kept, so "xyz" gives 'x'.
        if ((str==null) || (str.length()<1))
        {
            return '\0';
        }
        else
        {
            return str.charAt(0);
        }
    }

    /**
     * Same mapping as the column-name overload, but it looks the column up by its 1-based index.
     */
    public static char getChar(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        String str = resultSet.getString(columnIndex);
        if ((str==null) || (str.length()<1))
        {
            return '\0';
        }
        else
        {
            return str.charAt(0);
        }
    }

    public static void setChar(PreparedStatement statement, int parameterIndex, char value)
        throws SQLException
    {
        // The char is stored as a one-character string, which matches getChar reading back the
        // first character of a string column.
        statement.setString(parameterIndex, new String(new char[] { value }));
    }

    public static byte[] getContent(InputStream in)
        throws IOException
    {
        // A null stream gives null instead of being passed to IOUtils.
        if (in == null)
            return null;
        else
            return IOUtils.getContent(in);
    }

    public static char[] getContent(Reader reader)
        throws IOException
    {
        // A null reader gives null; any other reader is passed on unchanged to the IOUtils helper.
        if (reader == null)
            return null;
        else
            return IOUtils._fw(reader);
    }

    /**
     * Runs the change inside the owner's local call bracket and joins the owner to the current
     * thread's transaction, if there is one. The finally block pairs each startCallLocal with an
     * endCallLocal, even on early return or exception.
     */
    public static void notifyManyToManyAdd(AbstractEJBObject owner, Object relation, AbstractEJBObject target)
    {
        ThreadState state = ThreadState.getCurrentState();
        boolean started = owner.startCallLocal(state, 90000L, true);
        if (state.transaction != null)
        {
            ((ApplicationServerTransactionSynchronization)state.transaction).registerBeanUnchecked(owner);
            owner.transaction = state.transaction;
        }
        try
        {
            // A null relation is skipped, but the finally block still ends the call.
            if (relation == null)
                return;
            // Relationship collections take the extra false argument, while any other Collection
            // uses the plain add. A value that is not a Collection at all is ignored.
            if ((relation instanceof ORCollection))
            {
                ((ORCollection)relation).add(target, false);
            }
            else
            {
                if ((relation instanceof ORSet))
                {
                    ((ORSet)relation).add(target, false);
                    return;
                }
    
                if ((relation instanceof Collection))
                    ((Collection)relation).add(target);
                else
                    return;
            }
        }
        finally
        {
            owner.endCallLocal(started);
        }
    }

    /**
     * Mirror of notifyManyToManyAdd for removal, with the same call bracketing and transaction
     * registration.
     */
    public static void notifyManyToManyRemove(AbstractEJBObject owner, Object relation, AbstractEJBObject target)
    {
        ThreadState state = ThreadState.getCurrentState();
        boolean started = owner.startCallLocal(state, 90000L, true);
        try
        {
            if (state.transaction != null)
            {
                ((ApplicationServerTransactionSynchronization)state.transaction).registerBeanUnchecked(owner);
                owner.transaction = state.transaction;
            }
            if (relation == null)
                return;
            // The dispatch order matches the add path: ORCollection first, then ORSet, then any
            // plain Collection.
            if ((relation instanceof ORCollection))
            {
                ((ORCollection)relation).remove(target, false);
            }
            else
            {
                if ((relation instanceof ORSet))
                {
                    ((ORSet)relation).remove(target, false);
                    return;
                }
    
                if ((relation instanceof Collection))
                    ((Collection)relation).remove(target);
                else
                    return;
            }
        }
        finally
        {
            owner.endCallLocal(started);
        }
    }

    public static void throwTransactionRequiredLocalException()
    {
        throw new TransactionRequiredLocalException();
    }

    public static Float getFloat(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        float f = resultSet.getFloat(columnIndex);
        // JDBC's getFloat returns 0 for SQL NULL, so wasNull is what tells a stored 0.0 apart from
        // a missing value.
        if (resultSet.wasNull())
            return null;
        return new Float(f);
    }

    public static Float getFloat(ResultSet resultSet, String columnName)
        throws SQLException
    {
        float f = resultSet.getFloat(columnName);
        if (resultSet.wasNull())
            return null;
        return new Float(f);
    }

    /**
     * Returns -1 when the substring is absent; locate("abc", "c") gives 2.
     */
    public static int locate(String string, String substring)
    {
        return string.indexOf(substring);
    }

    /**
     * Uses String.indexOf, where a negative fromIndex counts as 0. For example, locate("abcabc",
     * "c", 3) gives 5.
     */
    public static int locate(String string, String substring, int fromIndex)
    {
        return string.indexOf(substring, fromIndex);
    }

    public static Long getLong(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        long l = resultSet.getLong(columnIndex);
        if (resultSet.wasNull())
            return null;
        return new Long(l);
    }

    public static Long getLong(ResultSet resultSet, String columnName)
        throws SQLException
    {
        long l = resultSet.getLong(columnName);
        if (resultSet.wasNull())
            return null;
        return new Long(l);
    }

    public static Character getCharacter(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        String str = resultSet.getString(columnIndex);
        // Unlike getChar, a NULL or empty column gives null rather than '\0'.
        if ((resultSet.wasNull()) || (str==null) || (str.length()<1))
            return null;
        else
            return new Character(str.charAt(0));
    }

    public static Character getCharacter(ResultSet resultSet, String columnName)
        throws SQLException
    {
        String str = resultSet.getString(columnName);
        if ((resultSet.wasNull()) || (str==null) || (str.length()<1))
            return null;
        else
            return new Character(str.charAt(0));
    }

    /**
     * When removeEntities is true, each AbstractEJBObject element is removed through
     * __removeIfAlive before the collection is cleared. Other elements are left alone, and the
     * collection is cleared in both modes.
     */
    public static void deleteOR(Collection collection, boolean removeEntities)
        throws RemoveException
    {
        if (collection == null)
            return;
        if (removeEntities)
        {
            Object element;
            for (Iterator iterator = collection.iterator(); iterator.hasNext();)
            {
                element = iterator.next();
                if ((element instanceof AbstractEJBObject))
                {
                    try
                    {
                        ((EntityEJBObject)element).__removeIfAlive();
                    }
                    catch (RemoteException e)
                    {
                        // Only the message of the RemoteException is carried over. The loop stops
                        // at the first failure, so clear() is not reached.
                        throw new RemoveException("Remote error: " + e.getMessage());
                    }
                }
            }
        }
        collection.clear();
    }

    public static Short getShort(ResultSet resultSet, String columnName)
        throws SQLException
    {
        short s = resultSet.getShort(columnName);
        if (resultSet.wasNull())
            return null;
        return new Short(s);
    }

    public static Short getShort(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        short s = resultSet.getShort(columnIndex);
        if (resultSet.wasNull())
            return null;
        return new Short(s);
    }

    /**
     * Collection.remove drops one match per call, so the loop repeats until it returns false. For
     * [a, b, a] with a, it removes twice and leaves [b].
     */
    public static void removeAll(Collection collection, Object object)
    {
        while (true)
            if (!(collection.remove(object)))
                return;
    }

    /**
     * Builds the exception a local client should see. With rollback, nested EJBException causes
     * are peeled off first, and the innermost cause is wrapped as a
     * TransactionRolledbackLocalException unless it already is one. Without rollback, an
     * EJBException is returned as it is and anything else is wrapped.
     */
    public static EJBException getLocalUserException(Throwable throwable, boolean rollback)
    {
        if (rollback)
        {
            while ((throwable instanceof EJBException) && (((EJBException)throwable).getCausedByException() != null))
                throwable = ((EJBException)throwable).getCausedByException();

            if ((throwable instanceof TransactionRolledbackLocalException))
            {
                return ((TransactionRolledbackLocalException)throwable);
            }
            try
            {
                // Only an Exception can be attached as the cause, so an Error passes just its
                // text.
                return new TransactionRolledbackLocalException(throwable.toString(), (throwable instanceof Exception) ? (Exception)throwable : null);
            }
            catch (Throwable t)
            {
                // Used when toString() on the thrown value itself throws; the class name then
                // serves as the message.
                return new TransactionRolledbackLocalException(throwable.getClass().getName(), (throwable instanceof Exception) ? (Exception)throwable : null);
            }
        }

        if ((throwable instanceof EJBException))
            return ((EJBException)throwable);
        return new EJBException(throwable.toString(), (throwable instanceof Exception) ? (Exception)throwable : null);
    }

    /**
     * Remote counterpart of getLocalUserException. Here EJBException wrappers are unwrapped in
     * both modes, before any type test.
     */
    public static RemoteException getUserException(Throwable throwable, boolean rollback)
    {
        while ((throwable instanceof EJBException) && (((EJBException)throwable).getCausedByException() != null))
        {
            throwable = ((EJBException)throwable).getCausedByException();
        }

        if (rollback)
        {
            if ((throwable instanceof TransactionRolledbackException))
            {
                return ((TransactionRolledbackException)throwable);
            }
            // A local rollback exception is turned into the remote TransactionRolledbackException,
            // keeping only its message.
            if ((throwable instanceof TransactionRolledbackLocalException))
            {
                return new TransactionRolledbackException(throwable.getMessage());
            }
            try
            {
                return new TransactionRolledbackException(throwable.toString());
            }
            catch (Throwable t)
            {
                return new TransactionRolledbackException(throwable.getClass().getName());
            }
        }

        // Without rollback, a RemoteException passes through unchanged and anything else is
        // wrapped in an OrionRemoteException.
        if ((throwable instanceof RemoteException))
        {
            return ((RemoteException)throwable);
        }
        try
        {
            return new OrionRemoteException(throwable.toString(), throwable);
        }
        catch (Throwable t)
        {
            return new OrionRemoteException(throwable.getClass().getName(), t);
        }
    }

    /**
     * Errors and other Throwables that are not Exceptions are wrapped in a RemoteException that
     * keeps the original as its cause.
     */
    public static Exception makeException(Throwable throwable)
    {
        if ((throwable instanceof Exception))
        {
            return ((Exception)throwable);
        }
        return new RemoteException(throwable.getMessage(), throwable);
    }

    public static void throwGetPrimaryKeyInEJBCreateException()
    {
        throw new IllegalStateException("Can not call getPrimaryKey() inside ejbCreate(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4");
    }

    public static String toString(Throwable throwable)
    {
        // The PrintWriter is set to flush automatically and is also flushed explicitly, so the
        // whole stack trace is in the buffer before it is copied out.
        CharArrayWriter buffer = new CharArrayWriter();
        PrintWriter writer = new PrintWriter(buffer, true);
        throwable.printStackTrace(writer);
        writer.flush();
        return new String(buffer.toCharArray());
    }

    public static Byte getByte(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        byte b = resultSet.getByte(columnIndex);
        if (resultSet.wasNull())
            return null;
        return new Byte(b);
    }

    /**
     * Returns the shared Boolean.TRUE or Boolean.FALSE instead of creating a new instance, and
     * null when the column is SQL NULL.
     */
    public static Boolean getBoolean(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        boolean value = resultSet.getBoolean(columnIndex);
        if (resultSet.wasNull())
            return null;
        if (value)
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    public static Byte getByte(ResultSet resultSet, String columnName)
        throws SQLException
    {
        byte b = resultSet.getByte(columnName);
        if (resultSet.wasNull())
            return null;
        return new Byte(b);
    }

    public static Boolean getBoolean(ResultSet resultSet, String columnName)
        throws SQLException
    {
        boolean value = resultSet.getBoolean(columnName);
        if (resultSet.wasNull())
            return null;
        if (value)
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    public static void throwNullORCollectionSet()
    {
        throw new IllegalArgumentException("Illegal attempt to set a collection OR field to null, see the EJB 2.0 specification chapter ...");
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lazy class
     * lookups in cloneObject need no throws clause.
     */
    private static Class loadClassByName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static URL getURL(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        // wasNull is checked even though getURL already returns an object, so every NULL path ends
        // in a single return of null.
        URL url = resultSet.getURL(columnIndex);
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

    /**
     * Returns a copy that the caller can change without affecting the source. Instances of
     * MapContext2, Number and String are returned as they are.
     */
    public static final Object cloneObject(Object object, AbstractEJBHome home)
        throws RemoteException
    {
        if (object == null)
            return null;
        if ((object instanceof MapContext2))
        {
            return object;
        }
        if ((object instanceof Number))
            return object;
        if ((object instanceof String))
            return object;
        // Relationship collections are copied into plain HashMap, HashSet or ArrayList instances.
        // Their elements are not cloned.
        if ((object instanceof ContainerManagedObject))
        {
            if ((object instanceof ORMap))
            {
                return new HashMap((Map)object);
            }
            if ((object instanceof ORSet))
            {
                return new HashSet((Set)object);
            }
            if ((object instanceof ORCollection))
            {
                return new ArrayList((Collection)object);
            }
            if ((object instanceof ORList))
                return new ArrayList((Collection)object);
        }
        if ((object instanceof ArrayList))
        {
            // Only the exact ArrayList class matches, so a subclass skips this branch and goes
            // through serialization. The class is loaded once and then read from the static cache.
            if (object.getClass() == (arrayListClass != null ? arrayListClass : (arrayListClass = loadClassByName("java.util.ArrayList"))))
            {
                ArrayList source = (ArrayList)object;
                ArrayList copy = new ArrayList();

                int size = source.size();
                for (int i = 0; i < size; ++i)
                {
                    Object element = source.get(i);
                    // EJBObject and EJBHome references stay shared; every other element is cloned
                    // recursively, so nested lists are copied at every level.
                    if (((element instanceof EJBObject)) || ((element instanceof EJBHome)))
                    {
                        copy.add(element);
                    }
                    else
                    {
                        copy.add(cloneObject(element, home));
                    }
                }
                return copy;
            }
        }
        if ((object instanceof HashSet))
        {
            // Same exact-class test and per-element rule as the ArrayList branch.
            if (object.getClass() == (hashSetClass != null ? hashSetClass : (hashSetClass = loadClassByName("java.util.HashSet"))))
            {
                HashSet source = (HashSet)object;
                HashSet copy = new HashSet();

                Iterator iterator = source.iterator();

                while (iterator.hasNext())
                {
                    Object element = iterator.next();
                    if (((element instanceof EJBObject)) || ((element instanceof EJBHome)))
                    {
                        copy.add(element);
                    }
                    else
                    {
                        copy.add(cloneObject(element, home));
                    }
                    continue;
                }
                return copy;
            }
        }
        if ((object instanceof HashMap))
        {
            if (object.getClass() == (hashMapClass != null ? hashMapClass : (hashMapClass = loadClassByName("java.util.HashMap"))))
            {
                HashMap source = (HashMap)object;
                HashMap copy = new HashMap();

                Iterator iterator = source.entrySet().iterator();

                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // Keys and values are handled separately. For example, a String key is
                    // returned as is, an EJBObject value stays shared, and a nested HashMap value
                    // is copied again.
                    if ((!(key instanceof EJBObject)) && (!(key instanceof EJBHome)))
                    {
                        key = cloneObject(key, home);
                    }
                    if ((!(value instanceof EJBObject)) && (!(value instanceof EJBHome)))
                    {
                        value = cloneObject(value, home);
                    }
                    copy.put(key, value);
                }

                return copy;
            }
        }
        // Anything else is deep-copied through a serialization round trip
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The data is written with the project's replacing stream and read back through a
            // HomeObjectInputStream given the home. That pairing has to stay in step for the round
            // trip to work.
            ObjectOutputStream out = new ReplacingObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            byte[] data = bytes.toByteArray();

            return new HomeObjectInputStream(new ByteArrayInputStream(data), home).readObject();
        }
        catch (IOException e)
        {
            // Both serialization failures are reported as an OrionRemoteException that keeps the
            // original exception as its cause.
            throw new OrionRemoteException("Error (de-)serializing object: " + e.getMessage(), e);
        }
        catch (ClassNotFoundException e)
        {
            throw new OrionRemoteException("Error (de-)serializing object, class not found: " + e.getMessage(), e);
        }
    }

    public static Integer getInteger(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        int i = resultSet.getInt(columnIndex);
        if (resultSet.wasNull())
            return null;
        return new Integer(i);
    }

    public static Integer getInteger(ResultSet resultSet, String columnName)
        throws SQLException
    {
        int i = resultSet.getInt(columnName);
        if (resultSet.wasNull())
            return null;
        return new Integer(i);
    }

    /**
     * Local-interface version of cloneObject. It turns the RemoteException into an EJBException
     * and keeps the cause only when it is an Exception.
     */
    public static Object cloneLocalObject(Object object, AbstractEJBHome home)
    {
        try
        {
            return cloneObject(object, home);
        }
        catch (RemoteException e)
        {
            if ((e.getCause() instanceof Exception))
                throw new EJBException(e.getMessage(), (Exception)e.getCause());
            throw new EJBException(e.getMessage());
        }
    }

    public static Double getDouble(ResultSet resultSet, String columnName)
        throws SQLException
    {
        // JDBC returns 0.0 for SQL NULL, so wasNull decides between null and a boxed value.
        double d = resultSet.getDouble(columnName);
        if (resultSet.wasNull())
            return null;
        return new Double(d);
    }

    public static Double getDouble(ResultSet resultSet, int columnIndex)
        throws SQLException
    {
        double d = resultSet.getDouble(columnIndex);
        if (resultSet.wasNull())
            return null;
        return new Double(d);
    }
}
