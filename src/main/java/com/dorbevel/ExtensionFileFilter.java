/*
 * A file-chooser filter that decides directories by a fixed flag and accepts files whose path ends
 * with any of the given extensions.
 */
package com.dorbevel;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

    public boolean accept(File file) {
        if(file.isDirectory())
            return acceptDirectories;

        // A plain case-sensitive suffix test: with extensions {".jar"}, 'a.jar' passes but 'a.JAR'
        // does not.
        for(int a=0;a< extensions.length;a++)
            if(file.getPath().endsWith(extensions[a]))
                return true;

        return false;
    }

    public String getDescription() {
        return description;
    }

    public ExtensionFileFilter(String description,String[] extensions,boolean acceptDirectories) {
        this.description=description;

        this.extensions=extensions;
        this.acceptDirectories=acceptDirectories;
    }

    private String description;
    private String[] extensions;
    private boolean acceptDirectories;
}
