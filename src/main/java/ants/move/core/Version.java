/*
 * Holds fixed build and product details as public static strings and prints them as a block to
 * standard error. connect calls printVersion once while the applet initializes. All members are
 * static, and the fields are not final, so any code can reassign them before they are printed.
 */
package ants.move.core;

public final class Version {

  public static String version = "1.512";
  public static String dStamp = "20020912";
  public static String tStamp = "0139";
  public static String today = "September 12 2002";

  public static String projectName = "move";
  public static String jVersion = "1.3.0";
  public static String jvmVersion = "1.3.0-C";
  public static String osName = "Windows 2000";
  public static String osArch = "x86";
  public static String coreVersion = "1.2";

  public static String rDate = "27-07-2002";
  public static String coreDate = "27-09-2001";

  public Version() {
  }

  public static void printVersion() {
    print("--------- PRODUCT INFORMATION -----------");
    // The Version ID line joins version and rDate with a dot.
    print("Version ID: " + version + "." + rDate);
    print("ANTS/CORE RMI Date: " + coreDate);
    print("--");
    print("Project Name: " + projectName);
    print("Version: " + version);
    print("Release Date: " + rDate);
    print("TimeStamp: " + dStamp + "-" + tStamp);
    print("Build Date: " + today);
    print("Server Java Version: " + jVersion);
    print("Server JVM Version: " + jvmVersion);
    print("Server OS Name: " + osName);
    print("Server Platform: " + osArch);
    print("ANTS/CORE RMI Version: " + coreVersion);
    print("---------------------------------------------------------");
  }

  /**
   * Writes to System.err with the same "[MOVE] - " prefix as the applet's other log lines, so the
   * version block reads as part of that log.
   */
  public static void print(String message) {
    System.err.println("[MOVE] - " + message);
  } // print
}
