/*
 * Predicate over JMS messages: accept returns true for a message that passes.
 */
package com.dorbevel;

import javax.jms.Message;

  public
 interface MessageFilter
 {
  public boolean accept(Message m);
 }
