/*
 * Plain holder for a bound value, its descriptor, its last-access time and its expiry time.
 */
package com.dorbevel;

public class BindingEntry
{
    public long lastAccess;
    public long expires;
    public RemoteInterfaceScanner descriptor;
    public Object value;
}
