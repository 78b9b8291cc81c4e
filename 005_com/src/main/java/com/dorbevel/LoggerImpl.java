package com.dorbevel;

import com.dorbevel.util.Logger;

/**
 * Internal log message receiver.
 */

public class LoggerImpl implements Logger
{
}
