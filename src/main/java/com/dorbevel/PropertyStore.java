package com.dorbevel;

/**
 * Named values that a config entry holds, such as the properties of a user-manager.
 */
public interface PropertyStore
{
}
