/*
 * Passes installation warnings and fatal errors on to the instruction source of the
 * ApplicationInstaller it was built with, and supplies no initial information.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ApplicationInstallationInstructionSource;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

class InstallationSourceAdapter implements ApplicationInstallationInstructionSource {
  public void warning(String message) throws RemoteException {
    outer.instructionSource.warning(message);
  }

  InstallationSourceAdapter(ApplicationInstaller outer) throws InstantiationException, IOException, Throwable {
    this.outer = outer;
  }

  public void fatalError(String message) throws RemoteException {
    outer.instructionSource.fatalError(message);
  }

  /**
   * Ignores both arguments and always returns null.
   */
  public Map getInitialInfo(String stringClientModuleName, Set webModuleNames) {
    return null;
  }
  final ApplicationInstaller outer;
}
