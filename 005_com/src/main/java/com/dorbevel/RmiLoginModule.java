package com.dorbevel;

import com.dorbevel.server.auth.OrionPrincipal;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 *  This LoginModule authenticates users by opening an RMI context with
 *  the entered username, password and URL.
 *
 *  If the user successfully logs in, the OrionPrincipal is added
 */
public class RmiLoginModule implements LoginModule
{
  // initial state
  private Subject subject;
  private CallbackHandler callbackHandler;
  private Map options;

  private Map sharedState;


  private boolean debug = false;

  // the authentication status
  private boolean authenticated = false;
  private boolean committed       = false;

  // the user's input
  private String username;
  private char[] password;

  private OrionPrincipal principal;
  private RMIContext rmiContext;

  private boolean tryAgain = true;

  public RmiLoginModule()
  {
    // doesn't have to do anything
  }

  /**
   * Initialize this LoginModule.
   *
   * <p>
   *
   * @param subject the Subject to be authenticated. <p>
   *
   * @param callbackHandler a CallbackHandler for communicating
   *                  with the end user (prompting for usernames and
   *                  passwords, for example). <p>
   *
   * @param sharedState shared LoginModule state. <p>
   *
   * @param options options specified in the login
   *                  Configuration for this particular
   *                  LoginModule.
   */
  public void initialize(Subject subject, CallbackHandler callbackHandler,
                         Map sharedState, Map options)
  {
    this.subject         = subject;
    this.callbackHandler = callbackHandler;
    this.options         = options;

    this.sharedState = sharedState;

    debug = "true".equalsIgnoreCase((String) options.get("debug"));
  }

  /**
   * Authenticate the user by prompting for a username and password.
   *
   * <p>
   *
   * @return true in all cases since this LoginModule
   *          should not be ignored.
   *
   * @exception FailedLoginException if the authentication fails. <p>
   *
   * @exception LoginException if this LoginModule
   *          is unable to perform the authentication.
   */
  public boolean login() throws LoginException {

      // prompt for a username and password
      if (callbackHandler == null) {
        throw new LoginException("Error: no CallbackHandler available " +
                                 "to garner authentication information " +
                                 "from the user");
      }

      Map state = this.sharedState;

      Callback[] callbacks = new Callback[3];

      String currentUser = (String) state.get("java.naming.security.principal");

      String urlString = (String) state.get("java.naming.provider.url");

      if (urlString == null)
      {
        urlString = "ormi://";
      }

      if (currentUser == null)
      {
        callbacks[0] = new NameCallback("Username");
      }
      else
      {
        callbacks[0] = new NameCallback("Username", currentUser);
      }
      callbacks[1] = new PasswordCallback("Password", false);
      callbacks[2] = new TextInputCallback("URL", urlString);


      while (true)
      {
        try
        {
          callbackHandler.handle(callbacks);
          username = ((NameCallback)callbacks[0]).getName();
          char[] tmpPassword = ((PasswordCallback)callbacks[1]).getPassword();
          if (tmpPassword == null) {
            // treat a NULL password as an empty password
            tmpPassword = new char[0];
          }
          password = new char[tmpPassword.length];
          System.arraycopy(tmpPassword, 0,
                           password, 0, tmpPassword.length);
          ((PasswordCallback)callbacks[1]).clearPassword();

          String url = ((TextInputCallback)callbacks[2]).getText();

          if (username != null)
          {
            state.put("java.naming.security.principal", username);
          }
          if (password != null)
          {
            state.put("java.naming.security.credentials", new String(password));
          }

          if (url != null)
          {
            state.put("java.naming.provider.url", url);
          }

        } catch (IOException ioe) {
          throw new LoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
          throw new LoginException("Error: " + uce.getCallback().toString() +
                                   " not available to garner authentication information " +
                                   "from the user");
        }

        // print debugging information
        if (debug) {
          System.out.println("\t\t[OrionLoginModule] " +
                             "user entered username: " +
                             username);
          System.out.print("\t\t[SampleLoginModule] " +
                           "user entered password: ");
          for (int i = 0; i < password.length; i++)
            System.out.print('*');
          System.out.println();
        }

        // verify the username/password
        LoginException le = null;
        try
        {
          Hashtable env = new Hashtable(state);
          rmiContext = (RMIContext) new RMIInitialContextFactory().getInitialContext(env);
          if (debug)
            System.out.println("\t\t[OrionLoginModule] " +
                             "authentication succeeded");
          authenticated = true;
          return true;
        }
        catch (SecurityException security)
        {
          clearCredentialsOnFailure();
          le = new FailedLoginException(security.getMessage());
        }
        catch (NamingException ne)
        {
          clearCredentialsOnFailure();
          le = new LoginException(ne.getMessage());
        }

        if ( authenticated || !tryAgain )
        {
          throw le;
        }

        ConfirmationCallback cc = new ConfirmationCallback( le.getMessage(), ConfirmationCallback.ERROR, ConfirmationCallback.YES_NO_OPTION, ConfirmationCallback.YES );

        try
        {
          callbackHandler.handle( new Callback[] { cc } );
        }
        catch (IOException ioe)
        {
          throw new LoginException(ioe.toString());
        }
        catch (UnsupportedCallbackException uce) {
          throw new LoginException("Error: " + uce.getCallback().toString() +
                                   " not available to garner authentication information " +
                                   "from the user");
        }

        if ( cc.getSelectedIndex() != 0 )
        {
          throw le;
        }
      }
  }

