/*
 * Sends a client the files under a configured root directory that are newer than the client's
 * copies, packed in a zip stream. The client may post a zip whose first entry lists UTF names,
 * each followed by a long timestamp, ending with an empty name. The server walks the tree with
 * FileTreeIterator and drops paths matching a skipped suffix or already current on the client. For
 * each remaining path it writes the relative path, a directory flag and the modification time,
 * plus the length and bytes for a file, all inside one entry named root and ending with an empty
 * name. init must run first to set root, the token and verbose; GET is handled as POST.
 */
package com.dorbevel.servlet;

import com.dorbevel.FileTreeIterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateServlet extends HttpServlet
{
  public File root;
  public String authorizationToken;
  public boolean verbose;

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    Map filesAndTimes = new HashMap();

    // When no token is configured, every request is accepted; otherwise the header must equal the
    // token exactly.
    if (authorizationToken == null
        || authorizationToken.equals(request.getHeader("Authorization-Token")))
    {
      if (verbose)
      {
        System.out.println(request.getRemoteHost() + " logged in for update");
      }
    } else
    {
      if (verbose)
      {
        System.out.println("Sent password did not match defined password");
      }

      response.sendError(response.SC_FORBIDDEN, "Invalid authorization");
      return;
    }

    // the prefix headers are read but not used
    request.getHeader("Interesting-Prefix");
    request.getHeader("Skip-Prefixes");

    String skipSuffixes[] = null;

    String suffixHeader = request.getHeader("Skip-Suffixes");

    if (suffixHeader != null)
    {
      // store the skip Suffixes
      Set suffixes = parseTokens(suffixHeader);
      skipSuffixes = (String[]) suffixes.toArray(new String[suffixes.size()]);
    }

    try
    {
      // now let's parse the POST information
      if ("application/zip".equals(request.getContentType()))
      {
        ZipInputStream zipIn = new ZipInputStream(request.getInputStream());
        zipIn.getNextEntry();

        DataInputStream dataIn = new DataInputStream(zipIn);

        // read filenames and timestamps
        String name;

        // Times are rounded down to 2000 ms, as server times are below, so 1234567 becomes
        // 1234000.
        while (!(name = dataIn.readUTF()).equals(""))
          filesAndTimes.put(name, new Long((dataIn.readLong() / 2000) * 2000));
      }

      // prepare for output

      response.setHeader("Transfer-Encoding", "none");
      response.setContentType("application/x-zip-compressed; name=\"files.zip\"");
      response.setHeader("Content-Disposition", "attachment; \"files.zip\"");

      OutputStream out = response.getOutputStream();
      ZipOutputStream zipOut = new ZipOutputStream(response.getOutputStream());

      // all data goes into a single entry named root
      zipOut.putNextEntry(new ZipEntry("root"));

      DataOutputStream dataOut = new DataOutputStream(zipOut);

      Iterator i = new FileTreeIterator(root, null);

      int entryCount = 0;

      while (i.hasNext())
      {
        File current = (File) i.next();

        String path = current.getPath();

        if (skipSuffixes != null)
        {
          boolean skip = false;
          // The full path, not the relative one, is tested against each suffix, and the first
          // match skips it.
          for (int x = 0; x < skipSuffixes.length; x++)
          {
            if (path.endsWith(skipSuffixes[x]))
            {
              skip = true;
              break;
            }
          }

          if (skip)
            continue;
        }

        // The root path's length is cut off, so root /srv/app and file /srv/app/a/b.txt give
        // /a/b.txt; these keys must match the client's names exactly.
        String relativePath = current.getPath().substring(root.getPath().length());

        relativePath = relativePath.replace(File.separatorChar, '/');

        Long ckSumForFile = (Long) filesAndTimes.get(relativePath);

        if (ckSumForFile != null)
        {
          // client copy is up to date
          if (ckSumForFile.longValue() >= (current.lastModified() / 2000) * 2000)
            continue;
        }

        FileInputStream crappyIn = null;

        // Files are opened before any record is written, so one that cannot be opened leaves
        // nothing in the stream.
        if (!current.isDirectory())
        {
          try
          {
            crappyIn = new FileInputStream(current);
          } catch (IOException crap)
          {
            // file cannot be opened, skip it
            continue;
          }
        }

        dataOut.writeUTF(relativePath);
        dataOut.writeBoolean(current.isDirectory());
        dataOut.writeLong(current.lastModified());

        if (!current.isDirectory())
        {
          try
          {
            dataOut.writeInt((int) current.length());

            byte[] ba = new byte[(int) current.length()];
            int read = -1, index = 0;

            // read may return fewer bytes than asked, so reading repeats until the buffer is full
            // or the stream ends.
            for (int s = 0; s < ba.length && (read = crappyIn.read(ba, s, ba.length - s)) != -1; s += read)
              ;

            dataOut.write(ba);

            crappyIn.close();
          } catch (IOException crap)
          {
            // file cannot be read, skip it
          }
        }
      }

      // an empty name ends the listing
      dataOut.writeUTF("");

      // close the zip entry and stream
      try
      {
        zipOut.closeEntry();
        zipOut.close();
      } catch (IOException closing)
      {
      }

      out.flush();
      out.close();
    } catch (Throwable t)
    {
      if (verbose)
      {
        t.printStackTrace();
      }

      // An error page can only be sent while nothing has been committed to the client.
      if (!response.isCommitted())
      {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Update failed");
      }
    }
  }

  /**
   * Splits on spaces, commas, colons, periods, semicolons and line breaks, and duplicates
   * collapse, so ".class,.bak" gives {"class", "bak"}, which endsWith still matches.
   */
  public static Set parseTokens(String tokenList)
  {
    Set prefixes = new HashSet();

    for (StringTokenizer st = new StringTokenizer(tokenList, " ,:.;\r\n"); st
        .hasMoreElements();)
    {
      String token = (String) st.nextElement();

      prefixes.add(token);
    }

    return prefixes;
  }

  public void init()
  {
    root = new File(getServletConfig().getInitParameter("root"));

    authorizationToken = getServletConfig().getInitParameter(
        "authorizationToken");

    // verbose is on only for the text true, in any letter case.
    verbose = "true".equalsIgnoreCase(getServletConfig().getInitParameter(
        "verbose"));
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    // Without a zip body the client list stays empty, so every unskipped entry is sent.
    doPost(request, response);
  }
}
