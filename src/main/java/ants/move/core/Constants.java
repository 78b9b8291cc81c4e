/*
 * Loads move.properties, either from a directory or from a URL codebase, into private static
 * fields that the static getters then return. The public static strings are key names: some are
 * read from the file, and others the applet uses when it fills session properties. Both init
 * overloads do the same work and differ only in how the stream is opened and what path is stored.
 * Callers must run init before any getter; until then most getters return null, the ping time
 * returns "1" and the float getters throw NullPointerException.
 */
package ants.move.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class Constants {

  /**
   * These are key names, not values. init does not read WORLD through USERSERVER from the file;
   * the applet uses them as keys when it builds session properties.
   */
  public static String WORLD = "WORLD";
  public static String PLACE = "PLACE";
  public static String USER = "USER";
  public static String ROLE = "ROLE";
  public static String PLACESERVER = "PLACESERVER";
  public static String THINGSERVER = "THINGSERVER";
  public static String USERSERVER = "USERSERVER";
  /**
   * These keys are read by init; the matching _VALUE fields hold what the file gave, or null when
   * a key is absent.
   */
  public static String WORLDMANAGERID = "ants.core.WorldManagerId";
  public static String TOOLMANAGERID = "ants.core.ToolManagerId";
  public static String JLESESSIONMANAGERID = "ants.core.JLESessionManagerId";
  public static String SECURITYMANAGERID = "ants.core.SecurityManagerId";
  public static String PERMISSIONCHECKERID = "ants.core.PermissionCheckerId";
  public static String PINGTIME = "pingTime";
  public static String SYSLOGMASK = "Syslog.mask";

  public static String NSPORT = "ants.comm.port";
  public static String SERVER = "java.naming.provider.url";
  public static String ANTSCLASS = "ants.comm.class";

  /**
   * Filled by init; the three gateway URLs and MOVEBUILDERMI are built from the server and RMI
   * port rather than read from the file.
   */
  private static String PGATERMI = null;
  private static String TGATERMI = null;
  private static String UGATERMI = null;
  private static String RMIPORT_VALUE = null;
  private static String WORLDMANAGERID_VALUE = null;
  private static String TOOLMANAGERID_VALUE = null;
  private static String JLESESSIONMANAGERID_VALUE = null;
  private static String SECURITYMANAGERID_VALUE = null;
  private static String PERMISSIONCHECKERID_VALUE = null;
  /**
   * Starts as "1", but init overwrites it with the file's value, so a file without pingTime leaves
   * it null.
   */
  private static String PINGTIME_VALUE = "1";
  private static String SYSLOGMASK_VALUE = null;

  public static String PATH = "ants.move.path";
  public static String NOTIFICATIONSERVICE = "ants.move.notificationService";
  public static String RMIPORT = "ants.move.rmiport";

  private static String MOVEBUILDERMI = null;
  private static String SERVER_VALUE = null;
  private static String NSPORT_VALUE = null;
  private static String ANTSCLASS_VALUE = null;
  private static String PATH_VALUE = null;
  private static String NOTIFICATIONSERVICE_VALUE = null;

  /**
   * Held as text and parsed to float on every getter call, so a bad value only surfaces when a
   * getter runs.
   */
  private static String POSITION_RESOLUTION = null;
  private static String ROTATION_RESOLUTION = null;
  private static String INFLUENCE_AREA = null;

  /**
   * Reads basePath plus the platform separator plus move.properties; getPath then returns basePath
   * itself, not the file path.
   */
  public static void init(String basePath)
    throws IllegalMOVEFileFormatException {

    try {
      Properties props = new Properties();
      // try-with-resources closes the stream even when load fails.
      try (FileInputStream fileIn = new FileInputStream(basePath + File.separator + "move.properties")) {
        props.load(fileIn);
      }

      SERVER_VALUE = props.getProperty(SERVER);
      NSPORT_VALUE = props.getProperty(NSPORT);
      NOTIFICATIONSERVICE_VALUE = props.getProperty(NOTIFICATIONSERVICE);
      ANTSCLASS_VALUE = props.getProperty(ANTSCLASS);
      PATH_VALUE = basePath;
      RMIPORT_VALUE = props.getProperty(RMIPORT);

      PGATERMI = "rmi://" + SERVER_VALUE + ":" + RMIPORT_VALUE + "/core/PlaceGateway";
      TGATERMI = "rmi://" + SERVER_VALUE + ":" + RMIPORT_VALUE + "/core/ThingGateway";
      UGATERMI = "rmi://" + SERVER_VALUE + ":" + RMIPORT_VALUE + "/core/UserGateway";
      MOVEBUILDERMI = "rmi://" + SERVER_VALUE + ":" + RMIPORT_VALUE + "/move/MOVEBuilder";

      WORLDMANAGERID_VALUE = props.getProperty(WORLDMANAGERID);
      TOOLMANAGERID_VALUE = props.getProperty(TOOLMANAGERID);
      JLESESSIONMANAGERID_VALUE = props.getProperty(JLESESSIONMANAGERID);
      SECURITYMANAGERID_VALUE = props.getProperty(SECURITYMANAGERID);
      PERMISSIONCHECKERID_VALUE = props.getProperty(PERMISSIONCHECKERID);
      PINGTIME_VALUE = props.getProperty(PINGTIME);
      SYSLOGMASK_VALUE = props.getProperty(SYSLOGMASK);

      // These three keys are literal strings with no public constant, so callers cannot look their
      // names up here.
      POSITION_RESOLUTION = props.getProperty("positionResolution");
      ROTATION_RESOLUTION = props.getProperty("rotationResolution");
      INFLUENCE_AREA = props.getProperty("influenceArea");

    }
    catch (Exception e) {
      // Every failure, including a missing file, an I/O error or a malformed URL, becomes this
      // same exception without the cause attached.
      throw new IllegalMOVEFileFormatException();
    }
  }

  public static void init(URL codeBase)
    throws IllegalMOVEFileFormatException {

    try {
      // Appends move.properties directly to the codebase text, so the codebase must end in a slash
      // for the file to resolve beside it; getPath then returns the codebase string.
      URL url = new URL(codeBase + "move.properties");
      Properties props = new Properties();
      try (InputStream in = url.openStream()) {
        props.load(in);
      }

      SERVER_VALUE = props.getProperty(SERVER);
      NSPORT_VALUE = props.getProperty(NSPORT);
      NOTIFICATIONSERVICE_VALUE = props.getProperty(NOTIFICATIONSERVICE);
      ANTSCLASS_VALUE = props.getProperty(ANTSCLASS);
      PATH_VALUE = codeBase.toString();
      RMIPORT_VALUE = props.getProperty(RMIPORT);

      PGATERMI = "rmi://" + SERVER_VALUE + ":" + RMIPORT_VALUE + "/core/PlaceGateway";
      TGATERMI = "rmi://" + SERVER_VALUE + ":" + RMIPORT_VALUE + "/core/ThingGateway";
      UGATERMI = "rmi://" + SERVER_VALUE + ":" + RMIPORT_VALUE + "/core/UserGateway";
      MOVEBUILDERMI = "rmi://" + SERVER_VALUE + ":" + RMIPORT_VALUE + "/move/MOVEBuilder";

      WORLDMANAGERID_VALUE = props.getProperty(WORLDMANAGERID);
      TOOLMANAGERID_VALUE = props.getProperty(TOOLMANAGERID);
      JLESESSIONMANAGERID_VALUE = props.getProperty(JLESESSIONMANAGERID);
      SECURITYMANAGERID_VALUE = props.getProperty(SECURITYMANAGERID);
      PERMISSIONCHECKERID_VALUE = props.getProperty(PERMISSIONCHECKERID);
      PINGTIME_VALUE = props.getProperty(PINGTIME);
      SYSLOGMASK_VALUE = props.getProperty(SYSLOGMASK);

      POSITION_RESOLUTION = props.getProperty("positionResolution");
      ROTATION_RESOLUTION = props.getProperty("rotationResolution");
      INFLUENCE_AREA = props.getProperty("influenceArea");
    }
    catch (Exception e) {
      throw new IllegalMOVEFileFormatException();
    }
  }

  public static String getServer() {
    return SERVER_VALUE;
  }

  public static String getNSPort() {
    return NSPORT_VALUE;
  }

  public static String getAntsClass() {
    return ANTSCLASS_VALUE;
  }

  public static String getPath() {
    return PATH_VALUE;
  }

  public static String getNS() {
    return NOTIFICATIONSERVICE_VALUE;
  }

  public static String getRMIPort() {
    return RMIPORT_VALUE;
  }

  public static String getPlaceGatewayRMIId() {
    return PGATERMI;
  }

  public static String getThingGatewayRMIId() {
    return TGATERMI;
  }

  public static String getUserGatewayRMIId() {
    return UGATERMI;
  }

  public static String getMoveBuilderRMIId() {
    return MOVEBUILDERMI;
  }

  public static String getWorldManagerId() {
    return WORLDMANAGERID_VALUE;
  }

  public static String getToolManagerId() {
    return TOOLMANAGERID_VALUE;
  }

  public static String getJLESessionManagerId() {
    return JLESESSIONMANAGERID_VALUE;
  }

  public static String getSecurityManagerId() {
    return SECURITYMANAGERID_VALUE;
  }

  public static String getPermissionCheckerId() {
    return PERMISSIONCHECKERID_VALUE;
  }

  public static String getPingTime() {
    return PINGTIME_VALUE;
  }

  public static String getSyslogMask() {
    return SYSLOGMASK_VALUE;
  }

  /**
   * Parses on each call: "0.5" yields 0.5f, a missing key gives NullPointerException and
   * non-numeric text gives NumberFormatException.
   */
  public static float getPositionResolution() {
    return Float.valueOf(POSITION_RESOLUTION).floatValue();
  }

  public static float getRotationResolution() {
    return Float.valueOf(ROTATION_RESOLUTION).floatValue();
  }

  public static float getInfluenceArea() {
    return Float.valueOf(INFLUENCE_AREA).floatValue();
  }
}
