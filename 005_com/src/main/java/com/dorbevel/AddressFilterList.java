/*
 * Ordered list of address filters: isAllowed returns the allow flag of the first filter matching
 * the address, else defaultAllow.
 */
package com.dorbevel;

import java.net.InetAddress;
import java.util.AbstractList;

public class AddressFilterList extends AbstractList
	implements TextPageWriter
{
	private LogWriterBase filters[] = new LogWriterBase[0];
	private boolean      defaultAllow;

	public Object get(int index)
	{
		return filters[index];
	}

	public int size()
	{
		return filters.length;
	}

	public boolean isAllowed(InetAddress address)
	{
		String s = null;
		byte[] bytes = address.getAddress();
		int i = (((char)bytes[0] & 0xff) << 24)
							+ (((char)bytes[1] & 0xff) << 16)
							+ (((char)bytes[2] & 0xff) << 8)
							+ ((char)bytes[3] & 0xff);
		for (int j = 0; j < filters.length; j++)
		{
			if (filters[j] instanceof NetworkLogWriter)
			{
				if (s == null)
				{
					s = address.getHostName();
				}
				if (filters[j].matches(s))
				{
					return filters[j].allow;
				}
			} else if (filters[j].matches(i))
			{
				return filters[j].allow;
			}
		}

		return defaultAllow;
	}
}
