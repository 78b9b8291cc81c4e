package com.dorbevel;

/**
 * Empty class with no members, state or behaviour.
 */
public class ReservedMarker  
{
}
