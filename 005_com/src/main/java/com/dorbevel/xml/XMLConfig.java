/*
 * Base for configuration objects read from XML at a URL or naming context, optionally validated,
 * and written back through a subclass's writeConfig. load reads the bytes and hands them to parse.
 * parse builds a DOM with this object as SAX error handler and entity resolver, lets the subclass
 * check the root element, and routes root attributes and child elements to assembly or deployment
 * handlers according to the allowProblems flag. Parser problems are gathered in a buffer kept in
 * the shared attributes map and reported through handleError, which throws unless validation and
 * the rewrite property are both on. file and lastModified snapshot the local file so isUpdated can
 * detect outside changes.
 */
package com.dorbevel.xml;

import com.dorbevel.LoggerImpl;
import com.dorbevel.JavaEnvironment;
import com.dorbevel.StreamUtils;
import com.dorbevel.ContextUtils;
import com.dorbevel.util.AbstractDescribable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class XMLConfig
        extends AbstractDescribable
        implements EntityResolver, ErrorHandler
{
  /**
   * Read once at class initialization through JavaEnvironment. defaultRewrite enables the
   * interactive rewrite in handleError, and pollFiles set to false makes isUpdated always report
   * no change.
   */
  protected static final boolean defaultValidate    = JavaEnvironment.getBooleanProperty( "xml.validate", false ),
                                 defaultRewrite     = JavaEnvironment.getBooleanProperty( "xml.rewrite" , false ),
                                 pollFiles          = JavaEnvironment.getBooleanProperty( "poll.files"  , true  );
  private URL                    url;
  /**
   * Modification time captured by updateFileInfo. It is 0 when the URL is not a file URL and -1
   * after invalidate.
   */
  protected long                 lastModified;
  protected File                 file;
  protected LoggerImpl           logger;
  protected XMLConfig            parent;
  private Context                context;
  protected boolean              validate           = defaultValidate,
                                 inDeploymentMode;
  private String                 documentEncoding   = "utf-8";
  /**
   * Created lazily by getAttributes. It also carries the problem buffer and its writer under
   * "problemBuffer" and "problemWriter", so clearing it discards collected problems.
   */
  private Map                    attributes;

  
  public XMLConfig( XMLConfig parent )
  {
    this.parent = parent;
  }


  public void setUrl( URL url ) throws InstantiationException
  {
    this.url = url;
    // Keeps file and lastModified in step with the new URL; a non-file URL leaves file null.
    updateFileInfo();
  }


  public void updateFileInfo() throws InstantiationException
  {
    // Only file: URLs get a local File, and its modification time becomes the baseline that
    // isUpdated compares against.
    if (url != null && url.getProtocol().equals( "file" ))
    {
      file = new File( url.getFile() );
      lastModified = file.lastModified();
    }
    else
    {
      file = null;
      lastModified = 0;
    }
  }


  protected void onParsed() throws InstantiationException
  {
    // Default implementation does nothing...
  }


  protected void onDeploymentParsed() throws InstantiationException
  {
    // Default implementation does nothing...
  }


  /**
   * Runs a deployment-mode parse after resetting attributes, so no earlier problems survive. A
   * SAXException is rethrown as an InstantiationException with its message, and the finally call
   * refreshes the snapshot even when parsing fails.
   */
  public synchronized void load( URL url )
         throws IOException, InstantiationException
  {
    try
    {
      setUrl( url );
      byte[] contents = StreamUtils.readBytes( url );
      // A null result from readBytes is treated as an unreadable location.
      if (contents == null)
        throw new InstantiationException( "Unable to read file at " + url.toExternalForm() );

      clearAttributes();

      parse( contents, 0, contents.length, true );
    }
    catch (SAXException e)
    {
      throw new InstantiationException( e.getMessage() );
    }
    finally
    {
      updateFileInfo();
    }
  }


  /**
   * Parses length bytes starting at offset. allowProblems true selects the deployment handlers and
   * onDeploymentParsed; false selects the assembly handlers and onParsed, and only an assembly
   * parse clears the whole attributes map.
   */
  public synchronized void parse( byte[] contents, int offset, int length, boolean allowProblems )
         throws InstantiationException, IOException, SAXException
  {
    if (!allowProblems) clearAttributes();

    // Drops buffers left by an earlier pass so old problems are not reported again.
    if (attributes != null) do {
      attributes.remove( "problemBuffer" );
      attributes.remove( "problemWriter" );
    } while (false);

    inDeploymentMode = allowProblems;
    try
    {
      InputSource in = new InputSource( new ByteArrayInputStream( contents, offset, length ) );
      try {
        // Gives the source a base system id; any failure setting it is ignored.
        in.setSystemId( "." );
      }
      catch(Throwable t) {
      }
      
      try
      {
        Document doc = XMLUtils.getDocument( in, this, this, validate );
        if (doc != null)
          try
          {
            Node  rootTag = doc.getDocumentElement();
            if (rootTag == null)
              throw new InstantiationException( "Error parsing " + getName() + ", empty document" );
            
            checkRootElement( rootTag.getNodeName() );
            parseElement( rootTag, allowProblems );
          }
          catch (InstantiationException e)
          {
            // When problems were buffered, the handler failure is not rethrown; the buffered text
            // is reported through handleError below instead.
            if (getProblemBuffer() == null) throw e;
          }

        // Any buffered entry, a warning included, sends the pass to handleError, which throws
        // unless a rewrite is accepted.
        if (getProblemBuffer() != null)
          handleError( getProblems(), allowProblems );
      }
      catch (SAXException e)
      {
        String problems = getProblems();
        // Falls back to the exception's own message when nothing was buffered, since getProblems
        // returns an empty string when there is no writer.
        if ((problems == null || problems.trim().length() == 0) && e.getMessage() != null)
          problems = e.getMessage();

        handleError( problems, allowProblems );
      }
    }
    finally
    {
      inDeploymentMode = false;
    }
    
    // Reached only when no exception escaped, so the hooks run only after a pass that handleError
    // let through.
    if (allowProblems) onDeploymentParsed(); 
    else onParsed();
  }

  
  /**
   * Throws the problems as a SAXException unless both validate and defaultRewrite are set. In that
   * case it reloads without validation, prints the problems and the config as writeConfig renders
   * it to standard error, and asks on standard input. An answer starting with y or Y stores the
   * config and returns normally; anything else throws.
   */
  protected void handleError( String problems, boolean allowProblems ) throws SAXException, IOException, InstantiationException
  {
    if (!validate
        || !defaultRewrite)
      throw new SAXException( problems );

    // With validation off, a failure in the nested load hits the first check and throws at once
    // instead of prompting again.
    validate = false;
    try
    {
      load( getLocation() );

      System.err.println( "The following errors occured processing " + this + ":" );
      System.err.println( problems );
      System.err.println( "Rewrite it to look like this?" );
      PrintWriter pw = new PrintWriter( System.err, true );
      writeConfig( pw );
      pw.println();
      pw.flush();
      System.err.println( "Yes/No?" );
      BufferedReader br = new BufferedReader( new InputStreamReader( System.in ) );
      boolean yes = false;
      try
      {
        // At end of input readLine returns null; the resulting NullPointerException is caught and
        // the answer counts as no.
        yes = br.readLine().toLowerCase().startsWith( "y" );
      }
      catch(NullPointerException e)
      {
      }

      if (yes)
      {
        store();
        System.out.println( "Config updated..." );
        // Takes a fresh snapshot so the stored rewrite is not reported as an outside change by
        // isUpdated.
        updateFileInfo();
        return;
      }
      throw new SAXException( problems );
    }
    finally
    {
      // This line is only reached when validate was true before, so it restores the earlier value.
      validate = true;
    }
  }


  protected void clearAttributes()
  {
    attributes = null;
  }


  /**
   * Each root attribute goes to parseAssemblyAttribute or parseDeploymentAttribute, and each child
   * to parseMainNode or parseDeploymentTag, chosen by allowProblems.
   */
  protected void parseElement( Node rootTag, boolean allowProblems )
         throws InstantiationException
  {
    NamedNodeMap attributes = rootTag.getAttributes();

    if (attributes != null)
    {
      int length = attributes.getLength();
      for (int i = 0; i < length; i++)
      {
        Node   node = attributes.item( i );
        String name = node.getNodeName();
        String value= node.getNodeValue();

        if (!allowProblems)
          parseAssemblyAttribute( name, value );
        else
          parseDeploymentAttribute( name, value );
      }
    }

    NodeList subNodes = rootTag.getChildNodes();
    for( int i = 0; i < subNodes.getLength(); i++ )
    {
      // Skips text, comment and other nodes whose DOM names start with '#', so whitespace between
      // elements reaches no handler.
      if (subNodes.item( i ).getNodeName().startsWith( "#" ))
        continue;

      if (!allowProblems)
        parseMainNode( subNodes.item( i ) );
      else
        parseDeploymentTag( subNodes.item( i ) );
    }
  }


  protected void parseDeploymentAttribute( String name, String value )
         throws InstantiationException
  {
    // Subclasses override these handlers to accept more. This default accepts only display-name.
    if (name.equals( "display-name" )) setDisplayName( value );
    else throw new InstantiationException( "Unknown deployment root-tag attribute: " + name );
  }


  protected void parseMainNode( Node node )
         throws InstantiationException
  {
    // The default assembly handler accepts only a name element, whose trimmed text becomes the
    // name.
    if (node.getNodeName().equals( "name" )) setName( XMLUtils.getStringValue( node ) );
    else throw new InstantiationException( "Unknown assembly tag in " + url + ": <" + node.getNodeName() + ">" );
  }


  protected void parseDeploymentTag( Node node )
         throws InstantiationException
  {
    // Rejects every deployment child element, so subclasses that allow any must override it.
    throw new InstantiationException( "Unknown deployment tag in " + this + ": <" + node.getNodeName() + ">" );
  }


  protected void parseAssemblyAttribute( String name, String value )
         throws InstantiationException
  {
    if (name.equals( "display-name" )) setDisplayName( value );
    else if (!name.equals( "id" ))
      throw new InstantiationException( "Unknown assembly root-tag attribute: " + name );
  }


  /**
   * While validating, external entities resolve to the subclass's schema resource from the runtime
   * class's loader when it is found. Otherwise, and always when not validating, they resolve to
   * empty input, so the parser reads nothing from the entity's own identifiers.
   */
  public InputSource resolveEntity( String publicID,
                                    String systemID )
  {
    String resource = getSchemaResource();

    if (validate && resource != null)
    {
      InputStream in = getClass().getClassLoader().getResourceAsStream( resource );
      if (in != null) return new InputSource( in );
    }

    return new InputSource( new ByteArrayInputStream( new byte[0] ) );
  }


  public String toString()
  {
    if (getDisplayName() == null)
    {
      if (url != null) return url.toString();
      else
        if (context != null) return getContext().toString();
        else return super.toString();
    }
    else
      return getDisplayName();
  }


  /**
   * True when the file's current modification time differs from the snapshot. For example, after
   * invalidate the snapshot is -1, so the next call reports a change for an existing file.
   */
  public synchronized boolean isUpdated()
  {
    if (!pollFiles) return false;
    if (file == null) return false;
    return (file.lastModified() != lastModified);
  }


  /**
   * Falls back in order to the URL text, the context's full name with naming errors ignored, and
   * finally "Unknown config".
   */
  public String getName()
  {
    String name = super.getName();
    if (name != null) return name;

    if (url != null) return url.toString();

    try
    {
      if (context != null) return context.getNameInNamespace();
    }
    catch (NamingException e)
    {
    }

    return "Unknown config";
  }


  /**
   * Equal means the same URL and the same snapshot time. A null or non-XMLConfig argument, or a
   * null URL on this object, raises an exception that is caught and yields false.
   */
  public boolean equals( Object thisOne )
  {
    try
    {
      XMLConfig thatOne = (XMLConfig)thisOne;
      if (url.equals( thatOne.url )
          && lastModified == thatOne.lastModified) return true;

      return false;
    }
    catch(Exception e)
    {
    }
    return false;
  }


  /**
   * Reparses from the current URL in deployment mode, turning read failures into
   * InstantiationException.
   */
  public void update() throws InstantiationException
  {
    try
    {
      load( url );
    }
    catch (IOException e)
    {
      throw new InstantiationException( "Unable to read config-file at " + url + ": " + e.getMessage() );
    }
  }


  protected String getSchemaResource()
  {
    return null;
  }


  /**
   * Forces isUpdated to report a change for a file-backed config until the next snapshot.
   */
  public void invalidate()
  {
    lastModified = -1;
  }


  public void store()
         throws IOException
  {
    writeFile();
  }


  /**
   * File URLs are written straight to the file; others go through a URLConnection opened for
   * output. Text is encoded with getDocumentEncoding, which is utf-8 by default.
   */
  public synchronized void writeFile()
         throws IOException
  {
    if (file == null && url == null)
      throw new IOException( "No URL specified to store this configuration to" );

    OutputStream out;
    if (file != null) out = new FileOutputStream( file );
    else
    {
      URLConnection conn = url.openConnection();
      conn.setDoOutput( true );
      out = conn.getOutputStream();
    }

    try
    {
      PrintWriter pw  = new PrintWriter( new OutputStreamWriter( out, getDocumentEncoding() ) );

      writeConfig( pw );
      // Closing the PrintWriter flushes the encoder before the underlying stream is closed in the
      // finally block.
      pw.close();
    }
    finally
    {
      out.close();
    }

    try
    {
      // Refreshes the snapshot so this object's own write is not later seen as an outside change.
      updateFileInfo();
    }
    catch (InstantiationException e)
    {
      throw new IOException( e.getMessage() );
    }
  }


  /**
   * Method writeConfig
   *
   * @param   pw                  a  PrintWriter
   *
   * @exception   java.io.IOException
   *
   */
  protected abstract void writeConfig( PrintWriter pw )
            throws IOException;


  /**
   * Method create
   *
   * @param   url                 a  URL
   *
   * @exception   java.io.IOException
   *
   */
  public void create( URL url )
         throws IOException
  {
    // Points the config at a new URL and writes it there; an InstantiationException is rethrown as
    // IOException.
    try
    {
      setUrl( url );
      store();
    }
    catch (InstantiationException e)
    {
      throw new IOException( e.getMessage() );
    }
  }


  /**
   * Method checkRootElement
   *
   * @param   name                a  String
   *
   * @exception   java.lang.InstantiationException
   *
   */
  public abstract void checkRootElement( String name )
         throws InstantiationException;


  /**
   * Without a URL, ContextUtils maps the context to a directory, which is returned as a URL. An
   * I/O error there, or no context at all, gives null.
   */
  public URL getLocation()
  {
    if (url != null) return url;

    if (context != null)
      try
      {
        File contextDir = ContextUtils.toFile( context, false );
        if (contextDir != null) return contextDir.toURL();
      }
      catch(IOException e)
      {
      }

    return null;
  }


  public Context getContext()
  {
    return context;
  }


  public void setContext( Context context )
  {
    // Attaching a context while the URL names a .xml file is rejected with InternalError.
    if (context != null
      && url != null
      && url.getFile().endsWith( ".xml" ))
    {
      throw new InternalError( "Illegal context setting" );
    }
    this.context = context;
  }


  /**
   * Flushes the writer first so every written character is in the buffer. Returns an empty string
   * when nothing was recorded in this pass.
   */
  public String getProblems()
  {
    if (getProblemWriter() == null) return "";

    getProblemWriter().flush();
    char[] ta   = getProblemBuffer().toCharArray();

    return new String( ta );
  }


  /**
   * Creates the buffer and writer only once per pass, so all entries of one parse accumulate
   * together.
   */
  private void initProblemBuffer()
  {
    if (getProblemWriter() == null)
    {
      CharArrayWriter baos = new CharArrayWriter();

      getAttributes().put( "problemBuffer", baos );
      getAttributes().put( "problemWriter", new PrintWriter( baos ) );
    }
  }


  /**
   * Method warning
   *
   * @param   ex                  a  SAXParseException
   *
   */
  public void warning( SAXParseException ex )
  {
    if (!validate) return;



    initProblemBuffer();

    String     where       = "";
    if (ex.getLineNumber() >= 0)
    {
      where += " at line " + ex.getLineNumber();
      if (ex.getColumnNumber() >= 0)
        where += " offset " + ex.getColumnNumber();
    }

    getProblemWriter().write( "Warning" + where + ": " );
    getProblemWriter().write( ex.getMessage() + "\n" );
  }


  /**
   * Method error
   *
   * @param   ex                  a  SAXParseException
   *
   * @exception   org.xml.sax.SAXException
   *
   */
  public void error( SAXParseException ex )
         throws SAXException
  {
    // Ignored unless validating. Otherwise the entry is recorded and the whole buffer is thrown as
    // a SAXException, which ends the parse and is caught in parse.
    if (!validate) return;


    initProblemBuffer();

    String     where       = "";
    if (ex.getLineNumber() >= 0)
    {
      where += " at line " + ex.getLineNumber();
      if (ex.getColumnNumber() >= 0)
        where += " offset " + ex.getColumnNumber();
    }

    getProblemWriter().write( "Error" + where + ": " );
    getProblemWriter().write( ex.getMessage() + "\n" );

    throw new SAXException( getProblems() );
  }


  /**
   * Method fatalError
   *
   * @param   ex                  a  SAXParseException
   *
   * @exception   org.xml.sax.SAXException
   *
   */
  public void fatalError( SAXParseException ex )
         throws SAXException
  {
    // Recorded even when not validating, with " in " plus getLocation appended when known. It does
    // not throw, leaving parse to report the entry through the buffer check or its SAXException
    // catch.
    initProblemBuffer();

    String     where       = "";
    if (ex.getLineNumber() >= 0)
    {
      where += " at line " + ex.getLineNumber();
      if (ex.getColumnNumber() >= 0)
        where += " offset " + ex.getColumnNumber();
    }
    if (getLocation() != null)
      where += " in " + getLocation();

    getProblemWriter().write( "Fatal error" + where + ": " );
    getProblemWriter().write( ex.getMessage() + "\n" );
  }


  public String getDocumentEncoding()
  {
    return documentEncoding;
  }


  private CharArrayWriter getProblemBuffer() {
    return (attributes==null)?null:(CharArrayWriter)attributes.get("problemBuffer");
  }


  private PrintWriter getProblemWriter() {
    return (attributes==null)?null:(PrintWriter)attributes.get("problemWriter");
  }


  /**
   * Created on first use, so callers get a non-null map until clearAttributes sets it back to
   * null.
   */
  public Map getAttributes() {
    if (attributes==null) attributes = new HashMap();
    return attributes;
  }


  /**
   * Removes only the problem entries and keeps all other attributes.
   */
  protected void clearProblemBuffers() {
    if (attributes!=null) {
      attributes.remove("problemBuffer");
      attributes.remove("problemWriter");
    }
  }
}
