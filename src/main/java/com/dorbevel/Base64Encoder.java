package com.dorbevel;

/**
 * Base64 as HTTP basic authentication, the licence file and the load balancer's route tokens use
 * it; the work is the platform's.
 */
public class Base64Encoder
{
  private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /**
   * The character for the six bits of value.
   */
  public static char toBase64Char(int value)
  {
    return alphabet[value & 0x3f];
  }

  /**
   * The bytes the text encodes; IllegalArgumentException if it is no base64.
   */
  public static byte[] decode(char[] text)
  {
    return java.util.Base64.getMimeDecoder().decode(new String(text));
  }
}
