package com.dorbevel;

import javax.servlet.jsp.JspEngineInfo;

/*
* Tells what version of JSP the engine conforms to. (1.2)
* 
**/

public class JspEngineInfoImpl extends JspEngineInfo
{
    /**
    * Return the JSP version that this engine implementation 
    * conforms to.  In our case, 1.2
    **/
    public String getSpecificationVersion()
    {
        // Fixed value; no configuration changes it.
        return "1.2";
    }
}
