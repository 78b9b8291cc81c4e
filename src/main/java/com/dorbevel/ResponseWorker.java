/*
 * Carries the server-to-client half of a proxied connection, relaying the streams set by
 * ProxyWorker until they end or fail, then closing the handler. The bothWorkersRunning handoff
 * lets only the last worker to finish release the handler.
 */
package com.dorbevel;

import java.io.IOException;

public class ResponseWorker
extends StreamRelay
{
    public void run()
    {
        try {
            try
            {
                relayStream( buffer, 0 );
            }
            catch( IOException e )
            { }
            finished = true;
            handler.close();
        }
        finally
        {
            synchronized( handler ) {
                if( handler.bothWorkersRunning ) {
                    handler.bothWorkersRunning = false;
                }
                else
                {
                    handler.balancer.releaseSocketHandler( handler );
                }
            }
        }
    }
    
    public ResponseWorker( ProxyChannel handler )
    {
        super( handler );
    }
}
