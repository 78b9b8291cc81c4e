/*
 * Escapes &, < and > as HTML entities and turns newlines into <br>; null input returns null.
 */
package com.dorbevel;

public class HtmlEscaper
{
  public static String escapeHtml(String text)
  {
    if ( text == null ) {
      return null;
    }

    // Ampersands are replaced first so the & in entities added later is not escaped again.
    if ( text.indexOf(38) >= 0 ) {
      text = StringUtils.replaceChar(text, '&', "&amp;");
    }

    if ( text.indexOf(60) >= 0 ) {
      text = StringUtils.replaceChar(text, '<', "&lt;");
    }

    if ( text.indexOf(62) >= 0 ) {
      text = StringUtils.replaceChar(text, '>', "&gt;");
    }

    if ( text.indexOf(10) >= 0 ) {
      text = StringUtils.replaceChar(text, '\n', "<br>");
    }

    return text;
  }
}
