package com.dorbevel;

/**
 * Abstract marker class.
 */
abstract public class AbstractMarker
{
}
