/*
 * Holds a servlet filter's configuration together with its instance, name and descriptor, and the
 * recorded modification times of two optional files, which isUpToDate compares with the files'
 * current times to decide whether the filter is still current.
 */
package com.dorbevel;

import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.http.deployment.FilterDescriptor;

import java.io.File;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;

public class ServletFilterHolder extends ServletConfigBase implements FilterConfig {
    WebAppContext server;

    File file;

    File dependencyFile;

    /**
     * Compared for exact equality with File.lastModified, so any change, even to an earlier time,
     * counts as out of date.
     */
    long lastModified;

    long dependencyLastModified;

    long checkedAt;

    public Filter filter;

    String filterName;

    FilterDescriptor descriptor;

    /**
     * While checkedAt lies ahead of the current time, no file is examined. Otherwise both files
     * must keep their recorded timestamps, and a null file counts as unchanged.
     */
    public boolean isUpToDate() {
        if (checkedAt > HttpDateFormat.currentTimeLong)
            return true;

        boolean result = false;
        result = (
            (file == null || file.lastModified() == lastModified) && (dependencyFile == null || dependencyFile.lastModified()
                                                                                             == dependencyLastModified));
        return result;
    }

    public String getFilterName() {
        return filterName;
    }

    /**
     * Leaves the files, timestamps and filter unset, so with both files null isUpToDate reports
     * true.
     */
    public ServletFilterHolder(WebAppContext server, Properties props, String filterName, FilterDescriptor descriptor) {
        super(server, props);
        this.server = server;
        this.filterName = filterName;
        this.descriptor = descriptor;
    }
}
