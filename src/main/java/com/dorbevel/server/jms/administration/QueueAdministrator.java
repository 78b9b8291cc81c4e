/*
 * Declares the remote calls for administering one JMS queue: reading its name, and reading its
 * messages as a byte array, which may fail with IOException.
 */
package com.dorbevel.server.jms.administration;

import com.dorbevel.MessageImpl;
import com.dorbevel.QueueDestination;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Remote view of one JMS queue.
 */
public interface QueueAdministrator extends java.rmi.Remote
{
  public byte[] getMessageData() throws IOException;
  public String getName();
}
