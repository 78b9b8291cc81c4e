/*
 * Loads an XML configuration from a URL or raw bytes into a subclass by walking the DOM, and
 * writes it back through the subclass's writeContent. load reads the bytes and passes them to
 * loadBytes, which parses with this object as entity resolver and error handler, checks the root
 * tag, then sends root attributes and child elements through parseNode to the assembly or
 * deployment hooks chosen by a mode flag. Parser messages gather in a problem buffer kept in the
 * attributes map, and after the parse any gathered problems go to handleParseError. The file and
 * lastModified fields, refreshed after each load or store, let isUpdated detect edits on disk.
 */
package com.dorbevel.xml;

import com.dorbevel.ContextUtils;
import com.dorbevel.util.Logger;
import com.dorbevel.SystemProperties;
import com.dorbevel.UpdatableConfig;
import com.dorbevel.io.IOUtils;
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
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Bas-klasse fˆr konfigurationsfiler
 * @see UpdatableConfig
 */
public abstract class XMLConfig extends AbstractDescribable implements EntityResolver, ErrorHandler, UpdatableConfig
{
  /**
   * Sant om XML-filer ska valideras som standard
   */
  public final static boolean defaultValidate = SystemProperties.getBooleanProperty ("xml.validate", false);

  /**
   * Sant om filerna skal skrivas om nŠr de inte kunde laddas
   */
  public final static boolean defaultRewrite = SystemProperties.getBooleanProperty ("xml.rewrite", false);

  /**
   * Sant om filer ska pollas pŒ Šndringar.
   */
  public final static boolean pollFiles = SystemProperties.getBooleanProperty ("poll.files", true);

  /**
   * Filen som lŠses in.
   */
  private URL url;

  /**
   * Sist ‰ndrad tid fˆr rot-filen eller nŠr rot-filen lŠstes in
   */
  protected long lastModified;

  /**
   * Set only for file: URLs; isUpdated polls it and doStore writes to it directly instead of
   * opening a URL connection.
   */
  protected File file;

  protected Logger logger;

  protected XMLConfig parent;

  /**
   * Rot-kontexten fˆr denna konfigurationsfilen.
   */
  private Context context;

  /**
   * Sant fˆr att validera inlŠst XML mot en schema
   */
  protected boolean validate;

  /** 
   * Sant om vi laddar detta configobjektet i deploymentmode
   */
  protected boolean inDeploymentMode;

  /**
   * Encoding fˆr dokumentet
   */ 
  private String documentEncoding;

  
  /**
   * Created lazily by getAttributes and set to null by clearAttributes; the problem buffer and its
   * writer live here under the keys problemBuffer and problemWriter.
   */
  private Map attributes;



  /**
   * Assigning the URL also recomputes file and lastModified, so callers need no separate
   * refreshFileInfo call.
   */
  public void setUrl (URL url) throws InstantiationException
  {
    this.url = url;
    refreshFileInfo ();
  }

  public void refreshFileInfo () throws InstantiationException
  {
    // Any other protocol, such as jar: or http:, leaves file null and lastModified 0, so isUpdated
    // returns false for it.
    if (url != null && url.getProtocol ().equals ("file"))
    {
      this.file       = new java.io.File (url.getFile ());
      this.lastModified = file.lastModified ();
    }
    else
    {
      this.file = null;
      this.lastModified = 0;
    }
  }

  /**
   * Kallas en gŒng sŒ fort configurationen har laddats frŒn filen
   */
  protected void onConfigLoaded () throws InstantiationException
  {
    // Ignore by default
  }

  /**
   * Kallas en gŒng sŒ fort configurationen har laddats i deploymentmode
   */
  protected void onDeploymentLoaded () throws InstantiationException
  {
    // Ignore by default
  }


  /**
   * LŠser in konfigurationen frŒn den angivna URL:en.
   */
  public synchronized void load (URL path) throws IOException, InstantiationException
  {
    try
    {
      // Set first so that getName, toString and getRootUrl already report this path while the
      // parser's error handlers run.
      setUrl (path);

      byte[] bytes = IOUtils.readUrlBytes (path);

      if (bytes == null)
      {
        throw new InstantiationException ("Unable to read file at " + path.toExternalForm ());
      }

      // Clears problems left from an earlier load; loadBytes gets true, so it runs the deployment
      // hooks (applyDeploymentAttribute, parseDeploymentNode, onDeploymentLoaded) and does not
      // clear the map again.
      clearAttributes ();
      loadBytes (bytes, 0, bytes.length, true);
    }
    catch (SAXException e)
    {
      // SAX failures, including those rethrown by handleParseError, reach callers as
      // InstantiationException carrying only the message.
      throw new InstantiationException (e.getMessage ());
    }
    finally
    {
      // Runs on success and failure alike, so lastModified matches the disk after every attempt,
      // including one where handleParseError rewrote the file.
      refreshFileInfo ();
    }
  }

