package ants.move.core;

import ants.comm.SessionFactory;
import ants.core.rmi.PlaceGatewayImpl;
import ants.core.rmi.ThingGatewayImpl;
import ants.core.rmi.UserGatewayImpl;
import ants.move.builder.MOVEBuilderRemoteEngine;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

/**
 * Starts the server side of MOVE: the place, thing and user gateways and the builder engine,
 * bound in an RMI registry on ants.move.rmiport under the names Constants gives. The argument is
 * the directory of move.properties, whose keys also give the naming context of the beans and the
 * event session of the user gateway.
 */
public class MOVEServer {
  public static void main(String[] args) throws Exception {
    Constants.init(args[0]);
    Properties props = new Properties();
    FileInputStream in = new FileInputStream(new File(args[0], "move.properties"));
    props.load(in);
    in.close();
    props.put(Constants.PATH, args[0]);
    LocateRegistry.createRegistry(Integer.parseInt(Constants.getRMIPort()));
    Naming.rebind(Constants.getPlaceGatewayRMIId(), new PlaceGatewayImpl(props));
    Naming.rebind(Constants.getThingGatewayRMIId(), new ThingGatewayImpl(props));
    Naming.rebind(Constants.getUserGatewayRMIId(), new UserGatewayImpl(SessionFactory.createSession(props), props));
    Naming.rebind(Constants.getMoveBuilderRMIId(), new MOVEBuilderRemoteEngine(props));
    System.err.println("[MOVE] - Gateways and builder bound on port " + Constants.getRMIPort());
  }
}
