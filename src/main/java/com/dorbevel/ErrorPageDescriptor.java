/*
 * Holds one error-page mapping, made of an HTTP error code or an exception type plus a location,
 * and writes it as an error-page XML element. The setters keep the two choices exclusive: setting
 * a code clears the exception type, and setting an exception type resets the code to -1. The
 * constructor stores all three arguments as given, so both can be set at once; writeXml then uses
 * the exception type.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

public
class ErrorPageDescriptor
implements XmlWritable {
  protected int errorCode;
  protected String exceptionType;
  protected String location;

  public int getErrorCode() {
    return errorCode;
  }

  public String getExceptionType() {
    return exceptionType;
  }

  public String getLocation() {
    return location;
  }


  /**
   * write this descriptor as an error-page element
   */
  public void writeXml(PrintWriter writer, String tab) {
    writer.println(tab+"<error-page>");
    // An exception type takes precedence over a code. When neither is set (code 0 or -1), 501 is
    // written.
    if(exceptionType!=null) {

      writer.println(tab+"\t<exception-type>"+XMLUtils.escapeXml(exceptionType)+"</exception-type>");
    } else if(errorCode!=0 && errorCode!=-1) {
      writer.println(tab+"\t<error-code>"+errorCode+"</error-code>");
    } else {
      writer.println(tab+"\t<error-code>501</error-code>");
    }
    // The location is optional. Text values go through XMLUtils.escapeXml before being written.
    if(location!=null)writer.println(tab+"\t<location>"+XMLUtils.escapeXml(location)+"</location>");
    writer.println(tab+"</error-page>");
  }

  public void setErrorCode(int errorCode) {
    this.exceptionType = null;
    this.errorCode = errorCode;
  }

  public void setExceptionType(String exceptionType) {
    // -1 marks "no code", one of the two values writeXml treats as unset.
    this.errorCode = -1;
    this.exceptionType = exceptionType;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  private final void initDefaults() {
    this.errorCode = -1;
  }
  public ErrorPageDescriptor(int errorCode, String exceptionType, String location) {
    initDefaults();
    // This overwrites the -1 from initDefaults, so the stored code is always the argument.
    this.errorCode = errorCode;
    this.exceptionType = exceptionType;
    this.location = location;
  }
}