  private void clearCredentialsOnFailure() throws FailedLoginException
  {
    // authentication failed -- clean out state
    if (debug){
      System.out.println("\t\t[OrionLoginModule] " +
                         "authentication failed");
    }
    authenticated = false;
    username = null;
    for (int i = 0; i < password.length; i++)
      password[i] = ' ';
    password = null;
  }

  /**
   * <p> This method is called if the LoginContext's
   * overall authentication succeeded
   * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
   * succeeded).
   *
   * <p> If this LoginModule's own authentication attempt
   * succeeded, then this method associates an OrionPrincipal
   * with the Subject located in the LoginModule.
   *
   * <p>
   *
   * @exception LoginException if the commit fails. <p>
   *
   * @return true if this LoginModule's own login and commit
   *          attempts succeeded, or false otherwise.
   */
  public boolean commit() throws LoginException
  {
    if (authenticated == false)
      return false;

    // add a Principal (authenticated identity)
    // to the Subject

    // the authenticated user becomes an OrionPrincipal
    principal = new OrionPrincipal(username);
    if (!subject.getPrincipals().contains(principal))
      subject.getPrincipals().add(principal);

    if (debug) {
      System.out.println("\t\t[SampleLoginModule] " +
                         "added SamplePrincipal to Subject");
    }

    // in any case, clean out state
    username = null;
    for (int i = 0; i < password.length; i++)
      password[i] = ' ';
    password = null;

    committed = true;
    return true;
  }

  /**
   * <p> This method is called if the LoginContext's
   * overall authentication failed.
   * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
   * did not succeed).
   *
   * <p> If this LoginModule's own authentication attempt
   * succeeded, then this method cleans up any state that was
   * originally saved. <p>
   *
   * @exception LoginException if the abort fails. <p>
   *
   * @return false if this LoginModule's own login attempt
   *          failed, and true otherwise.
   */
  public boolean abort() throws LoginException {
    if (authenticated == false) {
      return false;
    } else if (authenticated == true && committed == false) {
      // Login succeeded but overall authentication failed
      authenticated = false;
      username = null;
      if (password != null) {
        for (int i = 0; i < password.length; i++)
          password[i] = ' ';
        password = null;
      }
      principal = null;
    } else {
      // overall authentication succeeded and commit succeeded,
      // but someone else's commit failed
      logout();
    }
    return true;
  }

  /**
   * Logout the user.
   *
   * <p> This method removes the Principal
   * that was added by the <code>commit</code> method.
   *
   * <p>
   *
   * @exception LoginException if the logout fails. <p>
   *
   * @return true in all cases since this <code>LoginModule</code>
   *          should not be ignored.
   */

  public boolean logout() throws LoginException {
    subject.getPrincipals().remove(principal);
    authenticated = false;
    committed = false;
    username = null;
    if (password != null) {
      for (int i = 0; i < password.length; i++)
        password[i] = ' ';
      password = null;
    }
    principal = null;
    return true;
  }
  
  public RMIContext getRmiContext()
  {
    return rmiContext;
  }
}
