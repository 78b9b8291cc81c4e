/*
 * Authenticates each incoming request from the GSSUP token in service context 15 and binds the
 * resulting user to the thread's ThreadState for the call. The path is: decode the SAS body,
 * unwrap the token with the GSSUP OID body, decode the InitialContextToken, decode the target
 * name, look up the application by that name and the user by username, then check the password.
 * Any missing or undecodable context, unknown user or wrong password ends in the anonymous user.
 * The user is cleared again when the reply, exception or other outcome is sent.
 */
package com.dorbevel.server.corba;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.ByteString;

import org.omg.CSI.EstablishContext;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;

public class InteroperabilityServerInterceptor extends org.omg.CORBA.LocalObject
         implements org.omg.PortableInterceptor.ServerRequestInterceptor {

      private org.omg.CosNaming.NamingContext nameService;
      private org.omg.PortableInterceptor.Current piCurrent;
      private int outCallIndicatorSlotId;
      private org.omg.IOP.Codec codec;

      public String name() {
            return "InteroperabilityServerInterceptor";
      }

      public void destroy() {
            // nothing to be done
      }

      public void receive_request_service_contexts(ServerRequestInfo ri) {
            ThreadState state = ThreadState.getCurrentState();

            User threadUser = null;

            try {
                  // A request without context 15 raises BAD_PARAM here, which is caught below and
                  // leads to the anonymous user.
                  ServiceContext serviceCtx = ri.get_request_service_context(0xf);
                  EstablishContext establish =
                              SASContextBodyHelper.extract(codec.decode_value(serviceCtx.context_data, SASContextBodyHelper.type())).establish_msg();
                  // The token must start with the same OID body the client wraps with; a mismatch
                  // surfaces as an IOException.
                  byte[] token = com.dorbevel.DerCodec.unwrapOid(InteroperabilityClientInterceptor.gssupOidBody, establish.client_authentication_token);
                  InitialContextToken gssupToken = InitialContextTokenHelper.extract(codec.decode_value(token, InitialContextTokenHelper.type()));
                  ByteString targetName = com.dorbevel.DerCodec.decodeString(gssupToken.target_name);
                  String username = new String(gssupToken.username);
                  String password = new String(gssupToken.password);
                  ApplicationServer as = ApplicationServer.getInstance();
                  // The decoded target name picks the application whose user manager is asked;
                  // failure to obtain the application becomes an unchecked exception and fails the
                  // request.
                  User user = as.getApplication(targetName.decode("utf-8"), null).getUserManager().getUser(username);
                  // A wrong password discards the user, so a failed login is treated the same as
                  // an unknown user.
                  if (user != null && !user.authenticate(password)) {
                        user = null;
                  }
                  threadUser = user;
            } catch (org.omg.IOP.CodecPackage.FormatMismatch e) {
                  // ignored
            } catch (org.omg.IOP.CodecPackage.TypeMismatch e) {
                  // ignored
            } catch (InstantiationException e) {
                  throw new RuntimeException(e.toString());
            } catch (java.io.IOException oops) {
                  // ignored
            } catch (org.omg.CORBA.BAD_PARAM e) {
                  // no security service context in the request
            }
            // fall back to the anonymous user
            if (threadUser == null) {
                  threadUser = ApplicationServer.getInstance().getUserManager().getAnonymousUser();
            }
            // Set on every request, including anonymous ones, so code later in the call always
            // finds a user on the thread.
            state.user = threadUser;
      }

      public void receive_request(org.omg.PortableInterceptor.ServerRequestInfo ri) {
      }

      public void send_reply(ServerRequestInfo ri) {
            // clear the user set for this request
            ThreadState.getCurrentState().user = null;
      }

      public void send_exception(ServerRequestInfo ri) {
            // clear the user set for this request
            ThreadState.getCurrentState().user = null;
      }

      public void send_other(ServerRequestInfo ri) {
            // clear the user set for this request
            ThreadState.getCurrentState().user = null;
      }

      /**
       * Only the codec is used in the shown code; it decodes both the SAS body and the GSSUP
       * token.
       */
      public InteroperabilityServerInterceptor(org.omg.CosNaming.NamingContext nameService,
                  org.omg.PortableInterceptor.Current piCurrent,
                  int targetSlot,
                  org.omg.IOP.Codec codec) {
            this.nameService = nameService;
            this.piCurrent = piCurrent;
            this.outCallIndicatorSlotId = targetSlot;
            this.codec = codec;
      }
}
