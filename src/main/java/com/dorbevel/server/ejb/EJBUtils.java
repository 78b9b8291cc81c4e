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
     * JDBC getters return 0 or false for SQL NULL, so wasNull is what tells a real zero apart from
     * NULL; this and the getters below map NULL to null.
     */
    public static Integer getInteger(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        int i = paramResultSet.getInt(paramInt);
        if (paramResultSet.wasNull())
            return null;
        return new Integer(i);
    }

    public static Float getFloat(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        float f = paramResultSet.getFloat(paramInt);
        if (paramResultSet.wasNull())
            return null;
        return new Float(f);
    }

    public static Long getLong(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        long l = paramResultSet.getLong(paramInt);
        if (paramResultSet.wasNull())
            return null;
        return new Long(l);
    }

    public static Double getDouble(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        double d = paramResultSet.getDouble(paramInt);
        if (paramResultSet.wasNull())
            return null;
        return new Double(d);
    }

    public static Byte getByte(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        byte b = paramResultSet.getByte(paramInt);
        if (paramResultSet.wasNull())
            return null;
        return new Byte(b);
    }

    /**
     * An empty string is also mapped to null, and only the first character of a longer value is
     * kept.
     */
    public static Character getCharacter(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        String str = paramResultSet.getString(paramInt);
        if ((paramResultSet.wasNull()) || (str == null) || (str.length() < 1))
            return null;
        return new Character(str.charAt(0));
    }

    public static Short getShort(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        short s = paramResultSet.getShort(paramInt);
        if (paramResultSet.wasNull())
            return null;
        return new Short(s);
    }

    public static Boolean getBoolean(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        boolean bool = paramResultSet.getBoolean(paramInt);
        if (paramResultSet.wasNull())
            return null;
        return bool ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Integer getInteger(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        int i = paramResultSet.getInt(paramString);
        if (paramResultSet.wasNull())
            return null;
        return new Integer(i);
    }

    public static Float getFloat(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        float f = paramResultSet.getFloat(paramString);
        if (paramResultSet.wasNull())
            return null;
        return new Float(f);
    }

    public static Long getLong(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        long l = paramResultSet.getLong(paramString);
        if (paramResultSet.wasNull())
            return null;
        return new Long(l);
    }

    public static Double getDouble(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        double d = paramResultSet.getDouble(paramString);
        if (paramResultSet.wasNull())
            return null;
        return new Double(d);
    }

    public static Byte getByte(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        byte b = paramResultSet.getByte(paramString);
        if (paramResultSet.wasNull())
            return null;
        return new Byte(b);
    }

    public static Character getCharacter(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        String str = paramResultSet.getString(paramString);
        if ((paramResultSet.wasNull()) || (str == null) || (str.length() < 1))
            return null;
        return new Character(str.charAt(0));
    }

    public static Short getShort(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        short s = paramResultSet.getShort(paramString);
        if (paramResultSet.wasNull())
            return null;
        return new Short(s);
    }

    public static Boolean getBoolean(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        boolean bool = paramResultSet.getBoolean(paramString);
        if (paramResultSet.wasNull())
            return null;
        return bool ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Primitive form: NULL or an empty string gives '\0', because a char has no null. getString
     * already returns null for SQL NULL, so wasNull is not needed.
     */
    public static char getChar(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        String str = paramResultSet.getString(paramString);
        if ((str == null) || (str.length() < 1))
            return '\000';
        return str.charAt(0);
    }

    public static char getChar(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        String str = paramResultSet.getString(paramInt);
        if ((str == null) || (str.length() < 1))
            return '\000';
        return str.charAt(0);
    }

    /**
     * A char is written as a one-character string.
     */
    public static void setChar(PreparedStatement paramPreparedStatement, int paramInt, char paramChar)
            throws SQLException
    {
        char[] arrayOfChar = new char[1];
        arrayOfChar[0] = paramChar;
        paramPreparedStatement.setString(paramInt, new String(arrayOfChar));
    }

    /**
     * Returns the full stack trace as text instead of just the message.
     */
    public static String toString(Throwable paramThrowable)
    {
        CharArrayWriter localCharArrayWriter = new CharArrayWriter();
        PrintWriter localPrintWriter = new PrintWriter(localCharArrayWriter, true);
        paramThrowable.printStackTrace(localPrintWriter);
        localPrintWriter.flush();
        return new String(localCharArrayWriter.toCharArray());
    }

    /**
     * With paramBoolean true the failure means a rolled-back transaction. Nested EJBException
     * causes are unwrapped and the result is always a TransactionRolledbackLocalException. A cause
     * that is an Error is not attached.
     */
    public static EJBException getLocalUserException(Throwable paramThrowable, boolean paramBoolean)
    {
        Object localObject;
        if (paramBoolean)
        {
            for (localObject = paramThrowable; ((localObject instanceof EJBException)) && (((EJBException)localObject).getCausedByException() != null); localObject = ((EJBException) localObject).getCausedByException());
            if ((localObject instanceof TransactionRolledbackLocalException))
                return (TransactionRolledbackLocalException) localObject;
            try
            {
                // If toString itself throws, the class name serves as the message instead.
                return new TransactionRolledbackLocalException(localObject.toString(), (localObject instanceof Exception) ? (Exception) localObject : null);
            }
            catch (Throwable localThrowable)
            {
                return new TransactionRolledbackLocalException(localObject.getClass().getName(), (localObject instanceof Exception) ? (Exception) localObject : null);
            }
        }
        // Without rollback, an EJBException is returned as it is and is not unwrapped.
        if ((paramThrowable instanceof EJBException))
            return (EJBException) paramThrowable;
        return new EJBException(paramThrowable.toString(), (paramThrowable instanceof Exception) ? (Exception) paramThrowable : null);
    }

    /**
     * Remote counterpart. Nested EJBException causes are always unwrapped first. With paramBoolean
     * true the result is a TransactionRolledbackException, which keeps only the message, not the
     * cause.
     */
    public static RemoteException getUserException(Throwable paramThrowable, boolean paramBoolean)
    {
        Throwable localObject;
        for (localObject = paramThrowable; ((localObject instanceof EJBException)) && (((EJBException)localObject).getCausedByException() != null); localObject = ((EJBException) localObject).getCausedByException());
        if (paramBoolean)
        {
            if ((localObject instanceof TransactionRolledbackException))
                return (TransactionRolledbackException) localObject;
            if ((localObject instanceof TransactionRolledbackLocalException))
                return new TransactionRolledbackException(((Exception) localObject).getMessage());
            try
            {
                return new TransactionRolledbackException(localObject.toString());
            }
            catch (Throwable localThrowable)
            {
                return new TransactionRolledbackException(localObject.getClass().getName());
            }
        }
        // A RemoteException found at the bottom of the chain is passed through unchanged.
        if ((localObject instanceof RemoteException))
            return (RemoteException) localObject;
        try
        {
            return new OrionRemoteException(localObject.toString(), localObject);
        }
        catch (Throwable localThrowable1)
        {
            return new OrionRemoteException(localObject.getClass().getName(), localObject);
        }
    }

    public static byte[] getContent(InputStream paramInputStream)
            throws IOException
    {
        if (paramInputStream == null)
            return null;
        return IOUtils.getContent(paramInputStream);
    }

    public static char[] getContent(Reader paramReader)
            throws IOException
    {
        if (paramReader == null)
            return null;
        return IOUtils.readChars(paramReader);
    }

    public static URL getURL(ResultSet paramResultSet, int paramInt)
            throws SQLException
    {
        URL localURL = paramResultSet.getURL(paramInt);
        if (paramResultSet.wasNull())
            return null;
        return localURL;
    }

    public static URL getURL(ResultSet paramResultSet, String paramString)
            throws SQLException
    {
        URL localURL = paramResultSet.getURL(paramString);
        if (paramResultSet.wasNull())
            return null;
        return localURL;
    }

    /**
     * Copies a value passed between beans. Null, BindingContext, Number and String values are
     * returned as they are. Container-managed OR collections become plain HashMap, HashSet or
     * ArrayList copies that share their elements.
     */
    public static final Object cloneObject(Object paramObject, AbstractEJBHome paramAbstractEJBHome)
            throws RemoteException
    {
        if (paramObject == null)
            return null;
        if ((paramObject instanceof BindingContext))
            return paramObject;
        if (((paramObject instanceof Number)) || ((paramObject instanceof String)))
            return paramObject;
        if ((paramObject instanceof ContainerManagedObject))
        {
            if ((paramObject instanceof ORMap))
                return new HashMap((Map) paramObject);
            if ((paramObject instanceof ORSet))
                return new HashSet((Set) paramObject);
            if (((paramObject instanceof ORCollection)) || ((paramObject instanceof ORList)))
                return new ArrayList((Collection) paramObject);
        }
        // Only exact ArrayList/HashSet/HashMap instances are copied element by element
        if ((paramObject instanceof ArrayList))
        {
            Class localClass = paramObject.getClass();
            Class localClass1 = arrayListClass;
            if (localClass1 == null)
            {
                // The array descriptor with false yields its component type, java.util.ArrayList.
                // The result is cached in a static field after the first lookup.
                localClass1 = loadClass("[Ljava.util.ArrayList;", false);
                arrayListClass = localClass1;
            }
            // Subclasses fail this exact-class test and fall through to serialization, which keeps
            // their own type.
            if (localClass == localClass1)
            {
                ArrayList localArrayList1 = (ArrayList) paramObject;
                ArrayList localArrayList2 = new ArrayList();
                int j = localArrayList1.size();
                for (int k = 0; k < j; k++)
                {
                    Object localObject = localArrayList1.get(k);
                    // EJBObject and EJBHome elements are shared references, not copies.
                    if (((localObject instanceof EJBObject)) || ((localObject instanceof EJBHome)))
                        localArrayList2.add(localObject);
                    else
                        localArrayList2.add(cloneObject(localObject, paramAbstractEJBHome));
                }
                return localArrayList2;
            }
        }
        if ((paramObject instanceof HashSet))
        {
            Class localClass = paramObject.getClass();
            Class localClass2 = hashSetClass;
            if (localClass2 == null)
            {
                localClass2 = loadClass("[Ljava.util.HashSet;", false);
                hashSetClass = localClass2;
            }
            if (localClass == localClass2)
            {
                HashSet localHashSet1 = (HashSet) paramObject;
                HashSet localHashSet2 = new HashSet();
                Iterator localIterator = localHashSet1.iterator();
                while (localIterator.hasNext())
                {
                    Object localObject1 = localIterator.next();
                    if (((localObject1 instanceof EJBObject)) || ((localObject1 instanceof EJBHome)))
                        localHashSet2.add(localObject1);
                    else
                        localHashSet2.add(cloneObject(localObject1, paramAbstractEJBHome));
                }
                return localHashSet2;
            }
        }
        if ((paramObject instanceof HashMap))
        {
            Class localClass = paramObject.getClass();
            Class localClass3 = hashMapClass;
            if (localClass3 == null)
            {
                localClass3 = loadClass("[Ljava.util.HashMap;", false);
                hashMapClass = localClass3;
            }
            if (localClass == localClass3)
            {
                HashMap localHashMap1 = (HashMap) paramObject;
                HashMap localHashMap2 = new HashMap();
                Iterator localIterator1 = localHashMap1.entrySet().iterator();
                while (localIterator1.hasNext())
                {
                    Map.Entry localEntry = (Map.Entry)localIterator1.next();
                    Object localObject2 = localEntry.getKey();
                    Object localObject3 = localEntry.getValue();
                    if ((!(localObject2 instanceof EJBObject)) && (!(localObject2 instanceof EJBHome)))
                        localObject2 = cloneObject(localObject2, paramAbstractEJBHome);
                    if ((!(localObject3 instanceof EJBObject)) && (!(localObject3 instanceof EJBHome)))
                        localObject3 = cloneObject(localObject3, paramAbstractEJBHome);
                    localHashMap2.put(localObject2, localObject3);
                }
                return localHashMap2;
            }
        }
        // A Replaceable is not copied; its replacement is returned.
        if ((paramObject instanceof Replaceable))
            return ((Replaceable) paramObject).getReplacement();
        // Any other object is deep-copied by writing it to bytes and reading it back. It must be
        // serializable, or the IOException is rethrown as OrionRemoteException.
        try
        {
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            ReplacingObjectOutputStream localReplacingObjectOutputStream = new ReplacingObjectOutputStream(localByteArrayOutputStream);
            localReplacingObjectOutputStream.writeObject(paramObject);
            localReplacingObjectOutputStream.close();
            byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
            EjbObjectInputStream localEjbObjectInputStream = new EjbObjectInputStream(new ByteArrayInputStream(arrayOfByte), paramAbstractEJBHome);
            return localEjbObjectInputStream.readObject();
        }
        catch (IOException localIOException)
        {
            throw new OrionRemoteException("Error (de-)serializing object: " + localIOException.getMessage(), localIOException);
        }
        catch (ClassNotFoundException localClassNotFoundException)
        {
            throw new OrionRemoteException("Error (de-)serializing object, class not found: " + localClassNotFoundException.getMessage(), localClassNotFoundException);
        }
    }

    /**
     * Local-call variant: a RemoteException becomes an EJBException, which keeps the cause only
     * when that cause is an Exception.
     */
    public static Object cloneLocalObject(Object paramObject, AbstractEJBHome paramAbstractEJBHome)
    {
        try
        {
            return cloneObject(paramObject, paramAbstractEJBHome);
        }
        catch (RemoteException localRemoteException)
        {
            if ((localRemoteException.getCause() instanceof Exception))
                throw new EJBException(localRemoteException.getMessage(), (Exception) localRemoteException.getCause());
            throw new EJBException(localRemoteException.getMessage());
        }
    }

    /**
     * Adds paramAbstractEJBObject2 to a relationship collection of the first bean inside a local
     * call on that bean. The bean is joined to the current transaction first. The finally block
     * ends the call even when the collection is null.
     */
    public static void notifyManyToManyAdd(AbstractEJBObject paramAbstractEJBObject1, Object paramObject, AbstractEJBObject paramAbstractEJBObject2)
    {
        ThreadState localThreadState = ThreadState.getCurrentState();
        boolean bool = paramAbstractEJBObject1.startCallLocal(localThreadState, 90000L, true);
        if (localThreadState.transaction != null)
        {
            localThreadState.transaction.registerBeanUnchecked(paramAbstractEJBObject1);
            paramAbstractEJBObject1.transaction = localThreadState.transaction;
        }
        try
        {
            if (paramObject == null)
                return;
            if ((paramObject instanceof ORCollection))
                ((ORCollection) paramObject).add(paramAbstractEJBObject2, false);
            else if ((paramObject instanceof ORSet))
                ((ORSet) paramObject).add(paramAbstractEJBObject2, false);
            else if ((paramObject instanceof Collection))
                ((Collection) paramObject).add(paramAbstractEJBObject2);
        }
        finally
        {
            paramAbstractEJBObject1.endCallLocal(bool);
        }
    }

    /**
     * Mirror of notifyManyToManyAdd for removing paramAbstractEJBObject2.
     */
    public static void notifyManyToManyRemove(AbstractEJBObject paramAbstractEJBObject1, Object paramObject, AbstractEJBObject paramAbstractEJBObject2)
    {
        ThreadState localThreadState = ThreadState.getCurrentState();
        boolean bool = paramAbstractEJBObject1.startCallLocal(localThreadState, 90000L, true);
        try
        {
            if (localThreadState.transaction != null)
            {
                localThreadState.transaction.registerBeanUnchecked(paramAbstractEJBObject1);
                paramAbstractEJBObject1.transaction = localThreadState.transaction;
            }
            if (paramObject == null)
                return;
            if ((paramObject instanceof ORCollection))
                ((ORCollection) paramObject).remove(paramAbstractEJBObject2, false);
            else if ((paramObject instanceof ORSet))
                ((ORSet) paramObject).remove(paramAbstractEJBObject2, false);
            else if ((paramObject instanceof Collection))
                ((Collection) paramObject).remove(paramAbstractEJBObject2);
        }
        finally
        {
            paramAbstractEJBObject1.endCallLocal(bool);
        }
    }

    /**
     * With paramBoolean true, every bean in the collection is removed before the collection is
     * cleared. A RemoteException becomes a RemoveException carrying only its message. A null
     * collection is ignored.
     */
    public static void deleteOR(Collection paramCollection, boolean paramBoolean)
            throws RemoveException
    {
        if (paramCollection == null)
            return;
        if (paramBoolean)
        {
            Iterator localIterator = paramCollection.iterator();
            while (localIterator.hasNext())
            {
                Object localObject = localIterator.next();
                if ((localObject instanceof AbstractEJBObject))
                    try
                    {
                        ((EntityEJBObject) localObject).__removeIfAlive();
                    }
                    catch (RemoteException localRemoteException)
                    {
                        throw new RemoveException("Remote error: " + localRemoteException.getMessage());
                    }
            }
        }
        paramCollection.clear();
    }

    /**
     * Null gives null. An Exception is returned unchanged, and any other Throwable is wrapped in a
     * RemoteException.
     */
    public static Exception makeException(Throwable paramThrowable)
    {
        if ((paramThrowable instanceof Exception))
            return (Exception) paramThrowable;
        if (paramThrowable == null)
            return null;
        return new RemoteException(paramThrowable.getMessage(), paramThrowable);
    }

    public static void throwTransactionRequiredLocalException()
    {
        throw new TransactionRequiredLocalException();
    }

    /**
     * Null and objects that are not EntityEJBObject are ignored.
     */
    public static void confirmAlive(Object paramObject)
    {
        if (paramObject == null)
            return;
        if (!(paramObject instanceof EntityEJBObject))
            return;
        ((EntityEJBObject) paramObject).__confirmAlive();
    }

    public static void throwNullORCollectionSet()
    {
        throw new IllegalArgumentException("Illegal attempt to set a collection OR field to null, see the EJB 2.0 specification chapter ...");
    }

    /**
     * Collection.remove drops one occurrence per call and returns true while one was found, so the
     * loop removes every occurrence.
     */
    public static void removeAll(Collection paramCollection, Object paramObject)
    {
        while (paramCollection.remove(paramObject));
    }

    public static void throwGetPrimaryKeyInEJBCreateException()
    {
        throw new IllegalStateException(
                "Can not call getPrimaryKey() inside ejbCreate(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4");
    }

    /**
     * Plain indexOf, which gives -1 when paramString2 does not occur.
     */
    public static int locate(String paramString1, String paramString2)
    {
        return paramString1.indexOf(paramString2);
    }

    public static int locate(String paramString1, String paramString2, int paramInt)
    {
        return paramString1.indexOf(paramString2, paramInt);
    }

    // Loads a class by name; with paramBoolean false an array descriptor yields its component type
    static Class loadClass(String paramString, boolean paramBoolean)
    {
        try
        {
            Class localClass = Class.forName(paramString);
            if (!paramBoolean)
                localClass = localClass.getComponentType();
            return localClass;
        }
        catch (ClassNotFoundException localClassNotFoundException)
        {
            String str = localClassNotFoundException.getMessage();
            // Rethrown as an Error so that callers such as cloneObject need not declare
            // ClassNotFoundException.
            throw new NoClassDefFoundError(str);
        }
    }

    /**
     * Class cache that cloneObject fills on first use.
     */
    static Class arrayListClass;
    static Class hashSetClass;
    static Class hashMapClass;
}
