/*
 * Shared base for filter and validator descriptors, holding a class name, an icon and an ordered,
 * growable array of init parameters. Subclasses fill these while parsing and call writeParameters
 * from their _fy. Each parameter add or removal passes that parameter's _av value to _do.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel._na;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.util.AbstractDescribable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public abstract class WebComponentDescriptor extends AbstractDescribable implements _na
{
    public void setClassName(String s)
    {
        className = s;
    }

    public String getClassName()
    {
        return className;
    }

    public void setIcon(IconDescriptor icondescriptor)
    {
        icon = icondescriptor;
    }

    public IconDescriptor getIcon()
    {
        return icon;
    }

    /**
     * Builds a fresh Properties keyed by each parameter's _av value, so a later parameter with the
     * same key replaces an earlier one. Properties throws NullPointerException on a null key or
     * value.
     */
    public Properties getInitParameterProperties()
    {
        Properties properties = new Properties();
        for(int i = 0; i < parameterCount; i++)
            properties.put(parameters[i]._av(), parameters[i].getValue());

        return properties;
    }

    public boolean hasParameters()
    {
        if(parameterCount > 0)
            return true;
        else
            return false;
    }

    public void writeParameters(PrintWriter out, String indent)
    {
        for(int i = 0; i < parameterCount; i++)
            parameters[i]._fy(out, indent);

    }

    /**
     * Shifts the later entries one slot left. For example, with three parameters, removing index 0
     * copies two entries down and leaves a count of 2.
     */
    public void removeParameter(int i)
    {
        AbstractDescribable comp = parameters[i];
        System.arraycopy(parameters, i + 1, parameters, i, parameterCount - i - 1);
        parameterCount--;
        _do("initParameters", comp._av(), null);
    }

    /**
     * Returns a new list, so editing it leaves the parameters unchanged. When there are no
     * parameters it returns the shared immutable empty list instead.
     */
    public List getParameters()
    {
        if(parameterCount == 0)
            return Collections.EMPTY_LIST;
        java.util.List list = new ArrayList();
        for(int i = 0; i < parameterCount; i++)
            list.add(parameters[i]);

        return list;
    }

    /**
     * The array starts with four slots and doubles when full, so adding a fifth parameter grows it
     * to eight.
     */
    public void addParameter(WebComponentParameter parameter)
    {
        if(parameters == null)
            parameters = new WebComponentParameter[4];
        if(parameters.length <= parameterCount)
        {
            WebComponentParameter ainitialparameter[] = new WebComponentParameter[parameters.length * 2];
            System.arraycopy(parameters, 0, ainitialparameter, 0, parameters.length);
            parameters = ainitialparameter;
        }
        parameters[parameterCount++] = parameter;
        _do("initParameters", null, parameter._av());
    }

    public WebComponentDescriptor()
    {
    }

    public abstract void _fy(PrintWriter printwriter, String s)
        throws IOException;

    private String className;
    private IconDescriptor icon;
    /**
     * Only the first parameterCount slots hold parameters, kept in the order they were added.
     */
    private WebComponentParameter parameters[];
    private int parameterCount;
}
