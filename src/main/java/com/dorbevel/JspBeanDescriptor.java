/*
 * Public-field holder describing one bean, whose character buffer is created at construction and
 * so is non-null afterward.
 */
package com.dorbevel;

import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.util.CharString;

public class JspBeanDescriptor
{
    public CharString buffer;
    public JSPBeanInfo beanInfo;
    public String name;
    public String typeName;
    public String description;

    public JspBeanDescriptor() {
        this.buffer = new CharString(20);
    }
}
