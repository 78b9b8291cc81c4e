package com.dorbevel;

public class PendingResponse
{
    /**
     * The slot number
     */
    public int slot;
    
    
    /**
     * The handler to deliver through, if any
     */
    public ServerHandler dispatcher;

    /**
     * The actual object to which we deliver
     */
    public AbstractJmsSession endpoint;
    
    

    /**
     * The message selector
     */
    public MessageSelector target;

    public long startTime;
    
    public long endTime;

    /**
     * The result, if any
     */
    public DorbevelMessage result;

    /**
     * The message type
     */
    public byte type;

    
    public PendingResponse (AbstractJmsSession endpoint, MessageSelector target, byte type)
    {
        this.endpoint = endpoint;
        this.target = target;
        this.type = type;
    }

    /**
     * With a dispatcher the message is forwarded with this slot and type; otherwise it is stored
     * and one thread waiting on this object is woken.
     */
    public void deliver (DorbevelMessage msg)
    {
        if (this.dispatcher != null)
            this.dispatcher.returnMessage (this.slot, msg, this.type);
        else
        {
            // Set before notify so a woken waiter finds the result.
            this.result = msg;

            synchronized (this)
            {
                notify ();
            }
        }
    }
}
