/*
 * Remote interface for a thing entity, exposing its id, name, description, a place id, a tool id,
 * and named and indexed string properties. Every call can fail with RemoteException, and the two
 * property getters also declare a checked Exception.
 */
package ants.move.ejb;

public interface Thing extends javax.ejb.EJBObject
{
    /**
     * The id can only be read through this interface; no setter exists for it.
     */
    public String getId() throws java.rmi.RemoteException;

    public String getName() throws java.rmi.RemoteException;

    public void setName(String name) throws java.rmi.RemoteException;

    public String getDescription() throws java.rmi.RemoteException;

    public void setDescription(String description) throws java.rmi.RemoteException;

    public void setPlaceId(String placeId) throws java.rmi.RemoteException;

    public String getPlaceId() throws java.rmi.RemoteException;

    public void setToolId(String toolId) throws java.rmi.RemoteException;

    public String getToolId() throws java.rmi.RemoteException;

    public String getProperty(String property) throws Exception, java.rmi.RemoteException;

    public void setProperty(String property, String value) throws java.rmi.RemoteException;

    public String getIndexedProperty(String property, int index) throws Exception, java.rmi.RemoteException;

    public void setIndexedProperty(String property, String value, int index) throws java.rmi.RemoteException;

}
