package ants.core;

import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

public class PlaceFactory {

  /**
   * Method to create a new place through its session and world
   * properties. To use when already have session and new world
   */
  public static Place createPlace(Session session, Hashtable worldProps) throws SessionException {
    return(new Place(session, worldProps));
  }

  public static Place createPlace(Session session, String world) throws SessionException {
    try {
      FileInputStream fis = new FileInputStream(world);

      // propiedades del mundo al que nos conectamos
      Properties worldProps = new Properties();
      loadProperties(worldProps, fis);

      return(new Place(session, worldProps));
    } catch(IOException e) {
      throw new SessionException(e);
    }
  }

  /**
   * Method to create the Place without a pre-created session
   * The session will be created from the given WORLD properties
   * Note that the properties has to be pre-read using the appropriate
   * method, otherwise will simply return a NPE
   */
  public static Place createPlace(Hashtable worldProps) throws SessionException {
    try {
      String world = (String) worldProps.get("WORLD");
      String baseDir = (String) worldProps.get("BASE");
      URL url = new URL(baseDir + world + "/" + world + ".properties");
      Properties sessionProps = new Properties();
      loadProperties(sessionProps, url.openStream());

      String bus = (String) sessionProps.get("BUS");
      worldProps.put("BUS", bus);
      
      url = new URL(baseDir + "bus/" + bus + ".properties");

      Properties busProps = new Properties();
      loadProperties(busProps, url.openStream());

      Session session = SessionFactory.createSession(busProps);

      return(new Place(session, worldProps));
    } catch(IOException e) {
      throw new SessionException(e);
    }
  }

  public static Place createPlace(String world) throws SessionException {
    try {
      FileInputStream fis = new FileInputStream(world);

      // propiedades del mundo al que nos conectamos
      Properties worldProps = new Properties();
      loadProperties(worldProps, fis);

      return(createPlace(worldProps));
    } catch(FileNotFoundException e) {
      throw new SessionException(e);
    } catch(IOException e) {
      throw new SessionException(e);
    }
  }


  /**
   * createPlace given a file containing the world in which the user want
   * to be connected and the session to use
   * @param world file name that contains the world and place we want to be connected
   * @param session the session we want to use and we are already connected
   * @return new created Place already connected
   */
  public static Place createPlace(String world, Place session) throws SessionException {
    try {
      FileInputStream fis = new FileInputStream(world);

      // load the properties of the world to connect to
      Properties worldProps = new Properties();
      loadProperties(worldProps, fis);

      return(createPlace(worldProps, session));
    } catch(FileNotFoundException e) {
      throw new SessionException(e);
    } catch(IOException e) {
      throw new SessionException(e);
    }
  }

  public static Place createPlace(Hashtable worldProps, Place session_) throws SessionException {
    try {
      String world = (String) worldProps.get("WORLD");
      String baseDir = (String) worldProps.get("BASE");
      URL url = new URL(baseDir + world + "/" + world + ".properties");

      Properties sessionProps = new Properties();
      loadProperties(sessionProps, url.openStream());

      String bus = (String) sessionProps.get("BUS");
      worldProps.put("BUS", bus);

      if(bus.equals(session_.getBus()))
        return(createPlace(session_.getSession(), worldProps));

      url = new URL(baseDir + "bus/" + bus + ".properties");

      Properties busProps = new Properties();
      loadProperties(busProps, url.openStream());

      Session session = SessionFactory.createSession(busProps);

      return(new Place(session, worldProps));
    } catch(FileNotFoundException e) {
      throw new SessionException(e);
    } catch(IOException e) {
      throw new SessionException(e);
    }
  }


  /**
   * Method that creates a Place given the URL of its world
   * properties.
   */
  public static Place createPlace(URL url) throws SessionException {
    try {
      // propiedades del mundo al que nos conectamos
      Properties worldProps = new Properties();
      loadProperties(worldProps, url.openStream());

      String world = (String)worldProps.get("WORLD");
      String baseDir = (String)worldProps.get("BASE");

      url = new URL(baseDir+world+"/"+world+".properties");

      Properties sessionProps = new Properties();
      loadProperties(sessionProps, url.openStream());
      String bus = (String)sessionProps.get("BUS");

      // propiedades del sesion del bus que vamos a utilizar

      url = new URL(baseDir+"bus/"+bus+".properties");

      Properties busProps = new Properties();
      loadProperties(busProps, url.openStream());

      Session session = SessionFactory.createSession(busProps);

      return(new Place(session, worldProps));
    } catch(IOException e) {
      throw new SessionException(e);
    }
  }

  private static void loadProperties(Properties props, InputStream in) throws IOException {
    try {
      props.load(in);
    } finally {
      in.close();
    }
  }

} // PlaceFactory
