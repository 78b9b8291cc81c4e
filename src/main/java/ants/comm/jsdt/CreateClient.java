package ants.comm.jsdt;

/**
 * The JSDT client with which ServerRun creates the session and its channels.
 */
public class CreateClient extends JSDTClient {

	public CreateClient(String name) {
		super(name);
	}
}
