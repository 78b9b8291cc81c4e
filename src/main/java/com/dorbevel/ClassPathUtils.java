package com.dorbevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Helper library for handling of classpaths.
 */
public class ClassPathUtils {

    /**
     * Load a mapping from the given url: each line maps its remaining
     * tokens to its first token.
     */
    public static Properties loadProperties(URL url) throws IOException {

        InputStream in = (url.openConnection()).getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        Properties result = new Properties();

        try {
        for (String line; (line = br.readLine()) != null;) {

            // Blank lines and lines starting with '#' or ';' are skipped; "Foo a b" maps both a
            // and b to Foo.
            if (line.length() == 0 || line.charAt(0) == '#'
                    || line.charAt(0) == ';')
                continue;

            StringTokenizer tok = new StringTokenizer(line, " \t");

            if (!tok.hasMoreElements())
                continue;

            String className = tok.nextToken().intern();

            // A later line that maps the same token replaces the earlier value.
            while (tok.hasMoreElements())
                result.put(tok.nextToken().intern(), className);
        }
        } finally {
            in.close();
        }

        return result;
    }

    // ---------------------------------------------------------------------

    /**
     * Resolve a filepath (or URL) against a base url.
     */
    public static String resolveFilePath(String baseUrl, String path) {

        if (path == null)
            return null;

        // Any ":/" after position 0 marks a URL or a drive path such as "c:/x"; both are returned
        // unchanged.
        int firstColonPos = path.indexOf(":/");

        if (firstColonPos > 0) {
            // => protocol is specified,
            // thus path is URL and already resolved
            // OR its a windows absolute path (x:/....)
            return path;
        }

        // Absolute local paths become canonical file URLs and ignore baseUrl.
        if (new File(path).isAbsolute())
            try {
                return new File(path).getCanonicalFile().toURL().toString();
            } catch (IOException ioe) {

                // this should never happen, but who knows.

                // => did not work, use relative path
                return new File(baseUrl,path).getPath();
            }

        // A relative path with no base is returned unchanged.
        if (baseUrl == null)
            return path;

        firstColonPos = baseUrl.indexOf(":/");

        if (firstColonPos > 0) {
            // => protocol is specified

            // if its a "file"-protocol, try to use
            // canonicalFile to resolve '..' paths.
            if (baseUrl.startsWith("file")) {
                // The path is appended directly to the base, so the base must end with a
                // separator; "file:/a/b/" with "../c.jar" canonicalizes to the file URL of
                // "/a/c.jar", with any trailing slash removed.
                try {
                    // get file path from url, strip the file:/ out
                    String path2 = (new File(new URL(baseUrl + path).getFile()))
                            .getCanonicalFile().toURL().toString();

                    // if canonical File ends with '/'  (Windows absolute File returns a "\" on all platforms)
                    // then strip it.
                    if (path2.endsWith("/") || path2.endsWith(File.separator))
                        path2 = path2.substring(0, path2.length() - 1);

                    return path2;
                } catch (IOException ioe) {
                }
            }

            // Other protocols, or a failed file lookup, fall back to plain concatenation with no
            // ".." collapsing.
            return baseUrl + path;
        }

        // if baseUrl equals new File("tralala").toURL().toString() (no protocol)
        // try resolving (otherwise "new URL(..)" would fail with "unknown protocol"
        try {
            // A base without a protocol is treated as a local directory path.
            return new File(baseUrl, path).getCanonicalFile().toURL().toString();
        } catch (IOException ioe) {

            // this should never happen, but who knows.

            // => did not work, use relative path
            return new File(baseUrl,path).getPath();

        }
    }

    // ---------------------------------------------------------------------

    /**
     * Parse a classpath-string, and return the resulting urls.
     *
     * @param   baseUrl               the url referring the basedir, which will
     *                                be used for recovering relative paths.
     *
     */
    public static URL[] parseUrls(String classPath, String baseUrl) {

        // Entries are split on ';' or ','; the platform path separator is not used.
        StringTokenizer tok = new StringTokenizer(classPath, ";,");

        List urls = new ArrayList();

        while (tok.hasMoreElements()) {

            String strUrl = tok.nextToken();

            // A resolution failure keeps the raw entry; entries that still are not valid URLs are
            // dropped silently.
            try {
                strUrl = ClassPathUtils.resolveFilePath(baseUrl, strUrl);
            } catch (Throwable t) {
            }

            try {
                urls.add(new URL(strUrl));
            } catch (MalformedURLException mue) {
            }
        }

        return (URL[]) urls.toArray(new URL[urls.size()]);
    }

    // ---------------------------------------------------------------------

