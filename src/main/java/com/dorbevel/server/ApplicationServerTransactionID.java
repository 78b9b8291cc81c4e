package com.dorbevel.server;

import javax.transaction.xa.Xid;

/**
 * A transaction id given by its format id, global id and branch qualifier, as the recovery log
 * names transactions.
 */
public class ApplicationServerTransactionID implements Xid
{
  private int formatId;
  private byte[] globalTransactionId;
  private byte[] branchQualifier;

  public ApplicationServerTransactionID(int formatId, byte[] globalTransactionId, byte[] branchQualifier)
  {
    this.formatId = formatId;
    this.globalTransactionId = globalTransactionId;
    this.branchQualifier = branchQualifier;
  }

  public int getFormatId()
  {
    return formatId;
  }

  public byte[] getGlobalTransactionId()
  {
    return globalTransactionId;
  }

  public byte[] getBranchQualifier()
  {
    return branchQualifier;
  }

  /**
   * The id as text: the format id, then the global id and the branch qualifier in hex.
   */
  public String format()
  {
    StringBuffer text = new StringBuffer().append(formatId).append(':');
    appendHex(text, globalTransactionId);
    appendHex(text.append(':'), branchQualifier);
    return text.toString();
  }

  private static void appendHex(StringBuffer text, byte[] bytes)
  {
    for (int i = 0; bytes != null && i < bytes.length; i++)
      text.append(Character.forDigit((bytes[i] >> 4) & 15, 16)).append(Character.forDigit(bytes[i] & 15, 16));
  }
}
