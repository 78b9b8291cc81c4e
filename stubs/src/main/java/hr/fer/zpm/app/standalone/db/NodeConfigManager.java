/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the distribution nodes
 * that this machine may connect to, read from nodes.config in the application directory:
 *   node.0.name=local
 *   node.0.db.database=isvu        (node.N.db.KEY: connection settings of the node's database)
 *   node.0.tunnel.db.port=5432     (node.N.tunnel.NAME.port: the port on this machine that the
 *                                   tunnel NAME leads to) */
package hr.fer.zpm.app.standalone.db;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.common.ArrayMap;
import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.common.PropertyManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class NodeConfigManager {

	public static final String CONFIG_FILENAME = "nodes.config";

	private static ArrayMap nodes = new ArrayMap();

	public static void init() throws CustomException {
		Properties props = new Properties();
		try {
			AppPropertyManager.loadProperties(AppPropertyManager.getApplicationPath(CONFIG_FILENAME), props, false);
		} catch (IOException e) {
			CustomException ce = new CustomException("Node configuration cannot be read");
			ce.setNextException(e);
			throw ce;
		}
		nodes = new ArrayMap();
		for (int i = 0; !PropertyManager.getProperty(props, "node." + i + ".name").equals(""); i++) {
			String prefix = "node." + i + ".";
			DistributionNode node = new DistributionNode(PropertyManager.getProperty(props, prefix + "name"));
			for (Iterator it = props.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (key.startsWith(prefix + "db.")) {
					node.database.props.setProperty(key.substring(prefix.length() + 3), PropertyManager.getProperty(props, key));
				} else if (key.startsWith(prefix + "tunnel.") && key.endsWith(".port")) {
					String name = key.substring(prefix.length() + 7, key.length() - 5);
					node.tunnels.put(name, new Tunnel(name, PropertyManager.getProperty(props, key)));
				}
			}
			nodes.put(node.getName(), node);
		}
	}

	public static ArrayMap getNodes() {
		return nodes;
	}

	public static class DistributionNode {
		private final String name;
		private final Database database = new Database();
		private final ArrayMap tunnels = new ArrayMap();

		DistributionNode(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Database getDatabase() {
			return database;
		}

		public ArrayMap getTunnels() {
			return tunnels;
		}
	}

	public static class Database {
		private final Properties props = new Properties();

		public Properties getProps() {
			return props;
		}
	}

	public static class Tunnel {
		private final String tunnelName;
		private final String port;

		Tunnel(String tunnelName, String port) {
			this.tunnelName = tunnelName;
			this.port = port;
		}

		public String getTunnelName() {
			return tunnelName;
		}

		public String getPort() {
			return port;
		}
	}
}
