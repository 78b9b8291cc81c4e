/*
 * Base for access rules: the constructor fixes an allow or deny verdict from a mode string, and
 * the two helpers turn a host name or a packed IPv4 int into an InetAddress for the subclass's
 * matches test, treating unresolvable input as no match.
 */
package com.dorbevel;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class AccessRule
{
  public final boolean allowed;

  /**
   * A null mode means allow; other values must equal allow or deny exactly, case included.
   */
  public AccessRule(String mode)
    throws InstantiationException
  { if(mode != null)
    { if(mode.equals("allow"))
        allowed = true;
      else if(mode.equals("deny"))
        allowed = false;
      else
        throw new InstantiationException("Illegal mode value: '" + mode + "', " +
          "legal values are allow and deny.");
    }
    else
      allowed = true;
  }

  public abstract boolean matches(InetAddress remoteHost);

  public boolean matchesHost(String remoteName)
  { try
    { return matches(InetAddress.getByName(remoteName));
    }
    catch(java.net.UnknownHostException e)
    { return false;
    }
  }

  /**
   * Unpacks the big-endian int into a dotted quad, e.g. 0xC0A8010A into 192.168.1.10.
   */
  public boolean matchesIp(int remoteIp)
  { try
    { return matches(InetAddress.getByName(
        ((remoteIp >> 24) & 255) + "." + ((remoteIp >> 16) & 255) + "." +
        ((remoteIp >> 8) & 255) + "." + (remoteIp & 255)));
    }
    catch(java.net.UnknownHostException e)
    { return false;
    }
  }
}
