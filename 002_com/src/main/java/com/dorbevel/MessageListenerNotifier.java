/*
 * Runs in the background to expire the pending calls of a destination. Holding the registry's
 * lock, it completes each call whose deadline has passed with null, then waits on that lock until
 * the earliest remaining deadline. When the pending list is empty it clears the registry's
 * notifierThread reference and returns, still under the same lock.
 */
package com.dorbevel;

import java.util.List;

public class MessageListenerNotifier
    implements Runnable
{
    protected DestinationBase registry;

    protected long nextWakeTime;

    public MessageListenerNotifier(DestinationBase registry)
    {
        this.registry = registry;
    }

    public void run()
    {
        while (true)
        {
            try
            {
                Thread.currentThread().setName("ServerMessageListenerNotifier");
            }
            catch (Throwable t)
            {
            }

            long currentTime = System.currentTimeMillis();
            long nextCheckTime = 0;

            synchronized (registry.lock)
            {
                if (registry.pendingCalls.isEmpty())
                {
                    registry.notifierThread = null;
                    break;
                }

                for (int i = 0; i < registry.pendingCalls.size(); i++)
                {
                    PendingCall call = (PendingCall) registry.pendingCalls.get(i);

                    // lastUsed acts as a deadline in milliseconds; a call with 0 or less never
                    // times out here.
                    if ((call.lastUsed > 0) && (call.lastUsed < currentTime))
                    {
                        // the call has timed out
                        call.complete(null);

                        registry.pendingCalls.remove(call);

                        // Removing an entry shifts the later entries down, so the index steps back
                        // to visit the next call.
                        i--;
                        continue;
                    }

                    // Keeps the earliest deadline: at now=1000 with deadlines 1500 and then 1200,
                    // it takes 1500, then 1200, and sleeps 200 ms.
                    if ((call.lastUsed > 0) && ((nextCheckTime < currentTime) || (nextCheckTime > call.lastUsed)))
                        nextCheckTime = call.lastUsed;
                }

                // With no deadlines at all, it checks again in 5 seconds.
                if (nextCheckTime == 0)
                    nextCheckTime = currentTime + 5000;

                nextWakeTime = nextCheckTime;

                long sleep = nextCheckTime - currentTime;

                if (sleep > 0)
                {
                    try
                    {
                        // wait releases the lock, so other threads can add calls or notify the
                        // lock to wake the loop early.
                        registry.lock.wait(sleep);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    }
}
