/*
 * Defines a single callback that receives a Logger to configure.
 */
package com.dorbevel;

import com.dorbevel.util.Logger;

public interface LoggerInitializer {
    void initLogger(Logger logger);
}
