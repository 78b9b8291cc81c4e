/*
 * Relays an error response stream until it ends or fails, swallowing I/O errors, then closes the
 * connection context. In finally, under the context lock, the first relay to finish only clears
 * reusable, and the one that finds it already false releases the context to the load balancer.
 */
package com.dorbevel;

import java.io.IOException;

public class ErrorResponseThread extends AbstractStreamRelay 
{  
    public ErrorResponseThread(ConnectionHandler context) 
    {
        super(context);
    }

    public void run() 
    {
        try
        {
            try {
                relayData(buffer,0);
            } catch (IOException e)
            {
            } 
    
            closed = true;
    
            // close error response connection
            context.close();
        } 
        finally 
        {
            synchronized (context) 
            {
                if (context.reusable) 
                {
                    context.reusable = false;
                }
                else 
                {
                    // release connection context
                    context.loadBalancer.releaseContext(context);
                }
            }            
        }
        
    }
    
}
