/*
 * Lets a consumer's message delivery run as a Runnable. It passes the running thread's state and
 * the listener the target holds at run time.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;

import javax.jms.JMSException;

class DeliveryRunner implements Runnable {
    private final MessageImpl job;
    final MessageConsumerBase target;

    DeliveryRunner(MessageConsumerBase target, MessageImpl message) throws JMSException   {
        this.job = message;
        this.target = target;
    }
    
    public void run ()  {
        try {
            // run cannot throw checked exceptions, so a JMSException from delivery ends the run
            // quietly.
            target.deliverMessage (this.job, ThreadState.getCurrentState (), target.messageListener);
        } catch (JMSException e)  {
        }
    }
}
