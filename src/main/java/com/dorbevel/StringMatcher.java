/*
 * Yes-or-no test on a string, decided by each implementation.
 */
package com.dorbevel;

public interface  StringMatcher
{
    public boolean matches(String input);
}
