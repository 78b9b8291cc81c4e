/*
 * Declares the operations for counting, paging, reading, adding, updating and removing users and
 * groups of a user manager. Users are exchanged as ExtensiveUserInfo and BasicUserInfo values,
 * groups as BasicGroupInfo. The add, remove and update calls declare IOException, which
 * DefaultUserAdministrator may raise when it stores the manager after each change.
 */
package com.dorbevel.server.administration;

import com.dorbevel.PermissionDescriptor;
import com.dorbevel.ValueUtils;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.security.UserManager;
import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Remote view of the users and groups of a user manager.
 */
public interface UserAdministrator extends java.rmi.Remote
{
  public int getUserCount();
  public List getUsers(int i, int j);
  public int getGroupCount();
  /**
   * When includeParents is true, DefaultUserAdministrator also collects groups from each parent
   * manager, with one shared limit across all of them.
   */
  public List getGroups(int i, int j, boolean includeParents);
  public void addUser(ExtensiveUserInfo extensiveuserinfo) throws java.lang.InstantiationException, UserAlreadyExistsException, IOException;
  public void removeUsers(Collection collection) throws IOException;
  public void addGroup(BasicGroupInfo basicgroupinfo) throws java.lang.InstantiationException, IOException, java.lang.InstantiationException;
  public void removeGroups(Collection collection) throws IOException;
  /**
   * DefaultUserAdministrator returns null for an unknown name.
   */
  public ExtensiveUserInfo getUser(String name);
  public BasicGroupInfo getGroup(String name);
  public void updateUser(ExtensiveUserInfo extensiveuserinfo) throws IOException;
  public void updateGroup(BasicGroupInfo basicgroupinfo) throws java.lang.InstantiationException, IOException;
}
