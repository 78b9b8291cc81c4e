/*
 * Authenticates a JAAS user by asking the callback handler for a name, password and server URL,
 * then opening an RMI naming context with those values; the context from a successful attempt is
 * kept for getRmiContext. login writes the entered values into the shared state map, which also
 * serves as the naming environment, and the stored principal and URL fill the first prompts. On
 * failure with retry allowed, a yes/no prompt can restart the attempt. commit adds an
 * OrionPrincipal to the Subject, and abort and logout undo that state, overwriting the password
 * characters with spaces.
 */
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
 * LoginModule that authenticates users by opening an RMI context
 * with the entered username, password and URL.
 */
public class RmiLoginModule
  implements LoginModule
{
  private Subject subject;
  private CallbackHandler callbackHandler;
  private Map options;
  private Map sharedState;

  private boolean debug;
  private boolean succeeded;
  private boolean committed;
  private String username;
  private char[] password;
  private OrionPrincipal principal;
  private RMIContext rmiContext;

  /**
   * Only resetState assigns this, setting it to true.
   */
  private boolean allowRetry;

  public void initialize(Subject subject,
                         CallbackHandler callbackHandler,
                         Map sharedState,
                         Map options)
  {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.options = options;
    this.sharedState = sharedState;

    // initialize any configured options
    String tmp = (String)options.get("debug");
    // A missing option or any value other than "true", in any case, leaves debug output off.
    debug = "true".equalsIgnoreCase(tmp);
  }

  @SuppressWarnings("unchecked")
public boolean login()
    throws LoginException
  {
    // The shared state map is the naming environment itself, so the values put into it stay
    // visible to other modules sharing the map, and the map must accept puts.
    final Map environment = sharedState;

    if (callbackHandler == null)
      throw new LoginException("Error: no CallbackHandler available " +
                                   "to garner authentication information " +
                                   "from the user");


    // The three callbacks are built once and reused on each retry, so a retry shows the previous
    // answers as their current values.
    Callback[] callbacks = new Callback[3];

    String username = (String)environment.get(javax.naming.Context.SECURITY_PRINCIPAL);
    String url =(String)environment.get(javax.naming.Context.PROVIDER_URL);
    if ( url == null )
      url = "ormi://";
    // A principal already in the shared state becomes the default shown in the name prompt.
    callbacks[0] = (username==null)?(new NameCallback("Username")):new NameCallback("Username", username);
    callbacks[1] = new PasswordCallback("Password", false);
    callbacks[2] = new TextInputCallback("URL", url);

    do
    {
        try
        {
          callbackHandler.handle(callbacks);

           this.username = ((NameCallback)callbacks[0]).getName();
           char tmpPwd[] = ((PasswordCallback)callbacks[1]).getPassword();
           // A null password becomes an empty array, and the copy is taken before clearPassword
           // wipes the callback's own array.
           if (tmpPwd == null)
             tmpPwd = new char[0];
           this.password = new char[tmpPwd.length];
          System.arraycopy(tmpPwd, 0, password,
                           0, tmpPwd.length);
          ((PasswordCallback)callbacks[1]).clearPassword();

          String selctdUrl = ((TextInputCallback)callbacks[2]).getText();

          if (this.username != null )
            environment.put ( javax.naming.Context.SECURITY_PRINCIPAL, this.username );
          if (password != null)
            environment.put ( javax.naming.Context.SECURITY_CREDENTIALS, new String(password) );
          if (selctdUrl != null)
            environment.put (javax.naming.Context.PROVIDER_URL, selctdUrl);

        }
        catch (IOException ioe)
        {
          throw new LoginException(ioe.toString());
        }
        catch (UnsupportedCallbackException uce)
        {
          throw new LoginException("Error: " + uce.getCallback().toString() +
                          " not available to garner authentication information " +
                          "from the user");
        }




       if (debug )
       {
         System.out.println("\t\t[OrionLoginModule] " +
                            "user entered username: " +
                            this.username);

         System.out.print("\t\t[SampleLoginModule] " +
                          "user entered password: ");
         // One asterisk per character is printed, so a six-character password shows as six
         // asterisks and its content is never written.
         for (int i = 0; i < password.length; i++)
           System.out.print('*');
         System.out.println();
       }


          Object error = null;

          try
          {
             // The context factory gets its own Hashtable copy of the environment; returning
             // without an exception is what counts as a successful login.
             javax.naming.Context ctx =
                 new RMIInitialContextFactory().getInitialContext(new Hashtable(environment));
             this.rmiContext = (RMIContext)ctx;
             if ( debug )
               System.out.println("\t\t[OrionLoginModule] " +
                                "authentication succeeded");
             succeeded = true;
             return true;
          }
          catch(SecurityException se)
          {
            // A SecurityException becomes a FailedLoginException, while a NamingException becomes
            // a plain LoginException; both first clear the entered name and password.
            failAuthentication();
            error = new FailedLoginException ( se.getMessage() );
          }
          catch(NamingException ne)
          {
            failAuthentication();
            error = new LoginException ( ne.getMessage() );
          }

          if (!succeeded && allowRetry)
          {
            // The failure message is shown as an error-level yes/no question, with yes as the
            // default.
            ConfirmationCallback cc = new ConfirmationCallback(((LoginException)error).getMessage(), ConfirmationCallback.ERROR, ConfirmationCallback.YES_NO_OPTION, ConfirmationCallback.YES );
            try {
              callbackHandler.handle(new Callback[] {cc});
            } catch(IOException ioe)
            {
              throw new LoginException(ioe.toString());
            } catch(UnsupportedCallbackException uce)
            {
              throw new LoginException("Error: " + uce.getCallback().toString() +
                                " not available to garner authentication information " +
                                "from the user");
            }


            // Index 0 is ConfirmationCallback.YES, so a yes restarts the loop and prompts again;
            // any other answer falls through to throw the stored error.
            if (cc.getSelectedIndex() == 0)
              continue;
          }

         throw ((LoginException)error);


     }
     while (true);


  }
  /**
   * Clears the entered username and password.
   */
  private final void failAuthentication ()
  {
    if ( debug )
      System.out.println("\t\t[OrionLoginModule] " +
                         "authentication failed");
    succeeded = false;
    username = null;
    // The password characters are overwritten with spaces before the reference is dropped, so the
    // entered characters do not stay in this array.
    for (int i = 0; i < password.length; i++)
      password[i] = ' ';
    password = null;
  }

  public boolean commit()
    throws LoginException
  {
    // Returning false tells the login context to ignore this module, since its own login did not
    // succeed.
    if (succeeded == false)
    {
      return false;
    }
    else {
      // add a Principal (authenticated identity)
      // to the Subject
      principal = new OrionPrincipal(username);
      // The contains check keeps the same principal from being added twice when a Subject is
      // reused.
      if (!subject.getPrincipals().contains(principal))
        subject.getPrincipals().add(principal);

      if (debug)
      {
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
  }

  public boolean abort()
    throws LoginException
  {
    if (succeeded == false)
    {
      return false;
    }
    else if (succeeded == true && committed == false)
    {
      // login succeeded but overall authentication failed
      succeeded = false;
      username = null;
      if (password != null)
      {
        for (int i = 0; i < password.length; i++)
        password[i] = ' ';
        password = null;
      }
      principal = null;
    }
    else
    {
      // overall authentication succeeded and commit succeeded,
      // but someone else's commit failed
      logout();
    }
    return true;
  }

  public boolean logout()
    throws LoginException
  {
    // This removes the principal added by commit and resets the flags, so a later commit needs a
    // new successful login.
    subject.getPrincipals().remove(principal);
    succeeded = false;
    committed = false;
    username = null;
    if (password != null)
    {
      for (int i = 0; i < password.length; i++)
        password[i] = ' ';
      password = null;
    }
    principal = null;

    return true;
  }

  /**
   * Returns the context from the last successful login, or null if none succeeded; logout and
   * abort do not clear it.
   */
  public RMIContext getRmiContext() {
    return rmiContext;
  }


  private final void resetState()
  {
  	debug = false;
    succeeded = false;
    committed = false;

    // Retry on failure is on by default.
    allowRetry = true;
  }



  public RmiLoginModule()
  {
    resetState();
  }

}
