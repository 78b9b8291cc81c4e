/*
 * CORBA servant for an EJB home: requests are dispatched through an RMI-IIOP tie, and the
 * constructor sets up how the home's bean objects are served. The home first receives this servant
 * as its callback. For a stateless session home, the constructor exports the home's single
 * EJBObject and builds one reference and a CorbaServant holder for it. For entity and stateful
 * session homes, it creates a child POA whose servant locator supplies a servant for each request.
 */
package com.dorbevel;

import com.dorbevel.server.corba.EJBHomeServantLocator;
import com.dorbevel.server.corba.EJBObjectServantLocator;
import com.dorbevel.server.corba.EntityEJBObjectServantLocator;
import com.dorbevel.server.corba.StatefulSessionEJBObjectServantLocator;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.RemoteLocalEntityEJBHome;
import com.dorbevel.server.ejb.RemoteLocalSessionEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class EjbHomeServant extends Servant implements InvokeHandler
{
  private Tie tie;
  private String[] interfaces;
  private String[] repositoryIds;
  private String homeName;
  private EJBHomeServantLocator servantLocator;
  private EJBHome home;

  /**
   * These three are set only for stateless session homes and stay null otherwise.
   */
  private Tie singletonTie;
  private org.omg.CORBA.Object singletonReference;

  private CorbaServant singletonHolder;

  private BeanDescriptor descriptor;

  /**
   * Set only for entity and stateful session homes; null for stateless ones.
   */
  private EJBObjectServantLocator objectLocator;

  public org.omg.CORBA.Object getSingletonReference()
  {
    return singletonReference;
  }

  public CorbaServant getSingletonHolder()
  {
    return singletonHolder;
  }

  /**
   * Runs the request through the tie with the response handler wrapped, then unwraps a
   * CorbaOutputStreamWrapper result to its delegate field, so the ORB receives the inner stream.
   */
  public org.omg.CORBA.portable.OutputStream _invoke(String s, InputStream inputStream, ResponseHandler responseHandler)
  {
    org.omg.CORBA.portable.OutputStream o = tie._invoke
    (
      s,
      inputStream,
      new ResponseHandlerWrapper(responseHandler)
    );
    if (o instanceof CorbaOutputStreamWrapper)
    {
      o = ((CorbaOutputStreamWrapper) o).delegate;
    }
    return o;
  }

  /**
   * Answers with the interfaces array given at construction, whatever POA and object id are asked
   * about.
   */
  public String[] _all_interfaces(POA poa, byte[] id)
  {
    return interfaces;
  }

  public String[] getRepositoryIds()
  {
    return repositoryIds;
  }

  public EJBHome getHome()
  {
    return home;
  }

  public BeanDescriptor getDescriptor()
  {
    return descriptor;
  }

  public EJBObjectServantLocator getObjectLocator()
  {
    return objectLocator;
  }

  public EjbHomeServant
  (
    String homeName,
    EJBHomeServantLocator servantLocator,
    EJBHome theBean,
    BeanDescriptor descriptor,
    Tie theTie,
    String[] interfaces,
    String[] repositoryIds
  ) throws
    java.lang.InstantiationException,
    AdapterAlreadyExists,
    InvalidPolicy,
    WrongPolicy,
    AdapterInactive,
    RemoteException
  {
    this.descriptor  = descriptor;
    this.homeName = homeName;
    this.servantLocator = servantLocator;
    this.home = theBean;
    this.tie = theTie;
    this.interfaces = interfaces;
    this.repositoryIds = repositoryIds;

    // A RemoteLocalSessionEJBHome counts as stateless only if its metadata says so; short-circuit
    // evaluation calls getEJBMetaData only for that type, and a non-stateless one drops to the
    // stateful branch below.
    if ((theBean instanceof StatelessSessionEJBHome)
        || ((theBean instanceof RemoteLocalSessionEJBHome &&
             theBean.getEJBMetaData().isStatelessSession()))) {
      EJBObject singleton = null;
      // The home receives this servant before its singleton is fetched.
      if (theBean instanceof StatelessSessionEJBHome) {
        ((StatelessSessionEJBHome) theBean).setBean(this);
        singleton = ((StatelessSessionEJBHome) theBean).getSingletonInstance();
      } else {
        ((RemoteLocalSessionEJBHome) theBean).setEjbCallback(this);
        singleton = ((RemoteLocalSessionEJBHome) theBean).getSingletonObject();
      }
      // Exporting comes first so that Util.getTie can find a tie for the singleton.
      PortableRemoteObject.exportObject(singleton);
      singletonTie = Util.getTie(singleton);

      // Creates a reference without activating anything; the object id is statelessPrefix followed
      // by homeName in the platform default charset, and the type is the first repository id, so
      // repositoryIds must not be empty.
      this.singletonReference = servantLocator.getPoa()
          .create_reference_with_id(
              (EJBHomeServantLocator.statelessPrefix + homeName)
              .getBytes(), this.repositoryIds[0]);
      this.singletonHolder = new CorbaServant
                             (singletonTie, repositoryIds);
    } else {
      // Entity homes get their own child POA; the stateful branch below builds an identical one.
      if ((theBean instanceof EntityEJBHome)
          || (theBean instanceof RemoteLocalEntityEJBHome))
      {
        if (theBean instanceof EntityEJBHome) {
          ((EntityEJBHome) theBean).setBean(this);
        } else {
          ((RemoteLocalEntityEJBHome) theBean).setEjbCallback(this);
        }

        POA poa = servantLocator.getParentPoa();
        // PERSISTENT with USER_ID lets references outlive this POA instance, and
        // USE_SERVANT_MANAGER with NON_RETAIN means the POA keeps no active object map and asks
        // its servant manager for a servant on every request.
        Policy[] objectPolicies = new Policy[5];
        objectPolicies[0] = poa.create_lifespan_policy(LifespanPolicyValue.PERSISTENT);
        objectPolicies[1] = poa.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
        objectPolicies[2] = poa.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER);
        objectPolicies[3] = poa.create_implicit_activation_policy(ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION);
        objectPolicies[4] = poa.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN);

        // The POA name replaces '/' in homeName with '_', so the home "ejb/Account" gives
        // "OrionEJBHome-ejb_Account"; a name already used under the parent throws
        // AdapterAlreadyExists.
        this.objectLocator = new EntityEJBObjectServantLocator(this, poa.create_POA(("OrionEJBHome-" + homeName.replace('/', '_')), null, objectPolicies));
        // create_POA got a null manager, so the new POA has its own manager, which starts in the
        // holding state and must be activated before it processes requests.
        this.objectLocator.getPoa().the_POAManager().activate();
        // Installs the locator, so each request on this POA gets its servant from it.
        this.objectLocator.getPoa().set_servant_manager(objectLocator);
      } else {
        if ((theBean instanceof StatefulSessionEJBHome)
            || (theBean instanceof RemoteLocalSessionEJBHome))
        {
          if (theBean instanceof StatefulSessionEJBHome) {
            ((StatefulSessionEJBHome) theBean).setBean(this);
          } else {
            ((RemoteLocalSessionEJBHome) theBean).setEjbCallback(this);
          }

          POA poa = servantLocator.getParentPoa();
          Policy[] objectPolicies = new Policy[5];
          objectPolicies[0] = poa.create_lifespan_policy(LifespanPolicyValue.PERSISTENT);
          objectPolicies[1] = poa.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
          objectPolicies[2] = poa.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER);
          objectPolicies[3] = poa.create_implicit_activation_policy(ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION);
          objectPolicies[4] = poa.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN);

          this.objectLocator = new StatefulSessionEJBObjectServantLocator(this, poa.create_POA(("OrionEJBHome-" + homeName.replace('/', '_')), null, objectPolicies));
          objectLocator.getPoa().the_POAManager().activate();
          objectLocator.getPoa().set_servant_manager(objectLocator);
        } else {
          // Homes that match none of the branches above stop construction with an AssertionError.
          throw new AssertionError("Unsupported home type: "
            + theBean.getClass());
        }
      }
    }
  }
}
