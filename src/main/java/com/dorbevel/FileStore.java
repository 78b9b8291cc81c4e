/*
 * ArchiveContext built from a File and a burst-mode flag, both passed unchanged to the superclass
 * constructor.
 */
package com.dorbevel;

import java.io.File;

public class FileStore extends ArchiveContext
{
    public FileStore(File file, boolean burstMode)
    {
        super(file, burstMode);
    }
}
