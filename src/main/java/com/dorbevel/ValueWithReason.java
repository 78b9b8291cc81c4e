/*
 * Pairs a value with a context and a required reason string. The constructor rejects a null reason
 * and any ClassFileCodec value.
 */
package com.dorbevel;

public class ValueWithReason
{
	public Object value;
	public Object context;
	public String reason;

	public ValueWithReason(Object value,Object context,String reason)
	{
		if(value instanceof ClassFileCodec)
			throw new IllegalArgumentException("Use ClassData, not ClassSerialization");

		if(reason==null)
			throw new NullPointerException("reason was null");

		this.value=value;
		this.context=context;
		this.reason=reason;
	}
}
