/*
 * Sends one email per HTTP request through a mail Session looked up over JNDI in init, then
 * answers with a redirect, a forward or an HTML page. Each message part is a template from init
 * parameters whose {name} blocks are filled from request parameters or, failing that, request
 * attributes. Configuration is read once in init; doGet and doPost share one path that only reads
 * it.
 */
package com.dorbevel.servlet;

import com.dorbevel.HtmlEscaper;
import com.dorbevel.MailSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MailServlet extends HttpServlet
{
  /**
   * Set once in init from init parameters of the same names and only read afterwards, so
   * concurrent requests keep no per-request state here.
   */
  protected String sender;
  protected String receiver;
  protected Session mailSession;
  protected String subject;
  protected String body;
  protected String bodyFile;
  protected String response;
  protected String redirect;
  protected String encoding;
  protected String forward;
  
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);
    
    String sessionName = config.getInitParameter("session");
    if (sessionName == null) {
      sessionName = "java:comp/env/mailSession";
    }
    try
    {
      // A non-Session object at this name surfaces as ClassCastException and becomes a
      // ServletException below.
      this.mailSession = ((Session)new InitialContext().lookup(sessionName));
      if (this.mailSession == null) {
        throw new ServletException(new StringBuffer().append("No Session found at ").append(sessionName).toString());
      }
    } catch (NamingException e) {
      throw new ServletException(new StringBuffer().append("NamingException: ").append(e.getMessage()).toString());
    }
    catch (ClassCastException e) {
      throw new ServletException(new StringBuffer().append(sessionName).append(" didnt contain a javax.mail.Session").toString());
    }
    
    this.sender = config.getInitParameter("sender");
    this.receiver = config.getInitParameter("receiver");
    this.subject = config.getInitParameter("subject");
    this.body = config.getInitParameter("body");
    this.bodyFile = config.getInitParameter("bodyFile");
    this.response = config.getInitParameter("response");
    this.redirect = config.getInitParameter("redirect");
    this.encoding = config.getInitParameter("encoding");
    this.forward = config.getInitParameter("forward");
    
    // Requires sender, receiver, subject, body or bodyFile, and at least one of response, redirect
    // or forward; encoding is optional and passed unchanged to MailSender.
    if ((this.sender == null) || (this.receiver == null) || (this.subject == null) || ((this.body == null) && (this.bodyFile == null)) || ((this.response == null) && (this.redirect == null) && (this.forward == null)))
    {
      throw new ServletException("Invalid MailServlet config, one of the following parameters not set: sender, receiver, smtp.server, subject, body/bodyFile");
    }
  }
  
  public void doGet(HttpServletRequest request, HttpServletResponse resp)
    throws IOException, ServletException
  {
    doPost(request, resp);
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse resp)
    throws IOException, ServletException
  {
    // Every template is expanded before sending, so a failure reading bodyFile throws IOException
    // and no mail goes out; the response is expanded even when a redirect or forward follows.
    String em_subject = expandSubject(request);
    String em_body = expandBody(request);
    String em_sender = expandSender(request);
    String em_receiver = expandReceiver(request);
    String res = expandResponse(request);
    
    resp.setContentType("text/html");
    try
    {
      MailSender.sendMail(em_receiver, em_sender, this.mailSession, em_subject, em_body, this.encoding);
      
      // After a successful send, redirect wins over forward, and the response text is written only
      // when neither is set.
      if (this.redirect != null) {
        resp.sendRedirect(this.redirect);
      } else if (this.forward != null) {
        request.getRequestDispatcher(this.forward).forward(request, resp);
      } else {
        resp.getOutputStream().println(res);
      }
    } catch (MessagingException e) {
      // Send failures are not rethrown; the client gets the error message as the page body.
      resp.getOutputStream().println(new StringBuffer().append("Error: ").append(e.getMessage()).toString());
    }
  }
  
  public String expandSubject(HttpServletRequest request)
  {
    return expandTemplate(request, this.subject);
  }
  
  public String expandBody(HttpServletRequest request)
    throws IOException
  {
    if (this.bodyFile != null) {
      // The file is read again on each request, and a relative path resolves against the process
      // working directory; new String(byte[]) below decodes with the platform default charset.
      File bodyFile = new File(this.bodyFile).getAbsoluteFile();
      
      byte[] bodyArray = new byte[(int)bodyFile.length()];
      FileInputStream in = new FileInputStream(bodyFile);
      in.read(bodyArray);
      in.close();
      return expandTemplate(request, new String(bodyArray));
    }
    
    return expandTemplate(request, this.body);
  }
  
  public String expandSender(HttpServletRequest request)
  {
    return expandTemplate(request, this.sender);
  }
  
  public String expandReceiver(HttpServletRequest request)
  {
    return expandTemplate(request, this.receiver);
  }
  
  public String expandResponse(HttpServletRequest request)
  {
    // Init guarantees a redirect or forward when response is null, so this empty string is never
    // printed. Only here are substituted values HTML-escaped.
    if (this.response == null) return "";
    return expandTemplate(request, this.response, true);
  }
  
  // replaces each {name} block with the request parameter (or attribute) of that name
  public static String expandTemplate(HttpServletRequest request, String template) {
    return expandTemplate(request, template, false);
  }
  
  /**
   * Copies the literal text before each '{' and substitutes the name up to the next '}', a request
   * parameter winning over an attribute. For example "Hi {user}!" with user=Bob gives "Hi Bob!";
   * an unknown name drops the block, giving "Hi !".
   */
  private static String expandTemplate(HttpServletRequest request, String template, boolean escape) {
    StringBuffer result = new StringBuffer();
    int pos = 0;int pos2 = 0;
    while ((pos = template.indexOf('{', pos2)) >= 0) {
      if (pos > pos2) {
        result.append(template.substring(pos2, pos));
      }
      pos2 = template.indexOf('}', pos) + 1;
      // With no closing brace pos2 moves back to the '{', so the tail is copied literally: "a{b"
      // stays "a{b".
      if (pos2 <= 0) { pos2 = pos; break; }
      String paramName = template.substring(pos + 1, pos2 - 1);
      String paramVal = request.getParameter(paramName);
      if (paramVal == null) {
        Object attr = request.getAttribute(template.substring(pos + 1, pos2 - 1));
        if (attr != null) {
          paramVal = attr.toString();
        }
      }
      if (paramVal != null)
        result.append(escape ? HtmlEscaper.escapeHtml(paramVal) : paramVal);
    }
    if (pos2 < template.length()) {
      result.append(template.substring(pos2, template.length()));
    }
    return result.toString();
  }
  
  public String getServletInfo()
  {
    return "MailServlet (c)1999 Sample Vendor (http://www.vendor.example)\nEach parameter is a string and it can contain { } blocks containing the name of the request parameter which it is to be replaced with.\nThe parameters are: sender, receiver, subject, body, encoding";
  }
  
  public void destroy()
  {
  }
}
