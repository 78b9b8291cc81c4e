/* Stand-in for the outside framework hr.fer.zpm (no registry serves it). The real manager opens SSL
 * tunnels to remote nodes; here every tunnel is a direct connection to this machine, so the local
 * port of a tunnel is the port that it leads to. */
package hr.fer.zpm.app.standalone.ssl.client;

import hr.fer.zpm.app.standalone.db.NodeConfigManager;
import hr.fer.zpm.common.CustomException;

import java.util.HashMap;
import java.util.Map;

public class ClientTunnelManager {

	private static Map localPorts = new HashMap();

	public static void init() {
		localPorts = new HashMap();
	}

	public static void createTunnel(String nodeName, NodeConfigManager.Tunnel tunnel) throws CustomException {
		if (!tunnel.getPort().matches("[0-9]+")) {
			throw new CustomException("Tunnel " + tunnel.getTunnelName() + " of node " + nodeName + " has no port");
		}
		localPorts.put(nodeName + "/" + tunnel.getTunnelName(), tunnel.getPort());
	}

	public static String getLocalPort(String nodeName, String tunnelName) {
		return (String) localPorts.get(nodeName + "/" + tunnelName);
	}
}
