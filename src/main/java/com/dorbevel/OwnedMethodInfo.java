package com.dorbevel;

import com.dorbevel.util.ByteString;

/**
 * A MethodInfo that also records the class owning it.
 */
public class OwnedMethodInfo extends MethodInfo
{
	/**
	 * ShrunkCodeAttribute casts its method to this type to print the owner.
	 */
	public ClassNode owner;

	public OwnedMethodInfo(ByteString name,ByteString desc,int accessFlags,ClassNode owner)
	{
		super(name,desc,accessFlags);
		this.owner=owner;
	}
}
