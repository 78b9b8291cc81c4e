package ants.move.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface World extends EJBObject {

    /** 
     * Gives the name of the world
     * 
     * @return the world name
     */
    public String getName() throws RemoteException;
    
    /** 
     * Sets the name of the world
     * 
     * @param name the world name
     */
    public void setName(String name) throws RemoteException;
    
    /** 
     * Gives the description of the world
     * 
     * @return the world description
     */
    public String getDescription() throws RemoteException;
    
    /** 
     * Sets the description of the world
     * 
     * @param description the world description
     */
    public void setDescription(String description) throws RemoteException;
    
    /** 
     * Gives the type of the world
     * 
     * @return the world type
     */
    public String getType() throws RemoteException;
    
    /** 
     * Sets the world type
     * 
     * @param type the world type
     */
    public void setType(String type) throws RemoteException;
    
    /** 
     * Gives the Id of the world
     * 
     * @return the world id
     */
    public String getId() throws RemoteException;
    
    /** 
     * Returns the value of a normal property
     * if no corresponding property found: throws exception
     *
     * @param key: the key of the property
     * @return the value
     * @throws Exception: property not found
     */
    public String getProperty(String key)
    throws Exception, RemoteException;
    
    /** 
     * Sets the value of a normal property
     *
     * @param key: the key of the property
     * @param value: the value
     */
    public void setProperty(String key, String value) throws RemoteException;

    /** 
     * Returns the value of a indexed property
     * if no corresponding property found: throws exception
     *
     * @param key: the key of the indexed property
     * @param index : the index of the requested value
     * @return the value
     * @throws Exception: property not found
     */
    public String getIndexedProperty(String key,int index)
    throws Exception, RemoteException;
    
    /** 
     * Sets the value of an indexed property
     *
     * @param key: the key of the property
     * @param index : the index of the given value
     * @param value: the value
     */
    public void setIndexedProperty(String key,String value, int index) throws RemoteException;
    
}
