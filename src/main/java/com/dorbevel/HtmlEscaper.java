package com.dorbevel;

public class HtmlEscaper
{
  public static String escapeHtml(String paramString)
  {
    if ( paramString == null ) {
      return null;
    }

    if ( paramString.indexOf(38) >= 0 ) {
      paramString = StringUtils.replaceChar(paramString, '&', "&amp;");
    }

    if ( paramString.indexOf(60) >= 0 ) {
      paramString = StringUtils.replaceChar(paramString, '<', "&lt;");
    }

    if ( paramString.indexOf(62) >= 0 ) {
      paramString = StringUtils.replaceChar(paramString, '>', "&gt;");
    }

    if ( paramString.indexOf(10) >= 0 ) {
      paramString = StringUtils.replaceChar(paramString, '\n', "<br>");
    }

    return paramString;
  }
}
