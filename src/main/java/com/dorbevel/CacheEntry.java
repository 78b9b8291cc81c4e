package com.dorbevel;

/**
 * Bit 0 has to be set on access for an entry to survive the next eviction scan.
 */
public class CacheEntry
{
    /**
     * Flags; an entry whose lowest bit is clear is evicted on the next scan.
     */
    public
    byte accessFlags;
}