  /**
   * In assembly mode the attribute map starts fresh; in deployment mode other entries survive, but
   * old problem entries are removed so only this parse's problems count. inDeploymentMode holds
   * the mode during the parse, and the matching loaded hook runs only if no exception escaped.
   */
  public synchronized void loadBytes (byte[] bytes, int start, int len, boolean deploymentMode) throws InstantiationException, IOException, SAXException
  {
    if (! deploymentMode)
    {
      clearAttributes ();
    }

    if (attributes != null)
    {
      attributes.remove ("problemBuffer");
      attributes.remove ("problemWriter");
    }

    inDeploymentMode = deploymentMode;

    try
    {
      InputSource is = new InputSource (new ByteArrayInputStream (bytes, start, len));

      try
      {
        // Gives the input a system id; any Throwable from the call is ignored so the load still
        // proceeds.
        is.setSystemId (".");
      }
      catch (Throwable ignored)
      {
      }

      // XMLUtils.getDocument receives this object as both error handler and entity resolver, and
      // validate decides schema validation.
      try
      {
        // Parse the document
        Document d = XMLUtils.getDocument (is, this, this, validate);

        if (d != null)
        {
          try
          {
            Element root = d.getDocumentElement ();

            if (root == null)
            {
              throw new InstantiationException ("Error parsing " + getName () + ", empty document");
            }

            // Check root tag
            checkRootTag (root.getNodeName ());

            // Parse the node
            parseNode (root, deploymentMode);
          }
          catch (InstantiationException e)
          {
            // When the parser already gathered problems, the subclass's exception is dropped so
            // that those problems are reported below instead; otherwise it propagates.
            if (getProblemBuffer () == null)
              throw e;
          }
        }

        // If we found parse errors, deal with them
        if (getProblemBuffer () != null)
          handleParseError (getProblems (), deploymentMode);
      }
      catch (SAXException e)
      {
        // A SAXException thrown from error() lands here; the buffered text is preferred, and the
        // exception's own message is used only when the buffer is empty or blank.
        String problems = getProblems ();

        if ((problems == null || problems.trim ().length () == 0) && e.getMessage () != null)
          problems = e.getMessage ();

        // Handle these as gracefully as any other error
        handleParseError (problems, deploymentMode);
      }
    }
    finally
    {
      inDeploymentMode = false;
    }
      
    // Notify that loading has finished
    if (deploymentMode)
    {
      onDeploymentLoaded ();
    }
    else
    {
      onConfigLoaded ();
    }
  }

  /**
   * Unless validate and the xml.rewrite property are both true, it just throws the problems as a
   * SAXException. Otherwise it reloads without validation, prints the problems and the regenerated
   * content to standard error, and reads an answer from standard input: one starting with y in any
   * case stores the content and returns normally, anything else rethrows.
   */
  protected void handleParseError (String problems, boolean deploymentMode) throws SAXException, IOException, InstantiationException
  {
    if (validate && defaultRewrite)
    {
      // Do not try to validate anylonger
      validate = false;

      // With validate now false, a failure in this reload ends in the plain throw branch and
      // cannot reach the prompt again; the reload clears the map, so the earlier problems survive
      // only in the parameter.
      try
      {
        // Reload the file without validation
        load (getRootUrl ());
  
        // Print the errors
        System.err.println ("The following errors occured processing " + this + ':');
        System.err.println (problems);
  
        System.err.println ("Rewrite it to look like this?");
        PrintWriter w = new PrintWriter (System.err, true);
        writeContent (w);
        w.println ();
        w.flush ();
  
        System.err.println ("Yes/No?");
        BufferedReader r = new BufferedReader (new InputStreamReader (System.in));
        
        boolean yes = false;
  
        // readLine returns null at the end of the input
        try
        {
          // A closed standard input makes readLine return null; the caught NullPointerException
          // then leaves the answer as no.
          yes = r.readLine ().toLowerCase ().startsWith ("y");
        }
        catch (NullPointerException ignored)
        {}
  
        if (yes)
        {
          // Writes what writeContent produces from the state built by the unvalidated reload.
          store ();
          System.out.println ("Config updated...");
          refreshFileInfo ();
        }
        else
        {
          throw new SAXException (problems);
        }
      }
      finally
      {
        // Reset it manually
        validate = true;
      }
    }
    else
    {
      throw new SAXException (problems);
    }
  }

