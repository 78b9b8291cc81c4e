/*
 * Creates missing child POAs on demand when a request names a POA that does not exist under the
 * parent. Each new POA has a persistent lifespan, user-assigned ids and no implicit activation.
 * One servant is registered in it under an id made from the POA's own name, and its manager is
 * then activated. Returning true lets the ORB dispatch the request, and false is returned on any
 * failure.
 */
package com.dorbevel.server.corba;

import com.dorbevel.HelloServant;
import com.dorbevel.server.ApplicationServer;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;

public class NamespaceAdapterActivator
    extends LocalObject
    implements AdapterActivator
{
  public boolean unknown_adapter(org.omg.PortableServer.POA parent, String name)
  {
    System.out.println("unknown_adapter() invoked for POA - " + name);
    try
    {
      // Persistent lifespan with user ids keeps references valid across server restarts, because
      // the object id comes from the name and not from the ORB.
      Policy policys[] = new Policy[3];
      policys[0] = parent.create_lifespan_policy(LifespanPolicyValue.PERSISTENT);
      policys[1] = parent.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
      policys[2] = parent.create_implicit_activation_policy(ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION);
      // Passing a null manager makes the POA create its own, which starts out holding requests;
      // that is why activate() is called below.
      POA poa = parent.create_POA(name, null, policys);

      HelloServant servant = new HelloServant(null);
      // The object id is the POA name encoded with the platform default charset.
      poa.activate_object_with_id(name.getBytes(), servant);

      POAManager manager = poa.the_POAManager();
      manager.activate();
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Returning false makes the ORB report the object as nonexistent to the caller.
      return false;
    }
  }

  private ApplicationServer server;

  public NamespaceAdapterActivator(ApplicationServer server)
  {
    this.server = server;
  }
}
