package com.dorbevel;

import javax.jms.Message;

/**
 * Implementations decide from the message alone and receive no other context.
 */
public interface MessageFilter
{
  /**
   * Returns whether the message should be accepted
   * @return true if message should be accepted
   */
  public boolean accept(Message message);
}
