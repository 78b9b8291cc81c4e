/*
 * Carries one mutable public byte, zero until assigned.
 */
package com.dorbevel;

public
class ByteHolder
{
    public byte     value;

    public ByteHolder()
    {
    }
}
