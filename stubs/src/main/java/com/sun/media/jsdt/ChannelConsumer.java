/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * receives the data sent on a channel.
 */
package com.sun.media.jsdt;

public interface ChannelConsumer {

	void dataReceived(Data data);
}
