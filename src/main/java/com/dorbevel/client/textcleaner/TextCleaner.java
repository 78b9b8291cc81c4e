/*
 * Rewrites text files in a directory tree so that every line ends with one chosen separator. main
 * parses the command line into a TextCleaner, and processFiles walks the tree with a
 * FileTreeIterator filtered by extension, calling cleanFile on each file. cleanFile reads the
 * whole file into memory before opening a writer on the same file, because FileWriter truncates it
 * on open.
 */
package com.dorbevel.client.textcleaner;

import com.dorbevel.FileExtensionFilter;
import com.dorbevel.FileTreeIterator;
import com.dorbevel.io.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public class TextCleaner
{
    private boolean verbose;
    private String lineSeparator;
    private File directory;
    private List extensions;

    public static void main(String[] args) throws IOException
    {
        // The first argument is always taken as the separator option, even when it is
        // unrecognised. The directory follows it, after an optional "-verbose".
        boolean verbose = args.length > 1 && args[1].equals("-verbose");
        // For example, "-n dir txt" gives dirIndex 1 and extensions [txt]; "-n -verbose dir" gives
        // dirIndex 2 and no extensions.
        int dirIndex = verbose ? 2 : 1;
        if (args.length <= dirIndex)
        {
            System.err.println("Usage: textcleaner [-n/-rn/-r] [-verbose] directory extension1 ... extensionN");
            return;
        }

        // An unrecognised first argument keeps this default, CRLF.
        String lineSeparator = "\r\n";

        if (args[0].equals("-n"))
            lineSeparator = "\n";
        else if (args[0].equals("-r"))
            lineSeparator = "\r";
        else if (args[0].equals("-rn"))
            lineSeparator = "\r\n";

        // Extensions start after the directory. An empty list is passed to the filter as null.
        List extensions = Arrays.asList(args).subList(dirIndex + 1, args.length);
        new TextCleaner(new File(args[dirIndex]), lineSeparator, verbose, extensions).processFiles();
    }

    public void processFiles() throws IOException
    {
        FileTreeIterator ft = new FileTreeIterator(directory, new FileExtensionFilter(extensions.isEmpty() ? null : extensions, false));

        while (ft.hasNext())
        {
            File file = (File) ft.next();
            if (verbose)
                System.out.println("Parsing " + file + "...");

            cleanFile(file, this.lineSeparator);
        }
    }

    public static void cleanFile(File file, String lineSeparator)
            throws IOException
    {
        // The bytes must be fully read here, because the FileWriter opened below empties the file.
        byte[] bytes = IOUtils.readFileBytes(file);

        // readLine accepts \n, \r and \r\n alike, so mixed endings become uniform. The last line
        // gets a separator even if it had none. Both decoding here and encoding in FileWriter use
        // the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
        Writer writer = new FileWriter(file);
        PrintWriter out = new PrintWriter(writer);

        String line;
        while ((line = in.readLine()) != null)
        {
            out.print(line);
            out.print(lineSeparator);
        }

        out.flush();
        // PrintWriter swallows IOExceptions, so checkError is the only way to see a failed write.
        // The writer is closed before throwing so the file handle is released.
        boolean failed = out.checkError();
        writer.close();
        if (failed)
            throw new IOException("Error writing " + file);
    }

    public TextCleaner(File dir, String lineSeparator, boolean verbose, List ext)
    {
        super();

        this.directory = dir;
        this.verbose = verbose;
        this.lineSeparator = lineSeparator;
        this.extensions = ext;
    }
}
