package com.dorbevel;

import com.dorbevel.server.administration.ApplicationInstallationInstructionSource;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

/**
 * Forwards installation messages to the instruction source that the static accessor returns for
 * the owning deployer.
 */
final class InstallationInstructionForwarder
    implements ApplicationInstallationInstructionSource {
    final ApplicationDeployer2 owner;

    /**
     *@return           always null
     */
    public final Map getInitialInfo(String name, Set names) {
        // Returns null for every name and set of names.
        return null;
    }

    /**
     *Forwards a fatal error to the owner's instruction source
     *
     *@param  msg                     the error message
     *@throws  RemoteException
     */
    public final void fatalError(String msg)
        throws RemoteException {
        // The owner's source is looked up again on each call. A RemoteException from it propagates
        // unchanged.
        ApplicationDeployer2.instructionSourceOf(owner).fatalError(msg);
    }

    /**
     *Forwards a warning to the owner's instruction source
     *
     *@param  msg                     the warning message
     *@throws  RemoteException
     */
    public final void warning(String msg)
        throws RemoteException {
        ApplicationDeployer2.instructionSourceOf(owner).warning(msg);
    }

    /**
     *Constructor for the InstallationInstructionForwarder object
     *
     *@param  _parent  the deployer to forward to
     */
    InstallationInstructionForwarder(ApplicationDeployer2 _parent) {
        super();
        owner = _parent;
    }
}
