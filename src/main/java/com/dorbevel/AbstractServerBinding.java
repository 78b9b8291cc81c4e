/*
 * Method binding base that stores a BeanRemoteWrapper beside the signature and return type passed
 * to ClassMethodBinder.
 */
package com.dorbevel;

public abstract class AbstractServerBinding extends ClassMethodBinder
{
  protected BeanRemoteWrapper context;

  public AbstractServerBinding (BeanRemoteWrapper ctx, String methodSig, Class returnType)
  {
    super (methodSig,returnType);
    this.context = ctx;
  }
}
