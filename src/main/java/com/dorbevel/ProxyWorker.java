/*
 * Carries the client-to-server half of a proxied connection. It sets the client socket timeout,
 * gets a backend socket from the balancer, and hands the server input and client output to the
 * response handler, which it starts on the balancer's thread pool. It then relays the client's
 * bytes to the server. This worker and ResponseWorker share bothWorkersRunning under the handler's
 * lock: the first to finish clears it, and the second returns the handler to the balancer.
 */
package com.dorbevel;

import java.io.IOException;

public class ProxyWorker
extends StreamRelay
{
    public void run()
    {
        try {
            try
            {
                handler.clientSocket.setSoTimeout( handler.balancer.getPort()*1000 );
                
                handler.serverSocket = handler.balancer.acquireSocket( null, handler.clientSocket.getInetAddress(), null, handler );
                output = handler.serverSocket.getOutputStream();
                
                handler.responseHandler.setStreams( handler.serverSocket.getInputStream(), handler.clientSocket.getOutputStream() );
                // Set before the launch, so whichever worker finishes first finds it true.
                handler.bothWorkersRunning = true; // Started ResponseWorker

                handler.balancer.getThreadPool().launch( handler.responseHandler );
                relayStream( buffer, 0 );
            }
            catch( IOException e ) {
            }   
            catch( InterruptedException e ) {
                // Interrupted while waiting for a backend socket, so the client receives a bare
                // 503 response.
                try { handler.clientSocket.getOutputStream().write( "HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes() ); }
                catch( IOException ee ) {}
            }
            finished = true;
            try
            {
                // Without a server stream only the client socket can be closed; a failure while
                // closing closes the whole handler.
                if( output == null ) handler.clientSocket.close();
                else output.close();
            }
            catch( IOException e ) { 
                handler.close();
            }
        }
        finally
        {
            synchronized( handler ) {
                // If socket acquisition failed, the flag was never set, so this worker releases
                // the handler itself.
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
    
    public ProxyWorker( ProxyChannel handler )
    {
        super( handler );
    }
}
