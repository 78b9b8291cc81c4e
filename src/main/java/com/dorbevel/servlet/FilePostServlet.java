/*
 * Accepts file uploads over HTTP. GET returns an HTML form asking for a username, a password, a
 * directory and a file. POST or PUT parses the multipart body and writes each file part under a
 * base directory, but only when the form's credentials match the init parameters. Form fields and
 * file parts are handled in the order they arrive, so the login and directory fields must come
 * before the file part. init gives the root a trailing separator. Uploads are refused when the
 * directory contains ".." or when the resolved path falls outside the base directory.
 */
package com.dorbevel.servlet;

import com.dorbevel.KeyValueEntry;
import com.dorbevel.io.FilePostParser;
import com.dorbevel.io.PostFileInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class FilePostServlet extends HttpServlet
{
  private String password;
  private String username;
  private String root;
  
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);
    this.username = config.getInitParameter("username");
    this.password = config.getInitParameter("password");
    this.root = config.getInitParameter("root");
    // Paths below are built by plain string appends, so the separator is required: root "/data"
    // plus file "a.txt" would otherwise give "/dataa.txt".
    if ((this.root != null) && (!this.root.endsWith(File.separator))) {
      this.root = new StringBuffer().append(this.root).append(File.separator).toString();
    }
    
  }
  
  public void doPut(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // A PUT is handled exactly like a POST.
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    response.setContentType("text/html");
    
    // Only username and password are required here. A missing root falls back to the web
    // application's real root path.
    if ((this.password == null) || (this.username == null)) {
      ServletOutputStream out = response.getOutputStream();
      out.println("<HTML><HEAD><TITLE>File Upload</TITLE></HEAD>");
      out.println("<BODY>One or more of these parameters are not specified in the initArgs:<BR>");
      out.println("<B>username</B><BR>");
      out.println("<B>password</B><BR>");
      out.println("<B>root</B> - the root for the uploaded files<BR>");
      out.println("</BODY></HTML>");
      out.flush();
      out.close();
      return;
    }
    String name = null;
    String pwd = null;
    String directory = null;
    
    // indexOf rather than equals lets a content type with a boundary parameter still match. Any
    // other body gets a plain "Bad request" reply.
    if ((request.getContentType() != null) && (request.getContentType().indexOf("multipart/form-data") != -1))
    {
      String outFile = null;
      



      FilePostParser post = new FilePostParser(request.
        getInputStream(), request.
        getContentLength(), request.
        getCharacterEncoding());
      
      // Each file part is checked against the name, pwd and directory seen so far. A form that
      // sends the file before its login fields is answered as a wrong login.
      while (post.hasMoreElements()) {
        Object next = post.nextElement();
        if ((next instanceof PostFileInputStream)) {
          if ((this.username.equals(name)) && (this.password.equals(pwd))) {
            String directoryName = this.root == null ? getServletContext().getRealPath("/") : this.root;
            File baseDir = new File(String.valueOf(directoryName));
            
            if (directory != null)
            {
              // Any ".." in the directory field is refused outright, before the canonical check
              // below.
              if (directory.indexOf("..") >= 0) {
                throw new IOException("Illegal request");
              }
              // The directory is appended to the base with no separator added between them: root
              // "/up/" plus directory "docs" gives "/up/docs/".
              directoryName = new StringBuffer().append(directoryName).append(directory).toString();
              if (!directoryName.endsWith(File.separator)) {
                directoryName = new StringBuffer().append(directoryName).append(File.separator).toString();
              }
            }
            PostFileInputStream in = (PostFileInputStream)next;
            String file = in.getFileName();
            // keep only the last path segment of the client's file name
            file = file.substring(file.lastIndexOf('\\') + 1);
            // When a separator is absent, lastIndexOf gives -1, so the substring starts at 0 and
            // the whole name is kept. For example, "C:\tmp\a.txt" ends up as "a.txt".
            file = file.substring(file.lastIndexOf('/') + 1);
            file = file.substring(file.lastIndexOf(File.separatorChar) + 1);
            outFile = new StringBuffer().append(directoryName).append(file).toString();
            // The check is made against the base directory, not the chosen subdirectory. A target
            // outside the base aborts the request before anything is written.
            if (!isInside(baseDir, new File(outFile))) {
              throw new IOException("Illegal request");
            }
            FileOutputStream out = new FileOutputStream(outFile);

            int BUFFER = 64000;
            byte[] buffer = new byte[BUFFER];

            int br = 0;
            try {
              // The part is copied until read returns -1. The finally block closes the file even
              // when the copy fails.
              while ((br = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, br);
              }
            } finally {
              out.close();
            }
          }
          else {
            // The reply is closed and no further parts are read.
            ServletOutputStream out = response.getOutputStream();
            out.println("<HTML><HEAD><TITLE>File Upload</TITLE></HEAD>");
            out.println("<BODY>Incorrect username or password, try again.<BR>");
            out.println("</BODY></HTML>");
            out.flush();
            out.close();
            return;
          }
        }
        else if ((next instanceof KeyValueEntry)) {
          // A repeated field overwrites its earlier value. Keys other than the three below are
          // ignored.
          Map.Entry entry = (Map.Entry)next;

          String key = (String)entry.getKey();
          String value = (String)entry.getValue();
          if (key.equals("username")) {
            name = value;
          } else if (key.equals("password")) {
            pwd = value;
          } else if (key.equals("directory")) {
            directory = value;
          }
        }
      }
      // The page names only the last file stored.
      ServletOutputStream out = response.getOutputStream();
      out.println("<HTML><HEAD><TITLE>File Upload</TITLE></HEAD>");
      out.print("<BODY>The file has been stored in ");
      out.println(outFile);
      out.println("</BODY></HTML>");
      out.flush();
      out.close();
    } else {
      response.getOutputStream().println("Bad request");
      response.getOutputStream().flush();
    }
  }
  
  private static boolean isInside(File base, File target) throws IOException
  {
    String basePath = base.getCanonicalPath();
    // The trailing separator stops a sibling with a longer name from passing: base "/up" becomes
    // "/up/", so "/upload/x" does not match.
    if (!basePath.endsWith(File.separator)) {
      basePath = new StringBuffer().append(basePath).append(File.separator).toString();
    }
    return target.getCanonicalPath().startsWith(basePath);
  }
  
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    ServletOutputStream out = response.getOutputStream();
    
    // The form posts back to this same URL, and its field names are the ones doPost reads.
    out.println(new StringBuffer().append(
      new StringBuffer().append(
      new StringBuffer().append("<HTML><HEAD><TITLE>File Poster</TITLE></HEAD><BODY><FORM ACTION=\"").append(HttpUtils.getRequestURL(request))
      .append("\" ENCTYPE=\"multipart/form-data\" METHOD=POST>")
      .append("What is your username?<BR><INPUT TYPE=TEXT NAME=\"username\"><BR><BR>")
      .toString())
      .append("What is your password?<BR><INPUT TYPE=PASSWORD NAME=\"password\"><BR><BR>")
      .append("What directory do you want the file to appear in?<BR><INPUT TYPE=TEXT NAME=\"directory\"><BR><BR>")
      .append("Which file are you sending?<BR><INPUT TYPE=FILE NAME=\"file\"><BR><BR>")
      .append("<INPUT TYPE=SUBMIT VALUE=\"Transfer\"></FORM></BODY></HTML>")
      .toString()).toString());
    out.flush();
    out.close();
  }
}
