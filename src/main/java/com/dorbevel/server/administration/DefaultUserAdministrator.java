/*
 * Adapts a UserManager to the UserAdministrator calls. It turns users and groups into
 * BasicUserInfo, ExtensiveUserInfo and BasicGroupInfo values, and applies such values back. The
 * real name is read and written by bean reflection, and any reflection failure is ignored.
 * Permissions travel as rows of class name, name and actions; toPermissionArray builds these rows
 * and PermissionDescriptor turns them back into Permission objects. Each mutating call ends with
 * userManager.store(), so changes are persisted per call.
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

public class DefaultUserAdministrator implements UserAdministrator {
  private UserManager userManager;

  public int getUserCount() {
    return userManager.getUserCount();
  }

  public List getUsers(int i, int j) {
    List list = userManager.getUsers(i, j);
    ArrayList arrayList = new ArrayList();
    for (int k = 0; k < list.size(); k++) {
      User user = (User) list.get(k);
      String realName = null;
      try {
        // If reflection fails, realName stays null and the user is still listed.
        realName = ValueUtils.getBeanProperty(user, "realName", true, true);
      }
      catch (IntrospectionException e) {}
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
      arrayList.add(new BasicUserInfo(
          user.getName(),
          realName,
          user.getDescription()
      ));
    }
    return arrayList;
  }

  public int getGroupCount() {
    return userManager.getGroupCount();
  }

  public List getGroups(int i, int j, boolean includeParents) {
    ArrayList groups = new ArrayList();
    UserManager manager = userManager;
    do {
      // Each manager is asked for at most j groups, capped at the number it holds. j then shrinks
      // by the number returned before the loop moves to the parent, and i is passed unchanged to
      // every level. Example: j of 10 against 4 groups caps k at 4, and 4 returned leaves j at 6.
      int k = j;
      if (j > manager.getGroupCount()) {
        k = manager.getGroupCount();
      }
      List list = manager.getGroups(i, k);
      j -= list.size();
      for (int l = 0; l < list.size(); l++) {
        Group group = (Group) list.get(l);
        BasicGroupInfo entry = new BasicGroupInfo(
            group.getName(),
            group.getDescription(),
            toPermissionArray(group.getPermissions())
        );
        groups.add(entry);
      }
      // Without includeParents the loop stops after the first manager. With it, the loop climbs
      // until a manager has no parent.
      manager = manager.getParent();
    } while (includeParents && manager != null);
    return groups;
  }

  public void addUser(ExtensiveUserInfo extensiveuserinfo)
      throws java.lang.InstantiationException, UserAlreadyExistsException, IOException {
    User user = userManager.createUser(extensiveuserinfo.getUsername(), extensiveuserinfo.getPassword());
    user.setDescription(extensiveuserinfo.getDescription());
    // A null real name leaves the property unset.
    if (extensiveuserinfo.getRealname() != null) {
      try {
        ValueUtils.setBeanProperty(user, "realName", extensiveuserinfo.getRealname(), true, true);
      }
      catch (IntrospectionException e) {}
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
    }
    if (extensiveuserinfo.getGroupNames() != null) {
      for (Iterator iterator = extensiveuserinfo.getGroupNames().iterator(); iterator.hasNext();) {
        String groupName = (String) iterator.next();
        Group group = userManager.getGroup(groupName);
        // Group names the manager does not know are skipped.
        if (group != null) {
          user.addToGroup(group);
        }
      }

    }
    // Stored once, after the user and all its group links exist.
    userManager.store();
  }

  public void removeUsers(Collection collection)
      throws IOException {
    for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
      // Elements are matched by their toString() form. Names with no user are skipped, and store
      // runs even if nothing was removed.
      String userName = iterator.next().toString();
      User user = userManager.getUser(userName);
      if (user != null) {
        userManager.remove(user);
      }
    }

    userManager.store();
  }

  public void addGroup(BasicGroupInfo basicgroupinfo)
      throws java.lang.InstantiationException, IOException, java.lang.InstantiationException {
    Group group = userManager.createGroup(basicgroupinfo.getName());
    group.setDescription(basicgroupinfo.getDescription());
    // Each row must hold at least three entries (class name, name, actions), the layout
    // toPermissionArray writes.
    for (int i = 0; i < basicgroupinfo.getPermissionDescriptors().length; i++) {
      String descriptor[] = basicgroupinfo.getPermissionDescriptors()[i];
      PermissionDescriptor permissiondescriptor = new PermissionDescriptor(descriptor[0], descriptor[1], descriptor[2]);
      // The permission class is loaded through the class loader of the group's class.
      group.addPermission(permissiondescriptor.createPermission(group.getClass().getClassLoader()));
    }

    userManager.store();
  }

  public void removeGroups(Collection collection)
      throws IOException {
    for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
      String groupName = iterator.next().toString();
      Group group = userManager.getGroup(groupName);
      if (group != null) {
        userManager.remove(group);
      }
    }

    userManager.store();
  }

  public ExtensiveUserInfo getUser(String name) {
    User user = userManager.getUser(name);
    if (user == null) {
      return null;
    }
    Set set;
    try {
      set = toNameSet(user.getGroups());
    }
    catch (UnsupportedOperationException unsupportedoperationexception) {
      // A user whose group set cannot be read is reported with no groups.
      set = new HashSet();
    }
    String realName = null;
    try {
      realName = ValueUtils.getBeanProperty(user, "realName", true, true);
    }
    catch (IntrospectionException e) {}
    catch (IllegalAccessException e) {}
    catch (InvocationTargetException e) {}
    return new ExtensiveUserInfo(user.getName(), realName, user.getDescription(), user.getPassword(), set);
  }

  public BasicGroupInfo getGroup(String name) {
    Group group = userManager.getGroup(name);
    if (group == null) {
      return null;
    }
    String permissions[][];
    try {
      permissions = toPermissionArray(group.getPermissions());
    }
    catch (UnsupportedOperationException unsupportedoperationexception) {
      // A group whose permissions cannot be read is reported with an empty permission array.
      permissions = new String[0][3];
    }
    return new BasicGroupInfo(group.getName(), group.getDescription(), permissions);
  }

  public void updateUser(ExtensiveUserInfo extensiveuserinfo)
      throws IOException {
    User user = userManager.getUser(extensiveuserinfo.getUsername());
    // For an unknown user nothing changes, but store still runs.
    if (user != null) {
      if (!ValueUtils.equalsNullSafe(user.getDescription(), extensiveuserinfo.getDescription())) {
        user.setDescription(extensiveuserinfo.getDescription());
      }
      try {
        // Unlike addUser, the real name is written even when it is null.
        ValueUtils.setBeanProperty(user, "realName", extensiveuserinfo.getRealname(), true, true);
      }
      catch (IntrospectionException e) {}
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
      try {
        // Groups the user has but the request lacks are removed first. Then requested groups are
        // added, measured against the groups left after the removals. Example: current {a, b} and
        // requested {b, c} removes a and adds c. A null group-name set fails here.
        Set set = toNameSet(user.getGroups());
        set.removeAll(extensiveuserinfo.getGroupNames());
        String removedGroup;
        for (Iterator iterator1 = set.iterator(); iterator1.hasNext(); user.removeFromGroup(userManager.getGroup(removedGroup))) {
          removedGroup = (String) iterator1.next();
        }

        set = new HashSet(extensiveuserinfo.getGroupNames());
        set.removeAll(toNameSet(user.getGroups()));
        String addedGroup;
        for (Iterator iterator2 = set.iterator(); iterator2.hasNext(); user.addToGroup(userManager.getGroup(addedGroup))) {
          addedGroup = (String) iterator2.next();
        }

      }
      catch (UnsupportedOperationException unsupportedoperationexception) {}
    }
    userManager.store();
  }

  public void updateGroup(BasicGroupInfo basicgroupinfo)
      throws java.lang.InstantiationException, IOException {
    Group group = userManager.getGroup(basicgroupinfo.getName());
    // Returns without storing when no group has that name.
    if (group == null) {
      return;
    }
    if (!ValueUtils.equalsNullSafe(group.getDescription(), basicgroupinfo.getDescription())) {
      group.setDescription(basicgroupinfo.getDescription());
    }
    // Works on a copy, so iterator.remove() below only marks a permission as matched and never
    // removes it from the group.
    Set set = new HashSet(group.getPermissions());
    // The set holds the row arrays themselves, so the matched row is removed by identity.
    Set descriptorsToAdd = new HashSet(Arrays.asList(basicgroupinfo.getPermissionDescriptors()));
    for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
      boolean found = false;
      Permission permission = (Permission) iterator.next();
      for (int i = 0; i < basicgroupinfo.getPermissionDescriptors().length; i++) {
        // A permission matches a row when its class name equals the row's first entry and its name
        // and actions equal the others, compared null-safe. Example: permissions P1 and P2 with
        // rows d1 (matching P1) and d3 keeps P1, removes P2 and adds d3.
        if (!basicgroupinfo.getPermissionDescriptors()[i][0].equals(permission.getClass().getName()) ||
            !ValueUtils.equalsNullSafe(basicgroupinfo.getPermissionDescriptors()[i][1], permission.getName()) ||
            !ValueUtils.equalsNullSafe(basicgroupinfo.getPermissionDescriptors()[i][2], permission.getActions())) {
          continue;
        }
        iterator.remove();
        descriptorsToAdd.remove(basicgroupinfo.getPermissionDescriptors()[i]);
        found = true;
        break;
      }

      if (!found) {
        group.removePermission(permission);
      }
    }

    // Rows that matched no permission become new permissions, built as in addGroup.
    for (Iterator iterator1 = descriptorsToAdd.iterator(); iterator1.hasNext(); ) {
      String descriptor[] = (String[]) iterator1.next();
      PermissionDescriptor permissiondescriptor = new PermissionDescriptor(
          descriptor[0], descriptor[1],
          descriptor[2]
      );
      group.addPermission(permissiondescriptor.createPermission(group.getClass().getClassLoader()));
    }

    userManager.store();
  }

  /**
   * Elements may be names or Group objects; any other type raises ClassCastException. A null set
   * gives an empty one. The result is always a new set, so updateUser can change it.
   */
  public static Set toNameSet(Set set) {
    Set names = new HashSet();
    if (set != null) {
      for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
        Object group = iterator.next();
        if (group instanceof String) {
          names.add(group);
        }
        else {
          names.add(((Group) group).getName());
        }
      }

    }
    return names;
  }

  public static String[][] toPermissionArray(Set set) {
    // The set must not be null. There is one row per permission, in the set's iteration order.
    String permissions[][] = new String[set.size()][3];
    int i = 0;
    Permission permission;
    for (Iterator iterator = set.iterator(); iterator.hasNext(); i++) {
      permission = (Permission) iterator.next();
      permissions[i][0] = permission.getClass().getName();
      permissions[i][1] = permission.getName();
      permissions[i][2] = permission.getActions();
    }

    return permissions;
  }

  public DefaultUserAdministrator(UserManager usermanager) {
    userManager = usermanager;
  }
}
