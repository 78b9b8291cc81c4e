/*
 * Declares a single setter that hands an implementer a Logger.
 */
package com.dorbevel;

import com.dorbevel.util.Logger;

public interface LoggerAware
{
  public void setLogger(Logger l);
}
