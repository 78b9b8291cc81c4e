/*
 * Declares the remote operations for tracking users by world and place: listing names, looking up
 * an IP, adding and removing users, marking and checking bots, checking a world permission, and
 * adding an item to a user's bag. Every call can fail with RemoteException.
 */
package ants.core.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface UserGateway extends Remote {
    
    public Vector getUsers(String worldName,String placeName) throws RemoteException;
    public String getUserIP(String worldName,String placeName,String userName) throws RemoteException;
    public void addUser(String worldName,String placeName,String userName) throws RemoteException;
    public void removeUser(String worldName,String placeName,String userName) throws RemoteException;
    public boolean hasPermission(String userName, String property, String worldName) throws RemoteException;
    public void addToBag(String userName, String item) throws RemoteException;

    public boolean isBot(String worldName, String placeName, String userName) throws RemoteException;
    public void setBot(String worldName, String placeName, String userName) throws RemoteException;
    
}
