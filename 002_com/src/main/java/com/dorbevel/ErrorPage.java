/*
 * Web error-page entry, keyed either by an HTTP error code or by an exception type, that writeXml
 * prints as an error-page element.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

/**
 *   An error page element.
 *
 */
public
class ErrorPage implements XmlWritable {


// Attributes: //////////////////////////////////////////////////////////////

    protected int               errorCode       = -1;
    protected String            exceptionType;
    protected String            location;

// Public Members: //////////////////////////////////////////////////////////
    public
    void setLocation(String loc){
	this.location = loc;
    }
    public
    ErrorPage (int code, String exType, String location) {
            errorCode       = code;
            exceptionType   = exType;
            this.location   = location;
    }

    public
    int getErrorCode() {
            return errorCode;
    }

    /**
     * Setting a code clears the exception type, and setting an exception type resets the code to
     * -1, so the setters keep only one key; the constructor stores both as given.
     */
    public
    void setErrorCode(int code) {
            exceptionType   = null;
            errorCode       = code;
    }

    public
    String getExceptionType() {
            return exceptionType;
    }

    public
    void setExceptionType(String exceptionType) {
            errorCode                       = -1;
            this.exceptionType      = exceptionType;
    }

// XmlWritable /////////////////////////////////////////////////////////

    public void
    writeXml (PrintWriter o, String indentString) {
            o
            .println(indentString + "<error-page>");

            // An exception type takes precedence over the code. A code of 0 or -1 counts as unset,
            // and 501 is written instead; new ErrorPage(0, null, "/e.jsp") writes code 501 and
            // that location.
            if (exceptionType != null) {
                o
                .println(indentString + "\t<exception-type>" + XMLUtils.encode(exceptionType) + "</exception-type>");
            } else 
	    if (errorCode != 0 && errorCode != -1) {
                o
                .println(indentString + "\t<error-code>" + errorCode + "</error-code>");
            }else{
                 o
                .println(indentString + "\t<error-code>" + 501 + "</error-code>");

	    }

            // The location element is omitted when location is null.
            if (location != null) {
                o
                .println(indentString + "\t<location>" + XMLUtils.encode(location) + "</location>");
            }

            o
            .println(indentString + "</error-page>");
    }
    public
    String getLocation() {
       return location;
    }
}
