/*
 * Emits page source that writes the session id for URL encoding, but only for pages whose
 * isDeferredSyntax is set. Precompiled pages write ";jsessionid=" and the id when the id did not
 * come from a cookie. Other pages call writeURLEncoding, passing __coreOut at body level 0 while
 * out is still __coreOut.
 */
package com.dorbevel;

import com.dorbevel.server.http.jsp.JSPCompilationException;

import java.io.IOException;
import java.io.PrintWriter;

public class JspUrlEncodingGenerator extends ConfigNode {
    
    public void compile(JspPageCompiler compiler) throws JSPCompilationException {
        if(compiler.pageInfo.isDeferredSyntax == false) return;

        // Without declared session use, the generated code fetches an existing session but never
        // creates one.
        if(compiler.usesSession==false)
            compiler.serviceBody.append9("session = request.getSession(false);\n");

        if(compiler.precompiled)
            compiler.serviceBody.append9(
"\tif(session != null && !request.isRequestedSessionIdFromCookie()) { out.write(\";jsessionid=\"); out.write(session.getId()); }\n");
        else {
            compiler.serviceBody.append9("\tif(session != null)\n\t{\n");

            if(compiler.bodyLevel==0)
                compiler.serviceBody.append9(
                    "\t\tif(out == __coreOut) com.norradex.http.OrionHttpJspPage.writeURLEncoding(request, __coreOut, session);\n\t\telse\n");

            compiler.serviceBody.append9(
                "\t\t\tcom.norradex.http.OrionHttpJspPage.writeURLEncoding(request, out, session);\n\t\t}\n");
        }
    }
    
    public void writeXml(PrintWriter pw, String prefix)
        throws IOException
    {
    }
}
