package ants.move.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Test helper: runs the MOVE beans in this JVM as an EJB container would (homes, remote objects,
 * entity load and store around each call), over a fresh PostgreSQL database made from the shipped
 * schema and data. It is the naming context factory the beans and gateways look them up through.
 */
public class BeanContainer implements InitialContextFactory {

  static DataSource source;

  /** The database's name: ants_test, or the setting ants.test.database where runs share a server. */
  static final String DATABASE = System.getProperty("ants.test.database", "ants_test");

  /** Makes the database DATABASE anew and answers the lookups of every InitialContext. */
  public static synchronized void start() throws Exception {
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, BeanContainer.class.getName());
    if (source != null) {
      return;
    }
    PGSimpleDataSource admin = dataSource("postgres");
    try (Connection c = admin.getConnection(); Statement s = c.createStatement()) {
      s.execute("DROP DATABASE IF EXISTS " + DATABASE);
      s.execute("CREATE DATABASE " + DATABASE);
    }
    // The pool the beans' data source stands for: one connection, which they never close.
    Connection shared = dataSource(DATABASE).getConnection();
    Connection kept = (Connection) proxy(Connection.class,
        (p, m, a) -> m.getName().equals("close") ? null : call(shared, m.getName(), m, a));
    source = (DataSource) proxy(DataSource.class, (p, m, a) -> kept);
    try (Statement s = shared.createStatement()) {
      for (String file : new String[] {"schema.sql", "data.sql"}) {
        s.execute(new String(Files.readAllBytes(Paths.get("023_ejb/sql", file)), "UTF-8"));
      }
    }
  }

  private static PGSimpleDataSource dataSource(String database) {
    PGSimpleDataSource ds = new PGSimpleDataSource();
    ds.setServerNames(new String[] {System.getenv().getOrDefault("PGHOST", "localhost")});
    ds.setUser(System.getenv().getOrDefault("PGUSER", "test"));
    ds.setPassword(System.getenv().getOrDefault("PGPASSWORD", "test"));
    ds.setDatabaseName(database);
    return ds;
  }

  public Context getInitialContext(Hashtable env) {
    return (Context) proxy(Context.class, (p, m, a) -> {
      if (m.getName().equals("lookup")) {
        return lookup((String) a[0]);
      }
      return null;
    });
  }

  private static Object proxy(Class type, InvocationHandler handler) {
    return Proxy.newProxyInstance(BeanContainer.class.getClassLoader(), new Class[] {type}, handler);
  }

  /** jdbc/DefaultPooledDS, or the home of java:comp/env/[name]Bean. */
  static Object lookup(String name) throws Exception {
    if (name.equals("jdbc/DefaultPooledDS")) {
      return source;
    }
    String type = name.substring(name.lastIndexOf('/') + 1, name.length() - 4);
    Class remote = Class.forName("ants.move.ejb." + type);
    Class bean = Class.forName("ants.move.ejb." + type + "Bean");
    return proxy(Class.forName("ants.move.ejb." + type + "Home"), (p, m, a) -> {
      if (!EntityBean.class.isAssignableFrom(bean)) { // a session bean: create()
        Object instance = bean.newInstance();
        call(instance, "ejbCreate", m, a);
        return proxy(remote, (q, n, b) -> call(instance, n.getName(), n, b));
      }
      String ejb = "ejb" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
      Object[] key = new Object[1];
      Object result = call(entity(bean, key), ejb, m, a);
      if (ejb.equals("ejbCreate")) {
        key[0] = result;
      }
      if (!(result instanceof Collection)) {
        return remote(remote, bean, result);
      }
      Collection remotes = new ArrayList();
      for (Iterator i = ((Collection) result).iterator(); i.hasNext();) {
        remotes.add(remote(remote, bean, i.next()));
      }
      return remotes;
    });
  }

  /** An entity instance whose context gives the key held in key[0]. */
  private static EntityBean entity(Class bean, Object[] key) throws Exception {
    EntityBean instance = (EntityBean) bean.newInstance();
    instance.setEntityContext((EntityContext) proxy(EntityContext.class,
        (p, m, a) -> m.getName().equals("getPrimaryKey") ? key[0] : null));
    return instance;
  }

  /** The remote object of one entity: each call loads a fresh instance and stores it after. */
  private static Object remote(Class remote, Class bean, Object key) {
    return proxy(remote, (p, m, a) -> {
      if (m.getName().equals("getPrimaryKey")) {
        return key;
      }
      EntityBean instance = entity(bean, new Object[] {key});
      if (m.getName().equals("remove")) {
        instance.ejbRemove();
        return null;
      }
      instance.ejbLoad();
      Object result = call(instance, m.getName(), m, a);
      instance.ejbStore();
      return result;
    });
  }

  private static Object call(Object instance, String name, Method m, Object[] a) throws Throwable {
    try {
      return instance.getClass().getMethod(name, m.getParameterTypes()).invoke(instance, a);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
