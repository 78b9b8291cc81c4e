/*
 * Registers the security client interceptor while the ORB is initialized. post_init first starts a
 * transient naming server when the container has one configured and none is running yet. It then
 * resolves NameService and PICurrent, builds the interceptor with slot 15 and a CDR encapsulation
 * 1.1 codec, and adds it. If an exception is thrown before that last step, the interceptor is not
 * registered and outgoing requests carry no security context.
 */
package com.dorbevel.server.corba;

import com.dorbevel.CorbaNamingContainer;

public class InteroperabilityClientORBInitializer extends org.omg.CORBA.LocalObject
         implements org.omg.PortableInterceptor.ORBInitializer {

      public void pre_init(org.omg.PortableInterceptor.ORBInitInfo info) {
      }

      public void post_init(org.omg.PortableInterceptor.ORBInitInfo info) {
            // The transient server is skipped when the flag says it already started, when there is
            // no container instance, or when no transient config exists.
            try {
                  // Start the transient COS naming server if one is configured
                  if (!CorbaNamingContainer.transientServerStarted && CorbaNamingContainer.instance != null
                              && CorbaNamingContainer.instance.getOrbConfig().getTransientNameServerConfig() != null) {
                        CorbaNamingContainer.instance.startTransientNameServer(
                              CorbaNamingContainer.instance.getOrbConfig().getTransientNameServerConfig());
                  }
                  // Resolving NameService can fail with COMM_FAILURE when no naming service is
                  // reachable; that case is handled below.
                  org.omg.CosNaming.NamingContext nameService = org.omg.CosNaming.NamingContextHelper.narrow(info.resolve_initial_references("NameService"));
                  org.omg.PortableInterceptor.Current piCurrent =
                              org.omg.PortableInterceptor.CurrentHelper.narrow(info.resolve_initial_references("PICurrent"));

                  InteroperabilityClientInterceptor clientInterceptor = new InteroperabilityClientInterceptor(nameService, piCurrent, 15);

                  clientInterceptor.setCodec(info.codec_factory().create_codec(new org.omg.IOP.Encoding((short) 0, (byte) 1, (byte) 1)));

                  info.add_client_request_interceptor(
                        clientInterceptor);
            } catch (org.omg.CORBA.COMM_FAILURE cf) {
                  // The flag limits the connection warning to one print per process and marks
                  // naming as disabled.
                  if (!CorbaNamingContainer.namingDisabled) {
                        CorbaNamingContainer.namingDisabled = true;
                        System.err.println("Error connecting to COS naming service, make sure you have started 'tnameserv' before launching the server when using the ORB facilities");
                  }
            } catch (InstantiationException ie) {
                  // the transient name server could not be created
                  CorbaNamingContainer.instance.logMessage(ie.getMessage());
            } catch (Throwable t) {
                  // Any other failure is only printed, so ORB initialization continues without the
                  // interceptor.
                  t.printStackTrace();
            }
      }
}
