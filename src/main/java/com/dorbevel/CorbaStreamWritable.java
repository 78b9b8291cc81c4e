/*
 * Lets an object marshal itself directly onto a CORBA output stream.
 */
package com.dorbevel;

import java.rmi.RemoteException;

import org.omg.CORBA.portable.OutputStream;

public interface CorbaStreamWritable
{
  void writeTo(OutputStream outputStream) throws RemoteException;
}
