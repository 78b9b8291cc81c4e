package ants.move.builder;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * This is the remote interface of the MOVEBuilder. It offers methods to create, store and load
 * 3D places and to list worlds and places.
 */

public interface MOVEBuilderRemote extends Remote {
  /**
   * RMI passes Room across the call, so it must be Serializable or Remote; every method can fail
   * with RemoteException.
   */
  public String store3DPlaceInMOO(Room r, String room)
      throws RemoteException, IOException;

  public String create3DPlace(
      String place, String longD, String owner, String description, String object)
      throws RemoteException;

  public Room load3DPlace(
      String place, String longD, String owner, String description, String object)
      throws RemoteException;

  public Vector getWorlds() throws RemoteException;

  public Vector getPlaces(String world) throws RemoteException;
}
