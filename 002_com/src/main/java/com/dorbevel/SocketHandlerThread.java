/*
 * Forwards client data to a backend chosen by the load balancer: it sets a read timeout on the
 * client socket, opens the backend socket, hands the backend input and client output to the
 * context's output worker in the thread pool, and relays the client stream itself. The reusable
 * flag, set before the worker starts and checked under the context lock in finally, lets whichever
 * side finishes second release the context.
 */
package com.dorbevel;

import java.io.IOException;
import java.net.Socket;

public class SocketHandlerThread extends AbstractStreamRelay 
{  
    public SocketHandlerThread(ConnectionHandler context) 
    {
        super(context);
    }

    public void run() 
    {
        try
        {
            try 
            {
                // 15 * 1000 ms gives a 15 second limit on each read from the client.
                context.clientSocket.setSoTimeout(15*1000);
                
                Socket serverSocket = context.loadBalancer.openServerConnection(null, context.clientSocket.getInetAddress(), null, context);
                context.serverSocket = serverSocket;            
                                                
                output = serverSocket.getOutputStream();
                
                context.outputWorker.attachStreams(serverSocket.getInputStream(), context.clientSocket.getOutputStream());
                
                context.reusable = true;
                
                context.loadBalancer.getThreadPool().launch(context.outputWorker);
                
                // enter forwarding loop
                relayData(buffer,0);
            } 
            catch (IOException e)
            {
            } 
            catch (InterruptedException e)
            {
                try {
                    // An interruption is answered to the client with a bare 503 response.
                    context.clientSocket.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes());
                } catch (IOException io) {
                }                
            } 
    
            closed = true;
    
            try {
                 output.close();
    
                 
            } catch (IOException close) {
                // If closing the backend output fails, the whole context is closed instead.
                context.close();
            }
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
