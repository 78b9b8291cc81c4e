/*
 * Interface with one method, dispose(), taking and returning nothing.
 */
package com.dorbevel;

public interface Disposable
{
    void dispose();
}