  /**
   * Drops the whole map, so the problem buffer and anything else stored through getAttributes go
   * with it.
   */
  protected void clearAttributes ()
  {
    attributes = null;
  }

  
  /**
   * Walks an already parsed node, so no root tag check, no problem collection and no loaded hook
   * takes place.
   */
  public void loadNode (Node node, boolean deploymentMode) throws InstantiationException
  {
    if (! deploymentMode)
    {
      clearAttributes ();
    }
    
    parseNode (node, deploymentMode);
  }

  /**
   * The node's own attributes are handled first, then each child element in document order; the
   * first exception from a hook stops the walk.
   */
  protected void parseNode (Node node, boolean deploymentMode) throws InstantiationException
  {
    // Look at any attributes in the root tag
    NamedNodeMap attribNamed = node.getAttributes ();

    if (attribNamed != null)
    {
      int len = attribNamed.getLength ();

      for (int i = 0; i < len; i++)
      {
        Node attribute = attribNamed.item (i);

        String name  = attribute.getNodeName ();
        String value = attribute.getNodeValue ();

        if (! deploymentMode)
          applyAssemblyAttribute (name, value);
        else
          applyDeploymentAttribute (name, value);
      }
    }
      
    NodeList children = node.getChildNodes ();

    for (int i = 0; i < children.getLength (); i++)
    {
      // Skip text, comment and other non-element nodes
      if (! children.item (i).getNodeName ().startsWith ("#"))
      {
        if (! deploymentMode)
          parseMainNode (children.item (i));
        else
          parseDeploymentNode (children.item (i));
      }
    }
  }

  /**
   * Only display-name is accepted; unlike the assembly version, id is rejected here.
   */
  protected void applyDeploymentAttribute (String name, String value) throws InstantiationException
  {
    if (name.equals ("display-name"))
      setPath (value);
    else
      throw new InstantiationException ("Unknown deployment root-tag attribute: " + name);
  }

  /**
   * Parsar ett main-element
   */
  protected void parseMainNode (Node node) throws InstantiationException
  {
    // The trimmed text of <name> becomes the name; every other tag fails unless a subclass
    // overrides this.
    if (node.getNodeName ().equals ("name"))
      setName (XMLUtils.getStringValue (node));
    else
      throw new InstantiationException ("Unknown assembly tag in " + url + ": <" + node.getNodeName () + ">");
  }

  /**
   * Parsar ett deployment-element
   */
  protected void parseDeploymentNode (Node node) throws InstantiationException
  {
    // Rejects every deployment child element, so a subclass that expects any must override it.
    throw new InstantiationException ("Unknown deployment tag in " + this + ": <" + node.getNodeName () + ">");
  }

  protected void applyAssemblyAttribute (String name, String value) throws InstantiationException
  {
    // An id attribute passes with no effect; any name other than display-name and id fails the
    // load.
    if (name.equals ("display-name"))
      setPath (value);
    else if (!name.equals ("id")) // We simply ignore the id attribute here
      throw new InstantiationException ("Unknown assembly root-tag attribute: " + name);
  }

  /**
   * Both ids are ignored. With validation on and a schema resource named by the subclass, every
   * external entity resolves to that classpath resource; otherwise an empty input is returned, so
   * external entities and DTDs read as empty.
   */
  public InputSource resolveEntity (String publicId, String systemId)
  {
    // if we are validating...
    String schemaResource = getSchemaResource ();

    if (validate && schemaResource != null)
    {
      InputStream schemaStream = getClass ().getClassLoader ().getResourceAsStream (schemaResource);

      if (schemaStream != null)
        return new InputSource (schemaStream);
    }

    return new InputSource (new ByteArrayInputStream (new byte[0]));
  }

  /**
   * Order used in error messages: deployment name, then URL, then context, then the inherited
   * form.
   */
  public String toString ()
  {
    if (getDeploymentName () == null)
      if (url != null)
        return url.toString ();
      else if (context != null)
        return getContext ().toString ();
      else
        return super.toString ();
    else
      return getDeploymentName ();
  }


  protected String getBaseUrl ()
  {
    // Keeps everything up to and including the last slash, e.g. file:/etc/app/conf.xml gives
    // file:/etc/app/.
    final String s = url.toExternalForm ();
    return s.substring (0, s.lastIndexOf ('/') + 1);
  }


