/*
 * Relays bytes from an input stream to an output stream and offers static scanners over raw HTTP
 * request bytes. A subclass supplies run(), and it must call attachStreams before relayData.
 * relayData first writes bytes the caller already holds, then copies until end of input, flushing
 * after each chunk. findHeaderEnd finds the blank line that ends a header block. findSessionCookie
 * looks for a ";jsessionid=" path parameter on the request line, and otherwise searches Set-Cookie
 * or Cookie header values through findSessionIdParam. Each scanner works on a half-open range
 * [start,end) and returns an offset or a ByteString over the same array.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractStreamRelay implements Runnable
{
  public InputStream input;
  public OutputStream output;
  /**
   * Scratch buffer for subclasses; relayData reads into whatever array its caller passes instead.
   */
  public byte[] buffer=new byte[4096];
  public ConnectionHandler context;
  public boolean closed;

  public AbstractStreamRelay(ConnectionHandler context)
  {
    this.context=context;
  }

  public void attachStreams(InputStream input,OutputStream output)
  {
    this.input=input;
    this.output=output;
    // Resetting closed lets one relay object be reused for a new pair of streams.
    closed=false;
  }

  /**
   * The first len bytes of store were already taken from the input by the caller, so they are
   * written first or they would be lost; after that store is reused as the read buffer. The method
   * blocks until the input reports end of stream, and any IOException from either stream
   * propagates.
   */
  public void relayData(byte[] store,int len)
    throws IOException
  {
    if(len>0)
    {
      output.write(store,0,len);
      output.flush();
    }

    int read;
    // A read of 0 bytes writes nothing and the loop goes on; only -1 ends it.
    while((read=input.read(store))>=0)
    {
      output.write(store,0,read);
      output.flush();
    }
  }

  public static int instanceCounter=0;

  public abstract void run();

  /**
   * Returns the index just past the first "\r\n\r\n" or "\n\n", or -1 if no full terminator lies
   * before end, so the caller can read more and scan again. Example: "GET / HTTP/1.0\r\n\r\n" with
   * start 0 and end 18 has '\r' at 14 followed by "\n\r\n", so it returns 18. A mixed "\r\n\n"
   * also matches, through its '\n' pair.
   */
  public static int findHeaderEnd(byte[] input,int start,int end)
  {
    for(int count=start;count<end;++count)
    {
      if(input[count]=='\r')
      {
        // The count<end-3 guard keeps count+3 inside the range.
        if(count<(end-3)
        && (input[count+1]=='\n')
        && (input[count+2]=='\r')
        && (input[count+3]=='\n'))
        {
          return count+4;
        }
      }
      else if(input[count]=='\n')
      {
        if(count<(end-1)
        && (input[count+1]=='\n'))
        {
          return count+2;
        }
      }
    }

    return -1;
  }

  public static ByteString findSessionCookie(byte[] input,int start,int end)
  {
    int i=start;
    // Each pass takes one request-line byte. The loop condition then tests for a case-sensitive
    // ";jsessionid=" at the new position and keeps scanning while fewer than 12 bytes remain
    // before end or the text does not match.
    do
    {
      if(i>=end)
        return null;
      if(input[i++]=='\n')
      {
        // -- end of the request line, look for the session id in the cookie headers
        while(i<end)
        {
          // After each newline, tests whether the next line starts with "Set-Cookie:" or "Cookie:"
          // in any letter case; the i<end-11 and i<end-7 guards keep the lookahead inside the
          // range.
          if(input[i++]=='\n'
          && ((i<end-11
          && (input[i]=='s' || input[i]=='S')
          && (input[i+1]=='e' || input[i+1]=='E')
          && (input[i+2]=='t' || input[i+2]=='T')
          && (input[i+3]=='-')
          && (input[i+4]=='c' || input[i+4]=='C')
          && (input[i+5]=='o' || input[i+5]=='O')
          && (input[i+6]=='o' || input[i+6]=='O')
          && (input[i+7]=='k' || input[i+7]=='K')
          && (input[i+8]=='i' || input[i+8]=='I')
          && (input[i+9]=='e' || input[i+9]=='E')
          && (input[i+10]==':'))
          || (i<end-7
          && (input[i]=='c' || input[i]=='C')
          && (input[i+1]=='o' || input[i+1]=='O')
          && (input[i+2]=='o' || input[i+2]=='O')
          && (input[i+3]=='k' || input[i+3]=='K')
          && (input[i+4]=='i' || input[i+4]=='I')
          && (input[i+5]=='e' || input[i+5]=='E')
          && (input[i+6]==':'))))
          {
            // Only those two header names pass the test above, so the first letter tells which
            // name to skip: 11 bytes for "Set-Cookie:", 7 for "Cookie:".
            if(input[i]=='s' || input[i]=='S')
              i+=11;
            else
              i+=7;

            int valueStart=i;
            // The header value runs to the end of its line.
            for(;
          i<end && input[i]!='\r' && input[i]!='\n'
          ;i++)
            {
              ;
          }

            // A cookie header without JSESSIONID does not end the search; the first matching
            // header that carries one wins.
            ByteString cookies=findSessionIdParam(input,valueStart,i);
            if(cookies!=null)
              return cookies;
          }
        }
        // The header scan does not stop at the blank line, so the caller's end bounds how far it
        // looks.
        return null;
      }
    }
    while(i>=end-12
    || input[i]!=';'
    || input[i+1]!='j'
    || input[i+2]!='s'
    || input[i+3]!='e'
    || input[i+4]!='s'
    || input[i+5]!='s'
    || input[i+6]!='i'
    || input[i+7]!='o'
    || input[i+8]!='n'
    || input[i+9]!='i'
    || input[i+10]!='d'
    || input[i+11]!='=');

    // -- session id encoded in the request line
    i+=12;
    // Example: "GET /app/x;jsessionid=ab12?q=1 HTTP/1.1" yields "ab12", stopping at '?'.
    int valueStart=i;
    for(;i<end && input[i]!='\r' && input[i]!='\n' && input[i]!=' ' && input[i]!='\t'
      && input[i]!='?' && input[i]!='/' && input[i]!=';' && input[i]!='#';i++)
    {
      ;
    }
    // The value stops at the end of the line or at the next space, tab, '?', '/', ';' or '#'.
    return new ByteString(input,valueStart,i-valueStart);
  }

  /**
   * Finds the first case-sensitive "JSESSIONID=" in the range, skips spaces and tabs after it, and
   * returns the value up to a space, tab, ';', ',' or end. Example: "a=1; JSESSIONID=xyz; b=2"
   * gives "xyz". Returns null when the name is absent, and an empty ByteString when '=' is
   * directly followed by a delimiter.
   */
  public static ByteString findSessionIdParam(byte[] input,int start,int end)
  {
    for(int i=start;i<end;++i)
    {
      if(input[i]=='J'
      && i<(end-11)
      && (input[i+1]=='S')
      && (input[i+2]=='E')
      && (input[i+3]=='S')
      && (input[i+4]=='S')
      && (input[i+5]=='I')
      && (input[i+6]=='O')
      && (input[i+7]=='N')
      && (input[i+8]=='I')
      && (input[i+9]=='D')
      && (input[i+10]=='='))
      {
        i+=11;
        for(;i<end && (input[i]==' ' || input[i]=='\t');++i)
        {
          ;
        }

        int valueStart=i;
        for(;i<end;++i)
        {
          if(input[i]==' ' || input[i]=='\t' || input[i]==';' || input[i]==',')
            break;
        }

        return new ByteString(input,valueStart,i-valueStart);
      }
    }
    return null;
  }
}
