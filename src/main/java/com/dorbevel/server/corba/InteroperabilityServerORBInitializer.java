/*
 * Starts an optional transient name server, then sets up server-side interoperability interceptors
 * once the ORB has finished initializing. post_init looks up the NameService, PICurrent and
 * CodecFactory references, allocates a PICurrent slot and builds one CDR codec. It passes all of
 * these to a server request interceptor, and the same codec to an IOR interceptor. A missing name
 * or a duplicate registration is only logged, while an unknown encoding aborts with InternalError.
 * A communication failure switches naming off for the whole process and prints a single warning.
 */
package com.dorbevel.server.corba;

import com.dorbevel.CorbaNamingContainer;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.LocalObject;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

public class InteroperabilityServerORBInitializer
    extends LocalObject
    implements ORBInitializer
{
  public void pre_init(ORBInitInfo info)
  {
  }

  public void post_init(ORBInitInfo info)
  {
    try
    {
      // The static flag means the server is started at most once per process, and only when the
      // ORB config declares one; it has to run before the NameService lookup below so that lookup
      // has something to reach.
      if (!CorbaNamingContainer.transientServerStarted &&
          CorbaNamingContainer.instance.getOrbConfig().getTransientNameServerConfig() != null)
      {
        CorbaNamingContainer.instance.startTransientNameServer(CorbaNamingContainer.instance.getOrbConfig().getTransientNameServerConfig());
      }

      try
      {
        NamingContext naming = NamingContextHelper.narrow(info.resolve_initial_references("NameService"));
        Current current = CurrentHelper.narrow(info.resolve_initial_references("PICurrent"));
        // The interceptor gets this slot so it can keep per-request data in PICurrent; slots can
        // only be allocated during ORB initialization.
        int    slot = info.allocate_slot_id();
        CodecFactory factory = CodecFactoryHelper.narrow(info.resolve_initial_references("CodecFactory"));

        // CDR encapsulation with major version 1 and minor version 2, that is, GIOP 1.2 encoding.
        Encoding encoding = new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2);
        // Kept in the static field, and the same instance is handed to both interceptors.
        codec = factory.create_codec(encoding);

        info.add_server_request_interceptor(new InteroperabilityServerInterceptor(naming, current, slot, codec));
        info.add_ior_interceptor(new InteroperabilityIORInterceptor(codec));
      }
      catch (InvalidName e)
      {
        CorbaNamingContainer.instance.logMessage("Invalid name: " + e.getMessage());
      }
      catch (UnknownEncoding e)
      {
        // Unlike the name errors, a missing CDR encapsulation codec is treated as fatal.
        throw new InternalError("Unknown encoding: " + e);
      }
      catch (DuplicateName e)
      {
        CorbaNamingContainer.instance.logMessage("Duplicate name: " + e.getMessage());
      }
    }
    catch (org.omg.CORBA.COMM_FAILURE e)
    {
      // The flag makes the warning print only once and marks naming as unavailable; the exception
      // is swallowed, so ORB initialization still completes.
      if (!CorbaNamingContainer.namingDisabled)
      {
        CorbaNamingContainer.namingDisabled = true;

        System.err.println("Error connecting to COS naming service, make sure you have started 'tnameserv' before launching the server when using the ORB facilities");
      }
    }
    catch (InstantiationException e)
    {
      CorbaNamingContainer.instance.logMessage(e.getMessage());
    }
  }

  /**
   * Stays null unless post_init reaches create_codec.
   */
  static Codec codec;
}
