/*
 * Remote interface that clients use to reach a place entity: a read-only id, name, type,
 * description, world id, and free-form named and indexed string properties. Every call can fail
 * with RemoteException. The property getters also declare Exception, because PlaceBean throws one
 * when no value is stored.
 */
package ants.move.ejb;

public interface Place extends javax.ejb.EJBObject
{
    public String getId() throws java.rmi.RemoteException;


    public String getName() throws java.rmi.RemoteException;

    public void setName(String name) throws java.rmi.RemoteException;

    public String getType() throws java.rmi.RemoteException;

    public void setType(String type) throws java.rmi.RemoteException;

    public String getDescription() throws java.rmi.RemoteException;

    public void setDescription(String description) throws java.rmi.RemoteException;

    public void setWorldId(String worldId) throws java.rmi.RemoteException;

    public String getWorldId() throws java.rmi.RemoteException;

    public String getProperty(String property) throws Exception, java.rmi.RemoteException;

    public void setProperty(String property, String value) throws java.rmi.RemoteException;

    /**
     * The index tells apart values stored under the same property name; each name and index pair
     * reads its own value.
     */
    public String getIndexedProperty(String property, int index) throws Exception, java.rmi.RemoteException;

    public void setIndexedProperty(String property, String value, int index) throws java.rmi.RemoteException;

}
