/*
 * Turns class-path style strings into URLs: resolvePath and resolveUrl place a relative path
 * against a directory or URL, parseUrls splits a list separated by ';' or ',' and keeps only the
 * entries that parse as URLs, and expandJarUrls adds the .jar and .zip files found in each
 * directory entry; expandClassPath chains these steps. It also turns file URLs back into a
 * platform class path and reads a simple value-then-keys properties file.
 */
package com.dorbevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class UrlUtil
{
	public static String resolvePath(String directory,String path)
	{
		if (path==null)
			return null;
		// Anything with ":/" after the first character is already a URL and is returned unchanged.
		if (path.indexOf(":/")>0)
			return path;
		if (new File(path).isAbsolute())
		{
			try
			{	return new File(path).getCanonicalFile().toURL().toString(); }
			catch (IOException e)
			{	return new File(directory,path).getPath(); }
		}
		if (directory==null)
			return path;
		// The directory is joined by plain concatenation, so it needs a trailing separator:
		// "file:/a/" and "lib" give "file:/a/lib".
		if (directory.indexOf(":/")>0)
		{
			if (directory.startsWith("file"))
			{
				try
				{
					File f=new File(new URL(new StringBuffer().
					                        append(directory).append(path).toString()).getFile());
					String result=f.getCanonicalFile().toURL().toString();
					if (result.endsWith("/") || result.endsWith(File.separator))
						return result.substring(0,result.length()-1);
					return result;
				}
				catch (IOException ex)
				{ }
			}
			return new StringBuffer().append(directory).append(path).toString();
		}
		try
		{	return new File(directory,path).getCanonicalFile().toURL().toString(); }
		catch (IOException e)
		{	return new File(directory,path).getPath(); }
	}
	public static URL[] parseUrls(String classpath,String directory)
	{
		StringTokenizer st=new StringTokenizer(classpath,";,");
		List list=new ArrayList();
		while (st.hasMoreElements())
		{
			String path=st.nextToken();
			try
			{	path=resolvePath(directory,path); }
			catch (Throwable t) {}
			try
			{	list.add(new URL(path)); }
			catch (MalformedURLException ex)
			{ }
		}
		return (URL[])list.toArray(new URL[list.size()]);
	}

	public static String toClassPath(URL[] classPath)
	{
		StringBuffer sb=new StringBuffer();
		boolean hasEntries=true;
		for (int i=0;i<classPath.length;i++)
		{
			// Only file URLs are kept, each followed by the path separator, including after the
			// last one.
			if (classPath[i].getProtocol().equals("file"))
			{
				sb.append(new File(classPath[i].getFile()).getAbsolutePath());
				sb.append(File.pathSeparatorChar);
			}
		}
		return sb.toString();
	}

	public static List expandJarUrls(URL url)
	{
		List list=new ArrayList();
		String file=url.getFile();
		File[] files=null;//add all files in the directory first
		// A URL ending in '/' is kept and its directory listed; otherwise a directory gets a new
		// URL with '/' appended, and anything else is kept as it is.
		if (file.endsWith("/"))
		{
			String dir=file.substring(0,file.length()-1);
			list.add(url);
			files=new File(dir).listFiles();
		}
		else
		{
			files=new File(file).listFiles();
			if (files!=null)//it's a directory
			{
				try
				{	list.add(new URL(url.toString().concat("/"))); }
				catch (MalformedURLException e)
				{}
			}
			else
				list.add(url);
		}
		if (files==null)
			return list;
		try
		{
			for (int j=0;j<files.length;j++)
			{
				String name=files[j].getPath();
				if (!name.endsWith(".jar") && !name.endsWith(".zip"))
					continue;
				// Archives follow the directory's own URL in listFiles order; an IOException stops
				// the scan and returns what has been gathered so far.
				list.add(files[j].getCanonicalFile().toURL());
			}
		}
		catch (MalformedURLException e)
		{}
		catch (IOException e)
		{
			 return list;
		}
		return list;
	}
	public static URL resolveUrl(URL directory,String file)
	throws MalformedURLException, IOException
	{
		String suffix=null;
		if (file.indexOf(":/")>=0)
			return new URL(file);
		File f=new File(file);
		if (f.isAbsolute())
			return f.getCanonicalFile().toURL();
		if (directory!=null)
		{
			if (directory.getProtocol().equals("file"))
			{
				try
				{
					suffix=directory.getFile();
					// The base is the directory part of the URL: file:/conf/app.xml and lib/x.jar
					// give /conf/lib/x.jar; if canonicalizing fails, the external form is used as
					// the base.
					if (!suffix.endsWith("/"))
						suffix=suffix.substring(0,suffix.lastIndexOf('/')+1);
					return new File(new StringBuffer().append(suffix).append(file).toString()).getCanonicalFile().toURL();
				}
				catch (IOException ex) {}
			}
			suffix=directory.toExternalForm();
			if (!suffix.endsWith("/"))
				suffix=suffix.substring(0,suffix.lastIndexOf('/')+1);
		}
		else
		{
			suffix=new File(System.getProperty("user.dir")).
				toURL().toExternalForm();
		}
		return new URL(new StringBuffer().
			append(suffix).append(file).toString());
	}
	public static Properties loadProperties(URL context)
	throws IOException
	{
		URLConnection con= context.openConnection();
		InputStream fin=con.getInputStream();
		try
		{
		BufferedReader in=new BufferedReader(new InputStreamReader(fin));
		String line;
		Properties fc=new Properties();
		while ( (line=in.readLine())!=null)
		{
			if (line.length()==0 || line.charAt(0)=='#' || line.charAt(0)==';')
				continue;
			StringTokenizer st=new StringTokenizer(line," \t");
			if (!st.hasMoreElements())
				continue;
			// The first token is the value and every later token is a key mapped to it, so the
			// line "impl a b" maps both a and b to impl; later lines overwrite earlier keys.
			String value=st.nextToken().intern();
			while (st.hasMoreElements())
			{
				fc.put(st.nextToken().intern(),value);
			}
		}
		return fc;
		}
		finally
		{
			// The stream is closed whether or not reading completes without error.
			fin.close();
		}
	}
	/**
	* Returns the full class path. Sub-directories and jar content are added
	* to the class path.
	*/
	public static URL[] expandClassPath(String classPath,String parentDirectory)
	{
		if (classPath==null)
			return new URL[0];
		URL[] classes=parseUrls(classPath,parentDirectory);
		List list=new ArrayList();
		for(int i=0;i<classes.length;i++)
		{
			list.addAll(expandJarUrls(classes[i]));
		}
		return (URL[])list.toArray(new URL[list.size()]);
	}
}
