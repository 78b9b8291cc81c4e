/*
 * Keeps the data of one segment file and finds that file's numbered siblings, which share its base
 * name and extension but have "_" plus two characters before the extension. Listing uses one
 * shared private instance as the FilenameFilter, with its static baseName and extension set under
 * a lock just before listFiles. findFileBySequence builds the sibling list and their sequence
 * numbers once, marked by bit 2 of state, and then answers each request by scanning those arrays.
 */
package com.dorbevel;

import java.io.File;
import java.io.FilenameFilter;

public class SegmentFileFilter implements java.io.FilenameFilter {
    public long uid;
    public long size;
    public byte[] header;
    public byte[] body;
    public byte[] keyBytes;
    public byte[] valueBytes;
    public int count;
    public byte[] trailer;
    public byte state;
    public File[] siblingFiles;
    public int[] sequenceNumbers;
    public File file;
    /**
     * Shared by every object and read only by accept(), so they are written and used only while
     * holding the lock on instance.
     */
    private static String baseName,extension;
    private static SegmentFileFilter instance = new SegmentFileFilter();

    public String toString() {
        return file.toString();
    }

    private SegmentFileFilter() {}

    public SegmentFileFilter(long uid,
                             byte[] header,
                             byte[] keyBytes,
                             byte[] valueBytes,
                             byte[] trailer,
                             byte[] body,
                             File file,
                             int count) {
        this.keyBytes = keyBytes;
        this.valueBytes = valueBytes;
        this.trailer = trailer;
        this.uid = uid;
        this.header = header;
        this.body = body;
        this.file = file;
        this.count = count;
    }

    /**
     * For base "data" and extension ".seg", only names of length 4+3+4=11 pass, such as
     * "data_xy.seg", with '_' at index 11-3-4=4.
     */
    public boolean accept(File directory, String name) {
        if (name.length() != (3+baseName.length()+(extension==null?0:extension.length())))
            return false;

        if (!name.startsWith(baseName))
            return false;

        if (extension!=null && !name.endsWith(extension))
            return false;

        if (name.charAt((name.length()-3)-(extension==null?0:extension.length()))!='_')
            return false;

        return true;
    }

    public File findFileBySequence(int sequence) {
        if ((state & 2)==0)
        {
            // The bit is set before listing, so an empty or failed listing is not retried;
            // siblingFiles stays null and every later call returns null.
            state |= 2;
            String path = file.getPath();
            synchronized (instance) // don't thread race over instance
            {
                int dotidx = path.lastIndexOf('.');
                // A dot that comes before the last separator belongs to a directory name, not to
                // the file, so it is ignored.
                if (dotidx<path.lastIndexOf(File.separatorChar)) dotidx = -1;
                if (dotidx<0) {
                    baseName = path.substring(path.lastIndexOf(File.separatorChar)+1);
                    extension = null;
                }
                else {
                    baseName = path.substring(path.lastIndexOf(File.separatorChar)+1,dotidx);
                    extension = path.substring(dotidx);
                }
                // Listing must happen inside the lock, because accept() reads the static fields
                // set just above.
                siblingFiles = file.getParentFile().listFiles(instance);
            }
            if (siblingFiles==null || siblingFiles.length==0) {
                siblingFiles = null;
                return null;
            }
            sequenceNumbers = new int[siblingFiles.length];
            for (int i=0;i<siblingFiles.length;i++)
            {
                path = siblingFiles[i].getPath();
                int pathLen = path.length();
                int dotidx = path.lastIndexOf('.');
                if (dotidx<path.lastIndexOf(File.separatorChar)) dotidx = -1;
                if (dotidx<0) {
                    if (pathLen<3 || path.charAt(pathLen-3)!='_')
                        sequenceNumbers[i] = -1;
                    else
                        sequenceNumbers[i] = (path.charAt(pathLen-2)<<8) + (path.charAt(pathLen-1));
                }
                else {
                    if (dotidx<3 || path.charAt(dotidx-3)!='_')
                        sequenceNumbers[i] = -1;
                    else
                        sequenceNumbers[i] = (path.charAt(dotidx-2)<<8) + (path.charAt(dotidx-1));
                }
            }
        }
        if (siblingFiles==null) return null;
        for (int i=0;i<siblingFiles.length;i++) {
            if (sequenceNumbers[i]==sequence)
                return siblingFiles[i];
        }
        return null;
    }
}
