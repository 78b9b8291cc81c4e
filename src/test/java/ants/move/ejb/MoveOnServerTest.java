/*
 * Calls the world, user and place manager beans from a remote client through MoveServers' naming
 * context, then reads the place table by JDBC to check that a place created through the bean is
 * stored with its world.
 */
package ants.move.ejb;

import static org.junit.Assert.assertEquals;

import ants.move.core.MoveServers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.Context;

import org.junit.Test;

/**
 * The MOVE beans on the application server (MoveServers), called from a remote client.
 */
public class MoveOnServerTest
{
  @Test
  public void managersReadAndWriteTheBeansRows() throws Exception
  {
    MoveServers.start();
    Context beans = MoveServers.beans();
    assertEquals("campus", ((WorldManagerHome) beans.lookup("WorldManagerBean")).create().getWorld("campus").getName());
    // The expected counts come from the seeded data plus the lab place created below.
    assertEquals(2, ((UserManagerHome) beans.lookup("UserManagerBean")).create().getUsers().size());
    PlaceManager places = ((PlaceManagerHome) beans.lookup("PlaceManagerBean")).create();
    places.createPlace("lab", "lab", "room", "campus");
    assertEquals(2, places.getPlaces("campus").size());
    // Connects with the URL MoveServers took from the server's data source, so it reads the same
    // database the beans write.
    try (Connection c = DriverManager.getConnection(MoveServers.database, "test", "test");
        PreparedStatement s = c.prepareStatement("SELECT worldId FROM place WHERE id = ?"))
    {
      s.setString(1, "lab");
      ResultSet r = s.executeQuery();
      r.next();
      assertEquals("campus", r.getString(1));
    }
  }
}
