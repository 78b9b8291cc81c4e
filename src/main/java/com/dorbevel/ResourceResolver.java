/*
 * Contract that maps a path specification string to a URL.
 */
package com.dorbevel;

import java.net.URL;

public interface ResourceResolver {
    public URL resolve(String pathSpec);
}
