/*
 * Chain node whose next links to the following node in a bucket and whose hash caches the value
 * ExternalHashSet stores.
 */
package com.dorbevel.util;

public class Link {
    int hash;

    public Link next;
}