  /**
   * Returnerar sant om inst‰llningarna ‰ndrats
   * @return Sant om f&ouml;r&auml;ndrat
   */
  public synchronized boolean isUpdated ()
  {
    // Don't even poll this object?
    if (!pollFiles)
    {
      return false;
    }

    // No file, nothing to poll
    if (file == null)
    {
      return false;
    }

    boolean isUpdated = false;

    // Any difference counts, not just a newer time; after invalidate sets -1 the check is true for
    // the file, and a deleted file reads as 0.
    if (file.lastModified () != lastModified)
    {
      isUpdated = true;
    }


    return isUpdated;
  }


  /**
   * Falls back from the inherited name to the URL, then to the context's full name; a
   * NamingException falls through to the fixed text.
   */
  public String getName ()
  {
    String superName = super.getName ();
    if (superName != null)
    {
      return superName;
    }
    else if (url != null)
    {
      return url.toString ();
    }
    else
    {
      try
      {
        if (context != null)
        {
          return context.getNameInNamespace ();
        }
      }
      catch (NamingException e)
      {
      }

      return "Unknown config";
    }
  }

  public String describeBase ()
  {
    // Returns the inherited name alone, possibly null, without getName's fallbacks.
    return super.getName ();
  }


  public boolean equals (Object o)
  {
    // Equal means the same URL and the same timestamp; any exception, such as a cast failure or a
    // null url, yields false.
    try
    {
      XMLConfig config = (XMLConfig) o;
      return url.equals (config.url) && lastModified == config.lastModified;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public void update () throws InstantiationException
  {
    try
    {
      // Reloads through load, so the deployment hooks and onDeploymentLoaded run again.
      load (url);
    }
    catch (IOException ioe)
    {
      throw new InstantiationException ("Unable to read config-file at " + url + ": " + ioe.getMessage ());
    }
  }


  protected String getSchemaResource ()
  {
    // Subclasses return a classpath resource path to supply a schema; null makes resolveEntity
    // always give empty input.
    return null;
  }

  /**
   * Ogiltigf&ouml;rklara
   */
  public void invalidate ()
  {
    // With polling on, isUpdated then reports a change for any file-backed config until the next
    // refresh.
    lastModified = -1;
  }

  /**
   * Stores the configuration to the file from which it was loaded
   * @throws IOException Om nŒgot gick fel
   */
  public void store () throws IOException
  {
    doStore ();
  }

  /**
   * Stores the configuration to the file from which it was loaded
   * @throws IOException Om nŒgot gick fel
   */
  public synchronized void doStore () throws IOException
  {

    if (file == null && url == null)
    {
      throw new IOException ("No URL specified to store this configuration to");
    }

    // Open the output stream
    OutputStream out;

    // A local file is preferred; otherwise output goes through a URLConnection with output
    // enabled.
    if (file != null)
    {
      out = new FileOutputStream (file);
    }
    else
    {
      URLConnection connection = url.openConnection ();
      connection.setDoOutput (true);
      out = connection.getOutputStream ();
    }

    try
    {
      // Encoding comes from getDocumentEncoding, utf-8 unless changed.
      PrintWriter writer = new PrintWriter (new OutputStreamWriter (out, getDocumentEncoding ()));
    
      writeContent (writer);
    
      writer.close ();

      // PrintWriter records write failures instead of throwing them; checking after close also
      // covers the final flush.
      if (writer.checkError ())
        throw new IOException ("Unable to write configuration to " + this);
    }
    finally
    {
      // Closes the raw stream even when writeContent throws before the writer is closed.
      out.close ();
    }

    // Refresh the file timestamp
    try
    {
      // Records the new timestamp so that isUpdated does not report this write as an outside
      // change.
      refreshFileInfo ();
    }
    catch (InstantiationException e)
    {
      throw new IOException (e.getMessage ());
    }
  }


  /**
   * Writes the content of this config
   * @param out The stream to write to
   * @throws IOException Whenever the content couldn't be written to
   */
  protected abstract void writeContent (PrintWriter out) throws IOException;




  /**
   * Points the config at a new location and writes the current content there.
   */
  public void create (URL url) throws IOException
  {
    try
    {
      setUrl (url);
      store ();
    }
    catch (InstantiationException e)
    {
      throw new IOException (e.getMessage ());
    }
  }

  /**
   * Checks to see if the root tag is correct.
   * Throws an InstantiationException if it isn't
   * @param name Root tag name
   * @throws InstantiationException Om namnenen skiljer sig.
   */
  public abstract void checkRootTag (String name) throws InstantiationException;

  public URL getRootUrl ()
  {
    if (url != null)
    {
      return url;
    }
    else if (context != null)
    {
      try
      {
        // With no URL, the context is turned into a file; a null file or an IOException yields
        // null.
        File file = ContextUtils.toFile (context, false);

        if (file == null)
          return null;

        return file.toURL ();
      }
      catch (IOException ex)
      {
      }
    }

    return null;
  }


  public Context getContext ()
  {
    return context;
  }

  public void setContext (Context context)
  {
    // A non-null context is refused with InternalError when the URL path ends in .xml; null is
    // always accepted.
    if (context != null
      && url != null
      && url.getFile ().endsWith (".xml"))
    {
      throw new InternalError ("Illegal context setting");
    }
    this.context = context;
  }


  public String getProblems ()
  {
    if (getProblemWriter () == null)
      return "";

    // Flushes first so text held in the PrintWriter reaches the buffer; with nothing gathered the
    // result is an empty string.
    getProblemWriter ().flush ();

    return new String (getProblemBuffer ().toCharArray ());
  }


  private final void ensureProblemBuffer ()
  {
    // Creates the pair once per parse; the writer wraps the buffer, so getProblems reads what the
    // handlers wrote.
    if (getProblemWriter () == null)
    {
      CharArrayWriter buffer = new CharArrayWriter ();

      getAttributes ().put ("problemBuffer", buffer);
      getAttributes ().put ("problemWriter", new PrintWriter (buffer));
    }
  }


  public void warning (SAXParseException exception)
  {
    if (!validate)
      return;

    ensureProblemBuffer ();

    String location = "";

    if (exception.getLineNumber () >= 0)
    {
      location = " at line " + exception.getLineNumber ();

      if (exception.getColumnNumber () >= 0)
        location += " offset " + exception.getColumnNumber ();
    }

    getProblemWriter ().write ("Warning" + location + ": ");
    getProblemWriter ().write (exception.getMessage () + '\n');
  }


  public void error (SAXParseException exception) throws SAXException
  { 
    // Without validation errors are ignored and parsing goes on.
    if (!validate)
      return;

    ensureProblemBuffer ();

    String location = "";

    if (exception.getLineNumber () >= 0)
    {
      location = " at line " + exception.getLineNumber ();

      if (exception.getColumnNumber () >= 0)
        location += " offset " + exception.getColumnNumber ();
    }

    getProblemWriter ().write ("Error" + location + ": ");
    getProblemWriter ().write (exception.getMessage () + '\n');

    // Throwing ends the parse at the first recoverable error, carrying the whole buffer to
    // loadBytes and on to handleParseError.
    throw new SAXException (getProblems ());
  }


  public void fatalError (SAXParseException exception) throws SAXException
  { 
    // Recorded even without validation, and the location also names the root URL; this handler
    // does not throw.
    ensureProblemBuffer ();

    String location = "";

    if (exception.getLineNumber () >= 0)
    {
      location = " at line " + exception.getLineNumber ();

      if (exception.getColumnNumber () >= 0)
        location += " offset " + exception.getColumnNumber ();
    }

    if (getRootUrl () != null)
      location += " in " + getRootUrl ();

    getProblemWriter ().write ("Fatal error" + location + ": ");
    getProblemWriter ().write (exception.getMessage () + '\n');
  }
  
  public String getDocumentEncoding ()
  {
    return documentEncoding;
  }


  private final CharArrayWriter getProblemBuffer ()
  {
    // Null when the map is absent or has no buffer entry.
    return attributes == null ? null : (CharArrayWriter) attributes.get ("problemBuffer");
  }


  private final PrintWriter getProblemWriter ()
  {
    return attributes == null ? null : (PrintWriter) attributes.get ("problemWriter");
  }

  /**
   * Provides access to the attributes of this config - can be used to store problems
   * @return The attribute hash map
   */  
  public Map getAttributes ()
  {
    if (attributes == null)
      attributes = new HashMap ();

    return attributes;
  }

  /**
   * Clears any problems collected during parsing
   */
  protected void clearProblems ()
  {
    // Removes only the two problem entries and keeps other attributes, unlike clearAttributes.
    if (attributes != null)
    {
      attributes.remove ("problemBuffer");
      attributes.remove ("problemWriter");
    }
  }



  private final void initDefaults ()
  {
    // Both constructors call this first, so the load in the second constructor sees the
    // xml.validate setting and the encoding.
    this.validate = defaultValidate;
    this.documentEncoding = "utf-8";
  }


  public XMLConfig (XMLConfig parent)
  {
    // Validate or not?
    initDefaults ();
    
    this.parent = parent;
  }


  public XMLConfig (URL path, XMLConfig parent) throws IOException, SAXException, InstantiationException
  {
    // Validate or not?
    initDefaults ();

    this.parent = parent;
    // Loads from inside the superclass constructor, so the subclass hooks run before the
    // subclass's own field initializers and constructor body.
    load (path);
  }
}
