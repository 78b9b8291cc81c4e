/*
 * Matcher that accepts a File only when its directory status equals the configured flag. When an
 * extension list is given, the text after the first dot in the name must also be in that list.
 */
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
        String name = file.getName();

        // A null list accepts every name. Everything after the first dot counts, so "a.tar.gz" is
        // checked as "tar.gz", and a name with no dot is checked whole.
        return (extensions == null) || (extensions.contains(name.substring(name.indexOf('.') + 1)));
    }

    public FileExtensionFilter(List list, boolean matchDirectories)
    {
        extensions = list;
        directories = matchDirectories;
    }
}
