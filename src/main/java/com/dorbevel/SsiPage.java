/*
 * Turns a server-side-include page into a flat program and replays it for each request. The static
 * compile method reads the whole file, splits it at "<!--#" directives and records, in order, an
 * opcode plus a matching operand for each text run or directive; values known at compile time are
 * baked in as raw bytes. The constructor copies those two lists into parallel arrays and records
 * the file's timestamp. service then walks the arrays in order, writing literal bytes, dispatching
 * includes, running commands or writing per-request values to the response stream.
 */
package com.dorbevel;

import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SsiPage{
	private File sourceFile;

	/**
	 * Parallel arrays: operands[i] holds the argument for opcodes[i], whether a byte array, a path
	 * String, a File, a header name or a placeholder Object.
	 */
	private int[] opcodes;
	private Object[] operands;

	/**
	 * Output follows array order, so included content, command output and echoed values appear
	 * exactly where their directives stood in the source. Every text value is encoded with the
	 * request's character encoding, or ISO-8859-1 when the request has none.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException{
		OutputStream output;
		File f;
		InputStream in = null;
		// One formatter is created lazily and shared by the date opcodes within this call, so a
		// page with several dates builds it only once.
		SimpleDateFormat sdf = null;

		output = response.getOutputStream();
		for(int i = 0; i < opcodes.length; i++)
			switch(opcodes[i]){
			// Literal page text, or a value fixed at compile time, written as-is.
			case 0:
				output.write((byte[])operands[i]); break;
			// Both include virtual and exec cgi compile to this opcode; when the context has no
			// dispatcher for the path, nothing is written.
			case 1:
				RequestDispatcher rd = servletContext.getRequestDispatcher((String)operands[i]);
				if(rd != null){
					rd.include(request,response);
				}
				break;
			case 21:
			case 22:
				// Runs the file's path as a command and copies its standard output into the
				// response until read returns zero or less; the finally block closes all three
				// process streams and destroys the process even if a write fails.
				Process p = Runtime.getRuntime().exec(((File)operands[i]).getPath());
				in = p.getInputStream();
				byte[] buf = new byte[1024];
				int bytesRead;
				
				try{
					while((bytesRead = in.read(buf)) > 0)
						output.write(buf,0,bytesRead);
				}finally{
					in.close();
					p.getOutputStream().close();
					p.getErrorStream().close();
					p.destroy();
				}
				break;
			// Writes nothing when the file is missing; otherwise it relies on servletContext being
			// a WebAppContext, since the cast fails on any other context.
			case 2:
				f = (File)operands[i];
				if(f.exists()){
					ByteString bs = new ByteString(f.getName());
					((WebAppContext)servletContext).serveStaticFile(request,response,f,bs,true,null);
				}
				break;
			case 3:
				if(sdf == null){
					sdf = new SimpleDateFormat();
				}
					// Formats the file's modification time when the page is served, not when it
					// was compiled.
					output.write(sdf.format(new Date(((File)operands[i]).lastModified())).toString().getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 4:
				output.write(String.valueOf(((File)operands[i]).length()).getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 6:
				output.write(request.getServerName().getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 7:
				output.write(String.valueOf(request.getServerPort()).getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 16:
				output.write(request.getMethod().getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 17:
				if(sdf == null){
					sdf = new SimpleDateFormat();
				}
				output.write(sdf.format(new Date()).toString().getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 18:
				if(sdf == null){
					sdf = new SimpleDateFormat();
				}
				// GMT is set only for this write and the default zone is restored afterwards, so a
				// later DATE_LOCAL or flastmod value in the same page is still local time.
				sdf.setTimeZone(HttpDateFormat.GMT_TIMEZONE);
				output.write(sdf.format(new Date()).toString().getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				sdf.setTimeZone(TimeZone.getDefault());
				break;
			case 19:
				output.write(request.getProtocol().getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 20:
				String ss;
				if((ss = request.getQueryString()) != null){
					// Query strings, content types and header values are escaped before writing;
					// server name, address and user values are written raw.
					output.write(escapeHtml(ss).getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				}
				break;
			case 8:
				if((ss = request.getAuthType()) != null){
					output.write(ss.getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				}
				break;
			case 9:
				if((ss = request.getRemoteUser()) != null){
					output.write(ss.getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				}
				break;
			case 10:
				output.write(request.getRemoteAddr().getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 11:
				output.write(request.getRemoteHost().getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 12:	
				// The servlet API returns -1 when the length is unknown, and that -1 is written
				// as-is.
				output.write(String.valueOf(request.getContentLength()).getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 13:	
				// String.valueOf turns a missing content type into the text "null" instead of
				// failing.
				output.write(escapeHtml(String.valueOf(request.getContentType())).getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				break;
			case 14:
				// The operand is the header name chosen at compile time, such as "ACCEPT" for
				// HTTP_ACCEPT.
				if((ss = request.getHeader((String)operands[i])) != null){
					output.write(escapeHtml(ss).getBytes(request.getCharacterEncoding() == null?"ISO-8859-1":request.getCharacterEncoding()));
				}
				break;
			default:
				break;
			}
	}

	/**
	 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b". The buffer starts at
	 * the input length and grows as entities expand it.
	 */
	private static String escapeHtml(String s){
		StringBuffer sb = new StringBuffer(s.length());
		for(int k = 0; k < s.length(); k++){
			char c = s.charAt(k);
			switch(c){
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean isModified(){
		if(sourceLastModified == sourceFile.lastModified())
			return true;
		return false;
	}

	/**
	 * Source file timestamp captured by the constructor and compared by isModified against the
	 * file's current value.
	 */
	public long sourceLastModified;

	/**
	 * Text is cut into chunks: ilast marks the start of text not yet emitted and i is the scan
	 * position. Each directive first flushes the text before it as an opcode 0 chunk, then adds
	 * its own opcode and operand.
	 */
	public static SsiPage compile(ServletContext sc,String requestURL,File file) throws IOException{
		int pos;
		byte[] buf;
		InputStream in;
		List opcodes, operands;
		String enc = 
			sc instanceof WebAppContext ? ((WebAppContext)sc).getContextName() : "ISO-8859-1";
		if(enc == null) enc = "ISO-8859-1";
		int ilast, last, i;
		XmlTag tag;
		byte[] tmp;
		String attributeValue,tagName;
		File f;

		// The buffer is sized from the file length, so the whole page is held in memory while it
		// is compiled.
		buf = new byte[(int)file.length()];
		in = new FileInputStream(file);
		in.read(buf);	
		in.close();
		i = 0;
		ilast = 0;
		last = buf.length;
		opcodes = new ArrayList();
		operands = new ArrayList();
		// scan for "<!--" comments; those starting with "<!--#" are SSI directives
		while(i < last){
			if(buf[i++] != '<')
				continue;
			pos = i;
			// The pos < last-5 test keeps the reads up to pos+3 inside the buffer, so a "<" near
			// the end of the file is treated as plain text.
			if(pos < last-5 && buf[pos] == '!' && buf[pos+1] == '-' && buf[pos+2] == '-'){
				if(buf[pos+3] == '#'){
					// Text before the '<': with ilast 0 and '<' at index 10, i is 11 and prelen is
					// 10, covering bytes 0 to 9.
					int prelen = i - ilast - 1;
					if(prelen > 0){
						tmp = new byte[prelen];
						System.arraycopy(buf,ilast,tmp,0,prelen);
						opcodes.add(new Integer(0));
						operands.add(tmp);
					}
					// Steps past "!--#" so that pos is the first byte of the directive name.
					pos += 4;
					i = pos;
					// skip to the closing "-->"
					while(i != last && (buf[i++] != '-' || 
					      i != last && (buf[i++] != '-' || i != last && buf[i++] != '>'))){}
					// Moving ilast past "-->" drops the whole directive from the literal text,
					// even when the directive adds no opcode.
					ilast = i;

					// The directive body runs from pos to just before "-->", so for "<!--#echo
					// var=\"X\" -->" XmlTag sees "echo var=\"X\" ".
					tag = XmlTag.parse(new String(buf,pos,i-3-pos));
					tagName = tag.getTagName();
					if(tagName.equals("include")){
						if((attributeValue = tag.getAttribute("virtual")) != null){
							if(!attributeValue.startsWith("/")){
								// Relative paths resolve against the request's directory:
								// "/a/b/page.shtml" plus "x.html" gives "/a/b/x.html". With no
								// '/', j is -1 and attributeValue is unchanged.
								int j = requestURL.lastIndexOf('/');
								attributeValue = requestURL.substring(0,j+1).concat(attributeValue);
							}
							opcodes.add(new Integer(1));
							operands.add(attributeValue);
						}else if((attributeValue = tag.getAttribute("file")) != null){
							// A relative file path is joined to the directory of the page being
							// compiled, not to the request URL.
							f = new File(attributeValue);
							if(!f.isAbsolute()) 
								f = new File(file.getParent()+File.separatorChar+f.getPath());
							opcodes.add(new Integer(2));
							operands.add(f);
						}						
					}else if(tagName.equals("exec")){
						if((attributeValue = tag.getAttribute("cgi")) != null){
							if(!attributeValue.startsWith("/")){
								int j = requestURL.lastIndexOf('/');
								attributeValue = requestURL.substring(0,j+1).concat(attributeValue);
							}
							opcodes.add(new Integer(1));
							operands.add(attributeValue);
						}else if((attributeValue = tag.getAttribute("cmd")) != null){
							f = new File(attributeValue);
							if(!f.isAbsolute()) 
								f = new File(file.getParent()+File.separatorChar+f.getPath());
							opcodes.add(new Integer(21));
							operands.add(f);
						}
					}else if(tagName.equals("echo")){
						// Fixed values such as DOCUMENT_NAME are stored as encoded bytes under
						// opcode 0; per-request values get a placeholder Object so that the
						// operands list stays index-aligned with opcodes.
						if((attributeValue = tag.getAttribute("var")) != null){
							if(attributeValue.equals("DOCUMENT_NAME")){
								opcodes.add(new Integer(0));
								operands.add(file.getName().getBytes(enc));
							}else if(attributeValue.equals("DOCUMENT_URI") || attributeValue.equals("SCRIPT_NAME")){
								opcodes.add(new Integer(0));
								operands.add(requestURL.getBytes(enc));
							}else if(attributeValue.equals("QUERY_STRING_UNESCAPED") || attributeValue.equals("QUERY_STRING")){
								opcodes.add(new Integer(20));
								operands.add(new Object());
							}else if(attributeValue.equals("DATE_LOCAL")){
								opcodes.add(new Integer(17));
								operands.add(new Object());
							}else if(attributeValue.equals("DATE_GMT")){
								opcodes.add(new Integer(18));
								operands.add(new Object());
							}else if(attributeValue.equals("LAST_MODIFIED")){
								opcodes.add(new Integer(0));
								operands.add((new Date(file.lastModified())).toString().getBytes(enc));
							}else if(attributeValue.equals("SERVER_SOFTWARE")){
								opcodes.add(new Integer(0));
								operands.add((sc.getServerInfo()).getBytes(enc));
							}else if(attributeValue.equals("SERVER_NAME")){
								opcodes.add(new Integer(6));
								operands.add(new Object());
							}else if(attributeValue.equals("GATEWAY_INTERFACE")){
								opcodes.add(new Integer(0));
								operands.add("CGI/0.0.0".getBytes(enc));
							}else if(attributeValue.equals("SERVER_PROTOCOL")){
								opcodes.add(new Integer(19));
								operands.add(new Object());
							}else if(attributeValue.equals("SERVER_PORT")){
								opcodes.add(new Integer(7));
								operands.add(new Object());
							}else if(attributeValue.equals("SERVER_PORT")){
								opcodes.add(new Integer(7));
								operands.add(new Object());
							}else if(attributeValue.equals("REQUEST_METHOD")){
								opcodes.add(new Integer(16));
								operands.add(new Object());
							}else if(attributeValue.equals("PATH_INFO") || attributeValue.equals("PATH_TRANSLATED")){
//not supported
							}else if(attributeValue.equals("REMOTE_HOST")){
								opcodes.add(new Integer(11));
								operands.add(new Object());
							}else if(attributeValue.equals("REMOTE_ADDR")){
								opcodes.add(new Integer(10));
								operands.add(new Object());
							}else if(attributeValue.equals("AUTH_TYPE")){
								opcodes.add(new Integer(8));
								operands.add(new Object());
							}else if(attributeValue.equals("REMOTE_USER")){
								opcodes.add(new Integer(9));
								operands.add(new Object());
							}else if(attributeValue.equals("REMOTE_IDENT")){
//not supported
							}else if(attributeValue.equals("CONTENT_TYPE")){
								opcodes.add(new Integer(13));
								operands.add(new Object());
							}else if(attributeValue.equals("CONTENT_LENGTH")){
								opcodes.add(new Integer(12));
								operands.add(new Object());
							}else if(attributeValue.equals("HTTP_ACCEPT")){
								// The header names used here are passed to getHeader when the page
								// is served.
								opcodes.add(new Integer(14));
								operands.add("ACCEPT");
							}else if(attributeValue.equals("HTTP_USER_AGENT")){
								opcodes.add(new Integer(14));
								operands.add("USER-AGENT");
							}
						}
					}else if(tagName.equals("flastmod") || tagName.equals("fsize")){
						f = null;
						
						if((attributeValue = tag.getAttribute("virtual")) != null){
							if(!attributeValue.startsWith("/")){
								int j = requestURL.lastIndexOf('/');
								attributeValue = requestURL.substring(0,j+1).concat(attributeValue);
							}
							// A virtual path is mapped to a file-system path through the context;
							// when that mapping yields null, f stays null.
							attributeValue = sc.getRealPath(attributeValue);
							if(attributeValue != null) f = new File(attributeValue);
						}else if((attributeValue = tag.getAttribute("file")) != null){
							f = new File(attributeValue);
						}
						// Skipping here loses only this directive, since ilast has already moved
						// past it and the scan carries on.
						if(f == null) continue;
						if(!f.isAbsolute()) 
							f = new File(file.getParent()+File.separatorChar+f.getPath());
						if(tagName.equals("flastmod")){
							opcodes.add(new Integer(3));
						}else{
							opcodes.add(new Integer(4));
						}
						operands.add(f);
					}
				}else{
					// plain comment: skip it, it stays part of the text
					while(i != last && (buf[i++] != '-' || 
					      i != last && (buf[i++] != '-' || i != last && buf[i++] != '>'))){}
				}
			}
		}
		// Flushes the text after the last directive; a file with no directives becomes one opcode
		// 0 chunk.
		if((i = last - ilast) > 0){
			opcodes.add(new Integer(0));
			tmp = new byte[i];
			System.arraycopy(buf,ilast,tmp,0,i);
			operands.add(tmp);
		}
		return new SsiPage(opcodes,operands,sc,file);
	}

	/**
	 * Both arrays are sized from the opcodes list, so the two lists must have the same length and
	 * be aligned by index.
	 */
	public SsiPage(List opcodes, List operands, ServletContext sc,File sourceFile){
		this.opcodes = new int[opcodes.size()];
		this.operands = new Object[opcodes.size()];
		this.servletContext = sc;
		// The timestamp is read when the page object is built, which can be later than when
		// compile read the file.
		sourceLastModified = sourceFile.lastModified();
		this.sourceFile = sourceFile;
		for(int i = 0; i < this.opcodes.length; i++){
			this.opcodes[i] = ((Integer)opcodes.get(i)).intValue();
			this.operands[i] = operands.get(i);
		}
	}
	
	private  ServletContext servletContext;
}
