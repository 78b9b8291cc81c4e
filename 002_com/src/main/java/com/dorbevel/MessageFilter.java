package com.dorbevel;

import javax.jms.Message;

/**
 * Decides whether a message is accepted.
 *
 */

public interface MessageFilter
{

	public boolean accepts (Message message);


}
