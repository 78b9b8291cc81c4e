package com.dorbevel.security;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Finds, creates and stores the users and groups of a server or application. Managers form a
 * chain: one asks its parent for what it does not know.
 */
public interface UserManager
{
  public void init(Properties properties) throws InstantiationException;
  public void setParent(UserManager parent);
  public UserManager getParent();
  public User getUser(String name);
  public User getUser(String name, BigInteger certificateSerial);
  public User getAdminUser();
  public User getAnonymousUser();
  public User createUser(String name, String password) throws InstantiationException, UserAlreadyExistsException;
  public boolean remove(User user);
  public Group getGroup(String name);
  public Group createGroup(String name) throws InstantiationException;
  public boolean remove(Group group);
  public Set getDefaultGroups();
  public int getUserCount();
  public int getGroupCount();
  public List getUsers(int index, int count);
  public List getGroups(int index, int count);
  /**
   * Creates an empty store at the location given.
   */
  public void create(URL url) throws IOException;
  public void store() throws IOException;
  /**
   * True if the store changed since it was read; update reads it again.
   */
  public boolean isUpdated();
  public void update() throws InstantiationException;
}
