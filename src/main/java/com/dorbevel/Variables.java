/*
 * Named-variable store read as string, double or int, with a definedness test and double writes.
 */
package com.dorbevel;

public interface Variables {

    public String getString2(String name);

    public double getDouble2(String name);

    public int getInt2(String name);

    public boolean isDefined(String name);

    public void setDouble2(String name, double value);

}
