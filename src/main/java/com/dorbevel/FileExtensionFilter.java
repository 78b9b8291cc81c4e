package com.dorbevel;

import java.io.File;
import java.util.List;

public class FileExtensionFilter
        implements Matcher
{
    private List extensions;
    private boolean directories;

    public boolean matches(Object o)
    {
        File file = (File) o;

        if (file.isDirectory() != directories) {
            return false;
        }
        String s = file.getName();

        // The extension is everything after the first dot, so "a.tar.gz" gives "tar.gz". A name
        // without a dot is compared whole. A null list accepts every name.
        return (extensions == null) || (extensions.contains(s.substring(s.indexOf('.') + 1)));
    }

    public FileExtensionFilter(List list, boolean matchDirectories)
    {
        extensions = list;
        directories = matchDirectories;
    }
}
