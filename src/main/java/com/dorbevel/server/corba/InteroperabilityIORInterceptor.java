/*
 * Adds a tagged component 33 to each IOR the ORB creates, holding a one-entry compound security
 * mechanism list for the client interceptor to read. The entry advertises GSSUP username and
 * password authentication, with a target name built from the container's current name. It also
 * carries an empty transport placeholder and an attribute layer that requires nothing. The
 * component is rebuilt on every establish_components call, using the container's ORB and the codec
 * given to the constructor.
 */
package com.dorbevel.server.corba;

import com.dorbevel.CorbaNamingContainer;

import org.omg.CORBA.Any;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;

public class InteroperabilityIORInterceptor extends org.omg.CORBA.LocalObject
         implements org.omg.PortableInterceptor.IORInterceptor {

      /**
       * Shared transport mechanism: tag 34 with empty data.
       */
      public static final org.omg.IOP.TaggedComponent placeholderComponent = new org.omg.IOP.TaggedComponent(34, new byte[]{});

      private org.omg.IOP.Codec codec;

      public String name() {
            return "InteroperabilityIORInterceptor";
      }

      public void destroy() {
            // nothing to be done
      }

      public org.omg.IOP.TaggedComponent createTaggedComponent(org.omg.PortableInterceptor.IORInfo info, org.omg.IOP.Codec codec) {
            // naming mechanisms are not advertised
            int supported_naming_mechanisms = 0;

            // authentication layer
            AS_ContextSec asSec = new AS_ContextSec();

            // The authentication mechanism is advertised in its encoded form, while the target
            // name below is built from the body form.
            byte[] client_authentication_mech = InteroperabilityClientInterceptor.gssupOidEncoded;

            // OID of the name type of the target name
            byte[] oid = InteroperabilityClientInterceptor.gssupOidBody;

            // The authentication layer marks the same option as both supported and required,
            // unlike the attribute layer below, which requires nothing.
            asSec.target_supports = 64;
            asSec.target_requires = 64;
            asSec.client_authentication_mech = client_authentication_mech;

            byte[] name;
            try {
                  // DER-encodes the container's currentName with the OID body; UTF-8 being
                  // unavailable is treated as a JVM fault.
                  name = com.dorbevel.DerCodec.encodeString(oid, CorbaNamingContainer.instance.currentName);
            } catch (java.io.UnsupportedEncodingException e) {
                  throw new InternalError("JVM does not support UTF-8 encoding, required");
            }
            asSec.target_name = name;

            // attribute layer
            SAS_ContextSec sasSec = new SAS_ContextSec();
            sasSec.target_supports = 1024;
            sasSec.target_requires = 0;
            sasSec.privilege_authorities = new ServiceConfiguration[0];
            // supported_naming_mechanisms is fixed at 0 above, so this always yields an empty
            // list.
            sasSec.supported_naming_mechanisms = supported_naming_mechanisms != 0 ? new byte[][]{client_authentication_mech} : new byte[0][0];

            CompoundSecMech mech = new CompoundSecMech();
            mech.transport_mech = placeholderComponent;
            mech.as_context_mech = asSec;
            mech.target_requires = 0;
            mech.sas_context_mech = sasSec;

            // create encapsulation
            Any any = CorbaNamingContainer.instance.orb.create_any();
            CompoundSecMech[] mechanisms = new CompoundSecMech[1];
            mechanisms[0] = mech;

            // The list is marked stateless, and it has a single mechanism, which is the one
            // send_request reads.
            CompoundSecMechListHelper.insert(any, new CompoundSecMechList(false, mechanisms));


            try {
                  // 33: compound security mechanism list tag
                  return new org.omg.IOP.TaggedComponent(33, codec.encode_value(any));
            } catch (org.omg.IOP.CodecPackage.InvalidTypeForEncoding e) {
                  throw new InternalError("Unable to encode tag: " + e);
            }
      }

      public void establish_components(org.omg.PortableInterceptor.IORInfo info) {
            org.omg.IOP.TaggedComponent tc = createTaggedComponent(info, codec);

            info.add_ior_component(tc);
      }

      public InteroperabilityIORInterceptor(org.omg.IOP.Codec codec) {
            this.codec = codec;
      }
}
