/*
 * Client request interceptor that attaches a GSSUP username and password security context to
 * outgoing requests whose target IOR carries a compound security mechanism list component.
 * send_request reads that component through the codec given by setCodec, takes the first
 * mechanism's target name, and builds an EstablishContext with an absent identity token and no
 * authorization elements. Credentials come from the current thread's user when the naming
 * container exists, and from JNDI system properties otherwise. The result is added as service
 * context 15. The other interception points do nothing, and the OID arrays here are also used by
 * the IOR and server interceptors.
 */
package com.dorbevel.server.corba;

import com.dorbevel.CorbaNamingContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.ThreadState;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CosNaming.NamingContext;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;

public class InteroperabilityClientInterceptor extends org.omg.CORBA.LocalObject
         implements org.omg.PortableInterceptor.ClientRequestInterceptor {

      /**
       * Each Encoded array is its matching Body array with two bytes in front; the IOR interceptor
       * advertises gssupOidEncoded, and the server interceptor unwraps tokens with gssupOidBody.
       */
      public final static byte[] gssOidEncoded = new byte[] {(byte) 0x06, (byte) 0x06, new Integer(0x67).byteValue(), new Integer(0x81).byteValue(), new Integer(0x02).byteValue(), new Integer(0x01).byteValue(), new Integer(0x01).byteValue(), new Integer(0x01).byteValue()};
      public final static byte[] gssupOidEncoded = new byte[] {(byte) 0x06, new Integer(0x06).byteValue(), new Integer(0x02).byteValue(), new Integer(0x17).byteValue(), new Integer(0x82).byteValue(), new Integer(0x01).byteValue(), new Integer(0x01).byteValue(), new Integer(0x01).byteValue()};
      public final static byte[] gssOidBody = new byte[] {new Integer(0x67).byteValue(), new Integer(0x81).byteValue(), new Integer(0x02).byteValue(), new Integer(0x01).byteValue(), new Integer(0x01).byteValue(), new Integer(0x01).byteValue()};
      public final static byte[] gssupOidBody = new byte[] {new Integer(0x02).byteValue(), new Integer(0x17).byteValue(), new Integer(0x82).byteValue(), new Integer(0x01).byteValue(), new Integer(0x01).byteValue(), new Integer(0x01).byteValue()};
      /**
       * Shared zero-length array, so no authorization elements are ever sent.
       */
      public final static AuthorizationElement[] emptyAuthorizationElements = new AuthorizationElement[0];


      private NamingContext nameService;
      private org.omg.PortableInterceptor.Current piCurrent;
      private int outCallIndicatorSlotId;
      private org.omg.IOP.Codec codec;
      /**
       * Created lazily on the first secured request and then reused for building Any values.
       */
      private org.omg.CORBA.ORB orb;

      /**
       * Must be called before any request is sent, because send_request decodes and encodes only
       * with this codec.
       */
      public void setCodec(org.omg.IOP.Codec codec) {
            this.codec = codec;
      }

      public void send_poll(ClientRequestInfo client_Request_Info) {
            // not supported
      }

      public void receive_reply(ClientRequestInfo ri) {
            // nothing to be done
      }

      public void receive_exception(ClientRequestInfo ri) {
            // nothing to be done
      }

      public void receive_other(ClientRequestInfo ri) {
            // nothing to be done
      }

      public String name() {
            return "InteroperabilityClientInterceptor";
      }

      public void destroy() {
            // nothing to be done
      }

      public void send_request(ClientRequestInfo request) {
            TaggedComponent[] componentsBase;

            try {
                  // 33: compound security mechanism list tag
                  componentsBase = request.get_effective_components(33);
            } catch (BAD_PARAM bp) {
                  // no such component, send without security context
                  return;
            }

            // An empty component array means no security context is sent; more than one list is
            // rejected, and that BAD_PARAM fails the outgoing request.
            if (componentsBase != null) {
                  if (componentsBase.length != 1) {
                        if (componentsBase.length == 0) {
                              return;
                        } else {
                              throw new BAD_PARAM("IOR contained more than one COMPOUND_SECMECH_LIST tag");
                        }
                  } else {
                        byte[] data = componentsBase[0].component_data;

                        try {
                              CompoundSecMechList mechList =
                                          CompoundSecMechListHelper.extract(codec.decode_value(data, CompoundSecMechListHelper.type()));

                              // Only the first mechanism of the list is used, whatever others
                              // follow.
                              CompoundSecMech mech = mechList.mechanism_list[0];

                              IdentityToken identityToken = new IdentityToken();
                              identityToken.absent(true);

                              // The token keeps the target name exactly as received from the IOR,
                              // while the wrapping step further down uses its DER-decoded form.
                              byte[] targetName = mech.as_context_mech.target_name;

                              EstablishContext establishCtx =
                                          new EstablishContext();

                              establishCtx.authorization_token =
                                          emptyAuthorizationElements;
                              establishCtx.identity_token = identityToken;

                              String[] credentials;
                              // Inside the server the credentials belong to the user bound to the
                              // calling thread; in a plain client they come from system
                              // properties.
                              if (isRuntimeAvailable()) {
                                    credentials = getUserCredentials();
                              } else {
                                    credentials = getDefaultCredentials();
                              }
                              String username = credentials[0];
                              String password = credentials[1];
                              InitialContextToken gssupToken;
                              try {
                                    // Missing credentials become empty strings earlier, so this
                                    // produces empty byte arrays rather than failing.
                                    gssupToken = new InitialContextToken(username.getBytes("utf-8"), password.getBytes("utf-8"), targetName);
                              } catch (java.io.UnsupportedEncodingException e) {
                                    throw new InternalError("utf-8 encoding not supported in JVM");
                              }
                              if (orb == null) {
                                    orb = org.omg.CORBA.ORB.init();
                              }
                              Any gssupTokenAny = orb.create_any();
                              InitialContextTokenHelper.insert(gssupTokenAny, gssupToken);
                              try {
                                    // A target name that is not valid DER turns into BAD_PARAM,
                                    // which aborts the request.
                                    targetName = com.dorbevel.DerCodec.decodeBytes(targetName);
                              } catch (java.io.IOException ignoreSurely) {
                                    throw new org.omg.CORBA.BAD_PARAM(ignoreSurely.getMessage());
                              }
                              try {
                                    // The CDR-encoded GSSUP token is wrapped with the decoded
                                    // target name to form the client authentication token.
                                    establishCtx.client_authentication_token = com.dorbevel.DerCodec.wrapWithOid(targetName, codec.encode_value(gssupTokenAny));
                              } catch (org.omg.IOP.CodecPackage.InvalidTypeForEncoding e) {
                                    throw new InternalError(e.toString());
                              } catch (java.io.IOException ioe) {
                                    throw new InternalError(ioe.toString());
                              }

                              Any any = orb.create_any();
                              SASContextBody body = new SASContextBody();
                              body.establish_msg(establishCtx);
                              SASContextBodyHelper.insert(any, body);

                              try {
                                    // Context id 15 is added with replace set to false, so, per
                                    // the interceptor rules, a context with the same id already on
                                    // the request raises BAD_INV_ORDER.
                                    request.add_request_service_context(new org.omg.IOP.ServiceContext(15, codec.encode_value(any)), false);
                              } catch (org.omg.IOP.CodecPackage.InvalidTypeForEncoding e) {
                                    throw new InternalError(e.toString());
                              }

                        } catch (org.omg.IOP.CodecPackage.FormatMismatch e) {
                              // A component that does not decode as a mechanism list is reported
                              // as an InternalError, not as a CORBA exception.
                              throw new InternalError(e.toString());
                        } catch (org.omg.IOP.CodecPackage.TypeMismatch tm) {
                              throw new InternalError(tm.toString());
                        }
                  }

            }
      }

      /**
       * Reads the JNDI principal and credentials properties; either one missing becomes an empty
       * string.
       */
      private final String[] getDefaultCredentials() {
            String username = System.getProperty("java.naming.security.principal");
            if (username == null) {
                  username = "";
            }
            String password = System.getProperty("java.naming.security.credentials");
            if (password == null) {
                  password = "";
            }
            return new String[]{username, password};
      }

      /**
       * A thread with no user sends empty credentials rather than skipping the context.
       */
      private final String[] getUserCredentials() {
            User user = ThreadState.getCurrentState().getUser();
            if (user == null) {
                  return new String[]{"", ""};
            }
            return new String[]{user.getName(), user.getPassword()};
      }


      /**
       * True only when a CorbaNamingContainer instance has been set, which send_request uses to
       * decide whether to read credentials from the thread.
       */
      public boolean isRuntimeAvailable() {
            boolean available = false;

            if (CorbaNamingContainer.instance != null) {
                  available = true;
            }
            return available;
      }

      public InteroperabilityClientInterceptor(org.omg.CosNaming.NamingContext nameService,
                  org.omg.PortableInterceptor.Current piCurrent,
                  int targetSlot) {
            this.nameService = nameService;
            this.piCurrent = piCurrent;
            this.outCallIndicatorSlotId = targetSlot;
      }
}
