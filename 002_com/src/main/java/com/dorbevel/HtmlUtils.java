package com.dorbevel;

public class HtmlUtils
{
  public static String escapeHtml (String text)
  {
    if (text == null)
      return null;

    int    pos = text.indexOf('&');
    if (pos >= 0)
      text = StringUtils.replaceChar (text, '&', "&amp;");

    pos = text.indexOf('<');
    if (pos >= 0)
      text = StringUtils.replaceChar (text, '<', "&lt;");

    pos = text.indexOf ('>');
    if (pos >= 0)
      text = StringUtils.replaceChar (text, '>', "&gt;");

    pos = text.indexOf ('\n');
    if (pos >= 0)
      text = StringUtils.replaceChar (text, '\n', "<br>");

    return text;
  }
}
