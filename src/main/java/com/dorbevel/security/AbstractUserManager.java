package com.dorbevel.security;

import java.math.BigInteger;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The abstract superclass of all User Managers. This makes it easier to have
 * and UserManager implement only the necessary functions. This class acts as a
 * filter class: it simple passes along all requests to ancestors set by
 * setParent.
 */
public abstract class AbstractUserManager
    implements UserManager
{
    /**
     * With no parent, lookups return null and group creation throws.
     */
    public UserManager parent;

    public Set defaultGroupNames;
    /**
     * The resolved Group objects for defaultGroupNames. It is set to null whenever a name is added
     * and rebuilt on the next getDefaultGroups.
     */
    public Set defaultGroupsCache;

    /**
     * Unlike the lookups, the paging methods are not passed on to the parent.
     */
    public List getGroups(int index, int count)
    {
        throw new UnsupportedOperationException("getGroups() is not supported by this UserManager");
    }

    public User getAdminUser()
    {
        if (parent != null) return parent.getAdminUser();
        return null;
    }

    public Group createGroup(String name)
        throws InstantiationException
    {
        if (parent != null) return parent.createGroup(name);
        throw new InstantiationException("This UserManager cannot create new groups");
    }

    public int getUserCount()
    {
        throw new UnsupportedOperationException("getUserCount() is not supported by this UserManager");
    }

    public int getGroupCount()
    {
        throw new UnsupportedOperationException("getGroupCount() is not supported by this UserManager");
    }

    /**
     * Invalidates any internal cache; does nothing here.
     */
    public void invalidate()
    {
    }

    public List getUsers(int index, int count)
    {
        throw new UnsupportedOperationException("getUsers() is not supported by this UserManager");
    }

    public void setParent(UserManager parent)
    {
        this.parent = parent;
    }

    public UserManager getParent()
    {
        return parent;
    }

    public boolean isUpdated()
    {
        return false;
    }

    /**
     * Create a new, empty, user manager at the specified url.
     */
    public void create(URL url)
    {
    }

    /**
     * Stores any changes.
     */
    public void store()
    {
    }

    /**
     * Find a user by asking the parent. Returns null if none found.
     */
    public User getUser(String userName)
    {
        if (parent != null) return parent.getUser(userName);
        return null;
    }

    /**
     * Find a user by name and certificate serial number, asking the parent.
     * Returns null if none found.
     */

    public User getUser(String fullyQualifiedUserName, java.math.BigInteger certSN)
    {
        if (parent != null) return parent.getUser(fullyQualifiedUserName, certSN);
        return null;
    }

    /**
     * Helper method to find a user based on a certificate
     */
    public User getUser(X509Certificate cert)
    {
        // Looks the user up by issuer name and serial number, not by subject. A null certificate
        // throws NullPointerException.
        return getUser(cert.getIssuerDN().getName(), cert.getSerialNumber());
    }

    /**
     * Adds the given default group.
     */
    public void addDefaultGroup(String groupName)
    {
        if (defaultGroupNames == null) defaultGroupNames = new HashSet();
        defaultGroupNames.add(groupName);
        // Dropped so the next getDefaultGroups resolves the new name as well.
        defaultGroupsCache = null;
    }

    /**
     * Returns true if the given default group is in the list of default groups.
     */
    public boolean containsDefaultGroup(String groupName)
    {
        if (defaultGroupNames == null) return false;
        return defaultGroupNames.contains(groupName);
    }

    /**
     * Returns the set, possibly empty, of default-groups
     */
    public Set getDefaultGroups()
    {
        // The empty set returned here is immutable.
        if (defaultGroupNames == null) return Collections.EMPTY_SET;

        if (defaultGroupsCache == null)
        {
            defaultGroupsCache = new HashSet();
            for (Iterator it = defaultGroupNames.iterator(); it.hasNext(); )
            {
                String groupName = (String)it.next();
                // Names that resolve to no group are skipped. The cache is not rebuilt if such a
                // group appears later, until another default group is added.
                Group grp = getGroup(groupName);
                if (grp != null) defaultGroupsCache.add(grp);
            }
        }

        // Returns the cache itself, not a copy.
        return defaultGroupsCache;
    }


    /**
     * Updates user manager information; does nothing here.
     */
    public void update()
    {
    }


    /**
     * Returns the ANONYMOUS user. Not all UserManagers have one, in this case
     * null is returned.
     */
    public User getAnonymousUser()
    {
        if (parent != null) return parent.getAnonymousUser();
        return null;
    }

    /**
     * Not supported by this UserManager; always throws UnsupportedOperationException.
     */
    public User createUser(String userName, String password)
        throws InstantiationException, UserAlreadyExistsException
    {
        throw new UnsupportedOperationException("this UserManager cannot create users");
    }


    /**
     * Initializes the manager from the given properties; does nothing here.
     */
    public void init(Properties config)
        throws InstantiationException
    {
    }

    /**
     * Get the group based on it's name.
     */
    public Group getGroup(String groupName)
    {
        if (parent != null) return parent.getGroup(groupName);
        return null;
    }


    /**
     * Removes a user.
     */
    public boolean remove(User user)
    {
        // Nothing is removed here; false is always returned.
        return false;
    }

    public boolean remove(Group group)
    {
        return false;
    }
}
