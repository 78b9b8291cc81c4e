/*
 * Abstract ByteString store keyed by int ids: store returns the id that load and remove accept;
 * every operation may throw IOException.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;

public abstract class ByteStringStore
{
	public abstract int store(ByteString s)
		throws IOException;

	public abstract ByteString load(int id)
		throws IOException;

	public abstract void remove(int id)
		throws IOException;

	public abstract void close()
		throws IOException;

	public abstract int[] listIds()
		throws IOException;

	public abstract void sync()
		throws IOException;
}
