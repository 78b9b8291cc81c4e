/*
 * Acts as a JAAS login module that authenticates by opening an RMI naming context with the entered
 * credentials. login collects the username, password and provider URL through the callback
 * handler, writes them into the shared state map, and calls RMIInitialContextFactory with a copy
 * of that map; on failure it may ask whether to try again. commit then adds an OrionPrincipal for
 * the user to the subject, and abort or logout undo it, in the usual JAAS order of initialize,
 * login, then commit or abort, then logout. The password is wiped by overwriting its characters
 * with spaces once it is no longer needed.
 */
package com.dorbevel;

import com.dorbevel.server.auth.OrionPrincipal;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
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

public class RmiLoginModule
    implements LoginModule
{

    // initial state
    private Subject subject;
    private CallbackHandler callbackHandler;
    private java.util.Map options;
    private java.util.Map sharedState;
    private boolean debug = false;

    // the authentication status
    private boolean loginSucceeded = false;
    private boolean commitSucceeded = false;

    // username, password and context
    private String username;
    private char password[];
    private OrionPrincipal principal;
    private RMIContext context;

    // whether a failed login may be retried
    private boolean allowRetry = true;

    public void initialize(Subject subject, CallbackHandler callbackHandler, java.util.Map sharedState, java.util.Map options)
    {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;
        this.sharedState = sharedState;
        // Debug output is on only when the options map holds debug set to true in any letter case;
        // options must not be null.
        this.debug = "true".equalsIgnoreCase((String)options.get("debug"));
    }

    public boolean login()
        throws LoginException
    {

        // Values from the shared state serve as prompt defaults, and the entered values are
        // written back into the same map, so other modules sharing it see them.
        final java.util.Map info = sharedState;

        if (callbackHandler == null)
        {
            throw new LoginException("Error: no CallbackHandler available to garner authentication information from the user");
        }

        Callback callbacks[] = new Callback[3];
        String defaultUsername = (String)info.get(Context.SECURITY_PRINCIPAL);
        String defaultURL = (String)info.get(Context.PROVIDER_URL);

        if (defaultURL == null)
            defaultURL = "ormi://";

        callbacks[0] = (defaultUsername == null ?
                        new NameCallback("Username")
                        : new NameCallback("Username", defaultUsername));

        callbacks[1] = new PasswordCallback("Password", false);
        callbacks[2] = new TextInputCallback("URL", defaultURL);

        while (true)
        {

            try
            {
                callbackHandler.handle(callbacks);
                username = ((NameCallback)callbacks[0]).getName();

                char tmpPassword[] = ((PasswordCallback)callbacks[1]).getPassword();

                // A null password is treated as empty, so the later loops over password always
                // find an array.
                if (tmpPassword == null)
                    tmpPassword = (new String()).toCharArray();
                password = new char[tmpPassword.length];
                // The password is copied into this module's own array before the callback's copy
                // is cleared.
                System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
                ((PasswordCallback)callbacks[1]).clearPassword();

                String tmpURL = ((TextInputCallback)callbacks[2]).getText();

                if (username != null)
                    info.put(Context.SECURITY_PRINCIPAL, username);

                if (password != null)
                    info.put(Context.SECURITY_CREDENTIALS, new String(password));

                if (tmpURL != null)
                    info.put(Context.PROVIDER_URL, tmpURL);

            }
            catch (java.io.IOException ioe)
            {

                throw new LoginException(ioe.toString());
            }
            catch (UnsupportedCallbackException uce)
            {

                throw new LoginException("Error: " + uce.getCallback().toString()
                                         + " not available to garner authentication information "
                                         + "from the user");
            }

            if (debug)
            {

                System.out.println("\t\t[OrionLoginModule] "
                                   + "user entered username: "
                                   + username);

                System.out.print("\t\t[SampleLoginModule] "
                                 + "user entered password: ");

                // the password itself is masked
                for (int finger = 0;
                     finger < password.length;
                     finger++)
                    System.out.print('*');
                System.out.println();
            }

            LoginException fle = null;
            try
            {
                // The factory receives a new Hashtable built from the shared state, holding
                // principal, credentials and provider URL; creating the context is the actual
                // authentication check.
                context = (RMIContext)(new RMIInitialContextFactory().
                                       getInitialContext(new Hashtable(info)));
                if (debug)
                    System.out.println("\t\t[OrionLoginModule] authentication succeeded");
                loginSucceeded = true;
                return true;
            }
            catch (SecurityException e)
            {
                // A SecurityException counts as bad credentials and becomes a
                // FailedLoginException, while a NamingException becomes a plain LoginException.
                failLogin();
                fle = new FailedLoginException(e.getMessage());
            }
            catch (NamingException e)
            {
                failLogin();
                fle = new LoginException(e.getMessage());
            }

            // allowRetry starts true and is never changed here, so every failure asks the user
            // through a yes/no error confirmation whose default is option 0.
            if ((!loginSucceeded) && (allowRetry))
            {
                ConfirmationCallback confirmCallbacks[] = new ConfirmationCallback[1];
                confirmCallbacks[0] = new ConfirmationCallback(fle.getMessage(),
                                                               ConfirmationCallback.ERROR,
                                                               ConfirmationCallback.YES_NO_OPTION,
                                                               0);

                try
                {
                    callbackHandler.handle(confirmCallbacks);
                }
                catch (IOException e)
                {
                    throw new LoginException(e.toString());
                }
                catch (UnsupportedCallbackException e)
                {
                    throw new LoginException("Error: " + e.getCallback().toString()
                                             + " not available to garner authentication information "
                                             + "from the user");
                }

                // Index 0 is YES in YES_NO_OPTION, so the loop prompts again with the same
                // callbacks; any other answer rethrows the failure.
                if (confirmCallbacks[0].getSelectedIndex() == 0)
                {
                    continue;
                }
            }
            throw fle;
        }
    }

    /**
     * Wipes the entered name and password. password must not be null on entry.
     */
    private void failLogin()
        throws FailedLoginException
    {

        if (debug)
            System.out.println("\t\t[OrionLoginModule] authentication failed");

        loginSucceeded = false;
        username = null;
        for (int i = 0;
             i < password.length;
             i++)
            password[i] = ' ';
        password = null;
    }

    public boolean abort()
        throws LoginException
    {

        // Returns false when this module's login failed, so its result is ignored; after login but
        // before commit it drops the credentials and principal; after commit it logs out to remove
        // the principal from the subject.
        if (loginSucceeded == false)
        {
            return false;
        }
        else if ((loginSucceeded == true) && (commitSucceeded == false))
        {

            // login succeeded but overall authentication failed
            loginSucceeded = false;
            username = null;
            if (password != null)
            {
                for (int i = 0;
                     i < password.length;
                     i++)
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

    public boolean commit()
        throws LoginException
    {

        if (!loginSucceeded)
            return false;

        // The check uses contains, so an equal principal already in the subject is not added
        // twice.
        principal = new OrionPrincipal(username);

        if (!subject.getPrincipals().contains(principal))
            subject.getPrincipals().add(principal);

        if (debug)
            System.out.println("\t\t[SampleLoginModule] "
                               + "added SamplePrincipal to Subject");

        // Credentials are wiped once the principal exists; the context opened in login stays
        // available through getContext.
        username = null;
        for (int i = 0;
             i < password.length;
             i++)
            password[i] = ' ';
        password = null;

        commitSucceeded = true;
        return true;
    }

    public boolean logout()
        throws LoginException
    {

        subject.getPrincipals().remove(principal);
        // Clearing both status flags along with the credentials returns the module to its state
        // before login.
        loginSucceeded = false;
        commitSucceeded = false;
        username = null;

        if (password != null)
        {

            for (int i = 0;
                 i < password.length;
                 i++)
                password[i] = ' ';

            password = null;
        }

        principal = null;
        return true;
    }

    public RMIContext getContext()
    {
        return context;
    }
}
