/*
 * Logs each security check the runtime asks of it as one line on standard output, naming the check
 * and its arguments, and then decides whether the default SecurityManager logic runs. The final
 * flag delegateChecks, set by the constructor, controls that for most checks. checkExec, checkExit
 * and checkLink forward to the superclass regardless of the flag, so those three are still
 * enforced when delegation is off. The remaining checks only log when the flag is false, and
 * checkTopLevelWindow then answers true.
 */
package com.dorbevel;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

/**
* Security manager that prints every check to standard output and,
* when constructed with delegation enabled, passes the check on to
* the default implementation.
*/
public class LoggingSecurityManager extends SecurityManager {
  /**
   * Fixed for the lifetime of the manager; when false, every check except exec, exit and link is
   * logged without being enforced.
   */
  protected final boolean delegateChecks;
  protected final boolean verbose = true;

  // ------------------------------------------------------------------------
  // SECURITY CHECKING METHODS................
  // ------------------------------------------------------------------------

  public void checkAccept(String host, int port) {
    // Each method prints before any delegation, so a check that the superclass then denies still
    // shows up in the output.
    System.out.println("checkAccept(" + host + ", " + port + ")");
    if( delegateChecks ) super.checkAccept( host, port);
  }

  public void checkAccess(Thread g) {
    System.out.println("checkAccess(" + g + ")");
    if( delegateChecks )    super.checkAccess( g );
  }

  public void checkAccess(ThreadGroup g) {
  System.out.println("checkAccess(" + g + ")");
    if( delegateChecks )    super.checkAccess( g );
  }

  public void checkAwtEventQueueAccess() {
   System.out.println("checkAwtEventQueueAccess()");
    if( delegateChecks ) super.checkAwtEventQueueAccess();
  }

  public void checkConnect(String host, int port) {
   System.out.println("checkConnect(" + host + ", " + port + ")");
    if( delegateChecks )    super.checkConnect( host, port);
  }

  public void checkConnect(String host, int port, Object context) {
   System.out.println("checkConnect(" + host + ", " + port + ", " +context+ ")");
    // The context is only logged; the delegated call is the two-argument form, which checks
    // against the calling thread's own access context rather than the context passed in.
    if( delegateChecks )    super.checkConnect( host, port);
  }

  public void checkCreateClassLoader() {
   System.out.println("checkCreateClassLoader()");
    if( delegateChecks )    super.checkCreateClassLoader();
  }

  public void checkDelete(String file) {
   System.out.println("checkDelete(" + file + ")");
    if( delegateChecks )    super.checkDelete( file );
  }

  public void checkExec(String cmd) {
   System.out.println("checkExec(" + cmd + ")");
    // Forwarded without consulting delegateChecks, so running a command is enforced by the default
    // logic even with delegation off.
    super.checkExec( cmd );
  }

  public void checkExit(int status) {
   System.out.println("checkExit(" + status + ")");
    // Same unconditional forwarding as checkExec, so an exit request can still be refused here.
    super.checkExit( status );
  }

  public void checkLink(String lib) {
   System.out.println("checkLink(" + lib + ")");
    // Same unconditional forwarding as checkExec, applied to loading a native library.
    super.checkLink( lib );
  }

  public void checkListen(int port) {
   System.out.println("checkListen(" + port + ")");
    if( delegateChecks )    super.checkListen( port);
  }

  public void checkMemberAccess(Class clazz, int which) {
    System.out.println("checkMemberAccess(" + clazz + ", " + which + ")");
    if( delegateChecks )    super.checkMemberAccess( clazz, which);
  }

  public void checkMulticast(InetAddress maddr) {
    System.out.println("checkMulticast(" + maddr + ")");
    if( delegateChecks )    super.checkMulticast( maddr);
  }

  public void checkMulticast(InetAddress maddr, byte ttl) {
   System.out.println("checkMulticast(" + maddr + ", " + ttl + ")");
    if( delegateChecks )    super.checkMulticast( maddr, ttl);
  }

  public void checkPackageAccess(String pkg) {
   System.out.println("checkPackageAccess(" + pkg + ")");
    if( delegateChecks )    super.checkPackageAccess( pkg );
  }

  public void checkPackageDefinition(String pkg) {
   System.out.println("checkPackageDefinition(" + pkg + ")");
    if( delegateChecks )    super.checkPackageDefinition( pkg );
  }

  public void checkPermission(Permission perm) {
   // Logs the permission's string form plus its class name, actions and name; perm must not be
   // null, since its methods are called before any delegation.
   System.out.println("checkPermission(" + perm + "): " + perm.getClass().getName() + ", " + perm.getActions() + ", " + perm.getName());
    if( delegateChecks )    super.checkPermission( perm);
  }

  public void checkPermission(Permission perm, Object context) {
   // Same logging as the single-argument form with the context added; when delegating, the context
   // is handed to the superclass, which checks against it.
   System.out.println("checkPermission(" + perm + ", " + context + "): " + perm.getClass().getName() + ", " + perm.getActions() + ", " + perm.getName());
    if( delegateChecks )    super.checkPermission( perm, context );
  }

  public void checkPrintJobAccess() {
   System.out.println("checkPrintJobAccess()");
    if( delegateChecks )    super.checkPrintJobAccess();
  }

  public void checkPropertiesAccess() {
   System.out.println("checkPropertiesAccess()");
    if( delegateChecks )    super.checkPropertiesAccess();
  }

  public void checkPropertyAccess(String key) {
   System.out.println("checkPropertyAccess(" + key + ")");
    if( delegateChecks )    super.checkPropertyAccess( key );
  }

  public void checkRead(FileDescriptor fd) {
    System.out.println("checkRead(" + fd + ")");
    if( delegateChecks )    super.checkRead( fd );
  }

  public void checkRead(String file) {
   System.out.println("checkRead(" + file + ")");
    if( delegateChecks )    super.checkRead( file );
  }

  public void checkRead(String file, Object context) {
   System.out.println("checkRead(" + file + ", " + context + ")");
    if( delegateChecks )    super.checkRead( file, context );
  }

  public void checkSecurityAccess(String target) {
   System.out.println("checkSecurityAccess(" + target + ")");
    if( delegateChecks )    super.checkSecurityAccess( target );
  }

  public void checkSetFactory() {
   System.out.println("checkSetFactory()");
    if( delegateChecks )    super.checkSetFactory();
  }

  public void checkSystemClipboardAccess() {
   System.out.println("checkSystemClipboardAccess()");
    if( delegateChecks )    super.checkSystemClipboardAccess();
  }

  public boolean checkTopLevelWindow(Object window) {
   System.out.println("checkTopLevelWindow(" + window + ")");
    // A false result tells the caller that the window should carry a warning banner; without
    // delegation true is returned, so no window is flagged.
    if( delegateChecks )    return super.checkTopLevelWindow( window );
    else                    return true;
  }

  public void checkWrite(FileDescriptor fd) {
   System.out.println("checkWrite(" + fd + ")");
    if( delegateChecks )    super.checkWrite( fd );
  }

  public void checkWrite(String file) {
   System.out.println("checkWrite(" + file + ")");
   if( delegateChecks )    super.checkWrite( file );
  }


  /**
   * Installing this manager is left to the caller; the constructor only records whether checks are
   * passed on.
   */
  public LoggingSecurityManager( boolean delegate) {
   delegateChecks = delegate;
  }
}
