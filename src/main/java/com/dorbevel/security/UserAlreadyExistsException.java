package com.dorbevel.security;

/**
 * Thrown when a user is created under a name that is already taken.
 */
public class UserAlreadyExistsException extends Exception
{
}
