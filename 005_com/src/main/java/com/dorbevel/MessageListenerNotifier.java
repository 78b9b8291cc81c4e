/*
 * Runnable that names its thread, ignoring any failure, then calls target.notifyNext repeatedly
 * until it returns false.
 */
package com.dorbevel;

public class MessageListenerNotifier
	implements Runnable
{
	protected Connection2 target;
	protected long counter;

	public MessageListenerNotifier(Connection2 target)
	{
		this.target = target;
	}

	public void run()
	{
		try
		{
			Thread.currentThread().setName("ServerMessageListenerNotifier");
		}
		catch(Throwable _ouch)
		{
		}

		while(target.notifyNext(this))
			;
	}
}
