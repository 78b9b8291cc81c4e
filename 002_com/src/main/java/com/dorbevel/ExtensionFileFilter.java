/*
 * File chooser filter that accepts a file when its full path ends with any of the given suffixes,
 * and accepts directories only if the constructor flag allows it. Matching is a case-sensitive
 * endsWith, so "ejb-jar.xml" also matches whole file names. With an empty suffix array, no file
 * passes.
 */
package com.dorbevel;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {
    private String[] extensions;
    private boolean acceptDirectories;
    private String description;
    public String getDescription() {
        return description;
    }
    public ExtensionFileFilter(String description, String[] extensions, boolean acceptDirectories) {
        this.description = description;
        this.extensions = extensions;
        this.acceptDirectories = acceptDirectories;
    }
    public boolean accept(File file) {
        if (file.isDirectory()) return acceptDirectories;
        for (int i=0; i<extensions.length; i++) {
            String path = file.getPath();
            if (path.endsWith(extensions[i])) return true;
        }
        return false;
    }
}
