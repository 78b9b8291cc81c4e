/*
 * Privileged action that asks the owner binding's container to restore stateful beans for one
 * descriptor, passing the owner's home; run always returns null.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.security.PrivilegedAction;

final class DescriptorRegistration implements PrivilegedAction {
  public final Object run() {
    DeferredHomeBinding.getContainer(this.owner).
      restoreStatefulBeans(this.descriptor, DeferredHomeBinding.getHome(this.owner));

    return null;
  }

  final DeferredHomeBinding owner;
  final ExposableBeanDescriptor descriptor;

  DescriptorRegistration(DeferredHomeBinding owner, ExposableBeanDescriptor descriptor) {
    this.owner = owner;
    this.descriptor = descriptor;
  }
}
