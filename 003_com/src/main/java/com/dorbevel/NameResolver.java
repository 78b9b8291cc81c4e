package com.dorbevel;

/**
 * A resolver that derives a name from the given local variables.
 */
public interface NameResolver extends Resolver
{
   public String resolveName(Variables locals);
}
