/*
 * Connects this app's login and logout events to the device's AAA service as a named provider.
 * initialise registers a listener, and once the service reports it is available the provider is
 * added and selected by name. setMfUser builds the User and Credential maps that getUser and
 * getCredential return. onLoggedIn submits openSession only after setMfUser has replaced the empty
 * sentinel user, so details must be set before the login callback. Logout and login failure reset
 * both maps to the sentinels and submit closeSession when a session id exists, and the enabled
 * flag gates both paths.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.authentication.Users.MFUser;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.util.Redact;
import com.velralio.auth.Credential;
import com.velralio.auth.User;
import com.velralio.auth.provider.AAAProvider;
import com.velralio.auth.provider.AAAServiceManager;
import com.velralio.auth.provider.ProviderServiceListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of AAA Provider
 */
public class PaperCutAaaProvider extends AAAProvider implements AuthenticationListener
{
    private static final Logger logger = LoggerFactory.getLogger(PaperCutAaaProvider.class);

    /**
     * Shared empty sentinels: onLoggedIn compares currentUser with noUser to tell whether
     * setMfUser has supplied details, and resets restore these instead of null, so getUser and
     * getCredential hand back an empty object rather than null.
     */
    private static final User noUser = new User();
    private static final Credential noCredential = new Credential();
    private User currentUser = noUser;
    private Credential currentCredential = noCredential;
    /**
     * Starts true; when false, onLoggedIn and performLogout skip all session work and
     * onLoginFailed does nothing.
     */
    private boolean enabled = true;

    @Override
    public String getName()
    {
        return getAuthenticatorName();
    }

    @Override
    public byte[] getCert()
    {
        // An empty array, so no certificate is supplied.
        return new byte[0];
    }

    public void setEnabled(boolean value)
    {
        enabled = value;
        logger.debug("AAA Provider enabled: {}", value);
    }

    @Override
    public boolean start()
    {
        logger.debug("Starting");

        // Always reports success, since nothing needs starting here.
        return true;
    }

    @Override
    public void stop()
    {
        logger.debug("Stopping");
    }

    @Override
    public User getUser()
    {
        return currentUser;
    }

    @Override
    public Credential getCredential()
    {
        return currentCredential;
    }

    /**
     * Registration is asynchronous: the provider is added only when the listener's
     * serviceAvailable fires, and failures at either stage are logged rather than thrown to the
     * caller.
     */
    public void initialise(Context context)
    {
        logger.debug("Initialising");

        try
        {
            // Register and select this provider once the SDK service becomes available
            AAAServiceManager serviceManager = new AAAServiceManager(context);
            serviceManager.add(new ProviderServiceListener()
            {
                @Override
                public void serviceAvailable()
                {
                    logger.debug("Service available");

                    try
                    {
                        // Adding comes before selecting, and the selection passes the same name
                        // getName reports, "PaperCutAaaProvider".
                        serviceManager.addProvider(PaperCutAaaProvider.this);
                        serviceManager.selectProvider(getName());
                        logger.debug("Added provider");
                    }
                    catch(Exception e)
                    {
                        logger.error("Failed to add provider", e);
                    }
                }

                @Override
                public void serviceUnavailable()
                {
                    logger.debug("Service unavailable");
                }
            });
        }
        catch(Exception e)
        {
            logger.error("Failed to set up service manager", e);
        }
    }

    @Override
    public void onLoggedIn(String userName, String userId, boolean isAdmin)
    {
        // onLoggedIn can be called before user details are known, so check they are present here
        if(enabled)
        {
            // The userName, userId and isAdmin arguments are ignored; only details set earlier
            // through setMfUser count. openSession runs on PaperCutExecutors, so this callback
            // returns without waiting for it.
            if(!noUser.equals(currentUser))
            {
                logger.debug("onLoggedIn - notifying AAA clients for {}", Redact.redactEmail(currentUser.toString()));
                PaperCutExecutors.submit(this::openSession);
            }
            else
            {
                logger.warn("onLoggedIn called but no user details available yet.");
            }
        }
        else
        {
            logger.debug("AAA is disabled. Not notifying clients.");
        }
    }

    @Override
    public void onLoginOperating()
    {
        // Nothing to do
    }

    @Override
    public void onLoggedOut()
    {
        performLogout();
    }

    /**
     * Shared by onLoggedOut and onLoginFailed. Details are cleared only when enabled and
     * getSessionId is not blank (StringUtils.isBlank treats null, empty and whitespace as blank);
     * otherwise the current user is kept. Both fields are reset before closeSession is submitted.
     */
    private void performLogout()
    {
        if(!enabled)
        {
            logger.debug("AAA is disabled. No session to close.");
        }
        else if(StringUtils.isBlank(getSessionId()))
        {
            logger.debug("No session to close");
        }
        else
        {
            logger.debug("Logged out {}", currentUser == null ? "" : Redact.redactEmail(currentUser.toString()));
            currentUser = noUser;
            currentCredential = noCredential;
            PaperCutExecutors.submit(this::closeSession);
        }
    }

    @Override
    public void onLogoutOperating()
    {
        // Nothing to do
    }

    @Override
    public void onLogoutFailed(String reason)
    {
        // Nothing to do
    }

    @Override
    public void onLoginFailed()
    {
        // With no session id, performLogout only logs, so a failed login with no open session
        // changes nothing.
        if (enabled)
        {
            logger.debug("onLoginFailed - performing logout to clean up AAA session if any.");
            performLogout();
        }
    }

    @Override
    public byte[] sign(byte[] bytes)
    {
        return new byte[0]; // we don't support digital signatures
    }

    @Override
    public void setMfUser(MFUser mfUser)
    {
        // A null user resets both fields to the sentinels, so a later onLoggedIn logs a warning
        // instead of opening a session.
        if(mfUser != null)
        {
            currentUser = getLoggedInUser(mfUser);
            currentCredential = getLoggedInCredential(mfUser);
            logger.debug("User details updated for AAA: {}", Redact.redactEmail(currentUser.toString()));
        }
        else
        {
            currentUser = noUser;
            currentCredential = noCredential;
        }
    }

    /**
     * Authenticator and Provider are always set, while the four MFUser fields are added only when
     * not blank; a user with no email address, for example, has no Email key at all.
     */
    private User getLoggedInUser(MFUser mfUser)
    {
        User user = new User();
        user.put("Authenticator", getAuthenticatorName());
        user.put("Provider", "PaperCut");
        addItem(user, "UserId", mfUser.getUserId());
        addItem(user, "DisplayName", mfUser.getDisplayName());
        addItem(user, "Email", mfUser.getEmailAddress());
        addItem(user, "HomeFolder", mfUser.getHomeDirectory());
        return user;
    }

    private void addItem(User user, String key, String value)
    {
        if(StringUtils.isNotBlank(value))
        {
            logger.debug("{}={}", key, Redact.redactEmail(value));
            user.put(key, value);
        }
    }

    private Credential getLoggedInCredential(MFUser mfUser)
    {
        Credential credential = new Credential();
        addItem(credential, "UserId", mfUser.getUserId());
        addItem(credential, "Password", mfUser.getPassword());
        return credential;
    }

    /**
     * Unlike the User overload, this one does not log, so the Password value never reaches the
     * debug log.
     */
    private void addItem(Credential credential, String key, String value)
    {
        if(StringUtils.isNotBlank(value))
        {
            credential.put(key, value);
        }
    }

    /**
     * The same constant serves as the getName result and as the Authenticator entry in every User.
     */
    private String getAuthenticatorName()
    {
        return "PaperCutAaaProvider";
    }
}
