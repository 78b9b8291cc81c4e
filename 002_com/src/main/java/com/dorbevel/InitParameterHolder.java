/*
 * Exposes a servlet context together with a set of init parameters, answering name and value
 * lookups from the Properties given at construction and treating a null Properties as holding no
 * parameters.
 */
package com.dorbevel;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

public class InitParameterHolder {

    Properties initParameters;
    ServletContext servletContext;

    public InitParameterHolder(ServletContext ctx, Properties init_parameters) {
        servletContext = ctx;
        initParameters = init_parameters;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * A null Properties yields an empty enumeration rather than null, so callers can iterate the
     * names without a check.
     */
    public Enumeration getInitParameterNames() {
        if (initParameters == null) {
            return java.util.Collections.enumeration(java.util.Collections.EMPTY_LIST);
        } else {
            return java.util.Collections.enumeration(initParameters.keySet());
        }
    }

    public String getInitParameter(String key) {
        if (initParameters == null) {
            return null;
        } else {
            return initParameters.getProperty(key);
        }
    }
}