    /**
     * Parse a classpath-string, and return the resulting urls.
     * As it is the case with java-classpathes, the result set,
     * may contain duplicate "url" entries.
     *
     * Furthermore, the result, will contain the urls given
     * with the classPath, followed by all jars contained in the
     * input.
     *
     * @param   classPath               the classpath
     * @param   baseUrl                 the url referring the basedir, which will
     *                                  be used for recovering relative paths.
     *
     * @return  all urls from the classpath, and all jars contained in
     *          those directories specified in the classpath.
     */
    public static URL[] expandClassPath(String classPath, String baseUrl) {

        // null gives an empty array; otherwise each entry is followed by the jars it expands to,
        // in classpath order.
        if (classPath == null)
            return new URL[] {};

        List result = new ArrayList();

        URL[] urls = ClassPathUtils.parseUrls(classPath, baseUrl);

        for (int i = 0; i < urls.length; ++i)
            result.addAll(ClassPathUtils.expandJarUrl(urls[i]));

        return (URL[]) result.toArray(new URL[result.size()]);
    }

    // ---------------------------------------------------------------------

    /**
     * This one if failure tolerant... The semantical
     * information, if the resulting list contains 2 references
     * to the same url, or not, might get lost.
     *
     */
    public static List expandJarUrl(URL url) {

        List result = new ArrayList();

        String file = url.getFile();

        File[] jars = null;

        // A trailing '/' marks a directory: the URL itself is kept and the jars inside it are
        // added.
        if (file.endsWith("/")) {
            // => url is explicit directory reference

            // get dirname and expand classpath entries,
            // also add url itself
            String dirName = file.substring(0, file.length() - 1);
            result.add(url);

            jars = new File(dirName).listFiles();

        } else {

            // => url is file (or directory)

            jars = new File(file).listFiles();

            // listFiles is non-null only for a directory, so the URL gets a trailing slash to mark
            // it as one.
            if (jars != null) {
                // => got jarfiles, thus file is directory

                try {
                    result.add(new URL(url.toString() + "/"));
                } catch (MalformedURLException mue) {
                }
            } else {
                // => not a directory, add the url itself
                result.add(url);
            }
        }

        // Plain files and missing directories contribute only their own URL.
        if (jars == null)
            return result;

        // -----------------------------------------------------------------

        try {
            // ----------------------------------------------------------
            // add all jar and zip files of the directory
            // ----------------------------------------------------------

            for (int j = 0; j < jars.length; ++j) {

                String jar = jars[j].getPath();

                // Only ".jar" and ".zip" files, case-sensitive, one level deep; an error on any
                // file ends the scan but keeps the jars found before it.
                if (jar.endsWith(".jar") || jar.endsWith(".zip"))
                    result.add(jars[j].getCanonicalFile().toURL());
            }

        } catch (MalformedURLException mue) {
        } catch (IOException mue) {
        }

        return result;
    }

    // ---------------------------------------------------------------------

    /**
     * Convert an url to a classpath string.
     * Only file urls will be converted; each entry is followed by the
     * path separator.
     */
    public static String toClassPathString(URL[] urls) {

        StringBuffer result = new StringBuffer();
        boolean first = true;

        for (int i = 0; i < urls.length; ++i) {

            String protocol = urls[i].getProtocol();

            // Non-file URLs are skipped; every kept entry is followed by a separator, so two jars
            // on Unix give "/a.jar:/b.jar:".
            if (protocol.equals("file")) {
                result.append((new File(urls[i].getFile())).getAbsolutePath());
                result.append(File.pathSeparatorChar);
            }
        }

        return result.toString();
    }

    // ---------------------------------------------------------------------

    public static URL resolveUrl(URL baseUrl,String url)
            throws MalformedURLException,IOException {


        // Anything containing ":/" is parsed as a URL as is.
        if(url.indexOf(":/")>=0)
            // its a protocol url.
            return new URL(url);

        File file=new File(url);

        // Absolute local paths ignore baseUrl.
        if(file.isAbsolute())
            // its an absolute "file:/..../test.java"
            return file.getCanonicalFile().toURL();

        String baseDir=null;

        if(baseUrl!=null) {
            if (baseUrl.getProtocol().equals("file"))
                try {
                    String baseDir2=baseUrl.getFile();

                    // A base not ending in '/' names a file, so its last segment is dropped:
                    // "file:/a/b.xml" with "c.jar" resolves inside "/a/".
                    if(!baseDir2.endsWith("/"))
                        baseDir2=baseDir2.substring(0,baseDir2.lastIndexOf('/')+1);

                    return new File(baseDir2 + url).getCanonicalFile().toURL();
                } catch(IOException ioe) {
                }

            // Non-file bases, or a failed canonical lookup, resolve by string concatenation
            // without collapsing "..".
            baseDir=baseUrl.toExternalForm();

            if(!baseDir.endsWith("/"))
                baseDir=baseDir.substring(0,baseDir.lastIndexOf('/')+1);

        } else {
            // Without a base, relative paths resolve against the working directory.
            baseDir=new File(System.getProperty("user.dir")).toURL().toExternalForm();
        }

        return new URL(baseDir+url);
    }
}
