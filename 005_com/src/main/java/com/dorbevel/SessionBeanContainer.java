package com.dorbevel;

import com.dorbevel.server.ejb.SessionContainer;

/**
 * Base class for session bean containers.
 */
public abstract class SessionBeanContainer extends AbstractEJBHome implements SessionContainer
{
}
