/*
 * Serves XML request bodies through XSL: the bytes are parsed, the stylesheet named by the
 * document's xml-stylesheet directive is compiled and applied, and the output goes back to the
 * client. Parsed sources are cached per servlet path, compiled stylesheets per system ID, and
 * transformed bytes per User-Agent and character-encoding pair inside each source buffer.
 * DocumentBuilders and TransformerFactories are kept in synchronized stack-style pools. The
 * servlet also acts as URIResolver, so stylesheet includes and imports are loaded through resolve.
 */
package com.dorbevel.servlet;

import com.dorbevel.XmlErrorCollector;
import com.dorbevel.CachedStylesheet;
import com.dorbevel.TemplateCache;
import com.dorbevel.StringUtils;
import com.dorbevel.SourceBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every TransformerFactory this servlet creates has the servlet itself as its URIResolver, so
 * resources referenced while compiling or running a stylesheet are loaded by resolve.
 */
public class XSLServlet extends HttpServlet
implements URIResolver
{
  /**
   * The mode used for parsing the XML sources before applying XSL. The
   * default is the DOM based parsing.
   */
  public int sourceMode = 3;

  /**
   * A table storing cached XML sources.
   */
  public Map/*String, SourceBuffer*/ cachedSources = new WeakHashMap();

  /**
   * A table storing cached stylesheets.
   */
  public Map/*String, TemplateCache*/ stylesheetCache = new WeakHashMap();
  public int cacheCapacity = 50;

  /**
   * The default content type, in case the stylesheet does not supply one.
   */
  public String defaultContentType;

  /**
   * A pool of transformer factories.
   */
  public TransformerFactory[] transformerFactoryPool = new TransformerFactory[4];

  /**
   * The number of transformerFactories in the transformerFactoryPool.
   */
  public int transformerFactoryPoolSize;

  /**
   * A pool of document builders.
   */
  public DocumentBuilder[] documentBuilderPool = new DocumentBuilder[4];

  /**
   * The number of builders in the builderPool.
   */
  public int documentBuilderPoolSize;

  /**
   * Returns a DocumentBuilder that can be used to make a DOM tree from an
   * XML file.
   */
  public synchronized DocumentBuilder acquireDocumentBuilder() throws ParserConfigurationException
  {
    // The pool is a stack: with documentBuilderPoolSize 2, the builder at index 1 is returned and
    // the size drops to 1.
    if (documentBuilderPoolSize > 0)
      return documentBuilderPool[--documentBuilderPoolSize];
    else
    {
      // A new builder is created only when the pool is empty; it reaches the pool only when
      // releaseDocumentBuilder is called.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // The source XML comes from the request, so external entities are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      return factory.newDocumentBuilder();
    }
  }

  /**
   * Returns a transformer factory from the pool.
   */
  public synchronized TransformerFactory acquireTransformerFactory()
  {
    if (transformerFactoryPoolSize > 0)
      return transformerFactoryPool[--transformerFactoryPoolSize];
    else
    {
      // Only newly created factories get this servlet as resolver; pooled ones already carry it
      // from their creation.
      TransformerFactory factory = TransformerFactory.newInstance();
      factory.setURIResolver(this);
      return factory;
    }
  }

  /**
   * Compares two string but treats null as a valid input value (won't get a
   * null pointer here). If both are null or equal, the result is true.
   */
  public static boolean equalsNullSafe(String o1, String o2)
  {
    // Traces: (null, null) gives true, (null, "x") gives false, ("x", null) reaches
    // "x".equals(null) and gives false.
    if (o1 == null)
    {
      if (o2 != null)
        return false;
    } else if (!o1.equals(o2))
      return false;

    return true;
  }

  /**
   * Initialize servlet
   */
  public void init()
  {
    // Stays null when the init parameter is absent, in which case writeResult sets no content type
    // unless the stylesheet declares a media type.
    defaultContentType = getInitParameter("defaultContentType");
  }

  /**
   * Returns a TransformerFactory to the pool.
   */
  public synchronized void releaseTransformerFactory(TransformerFactory factory)
  {
    // A full pool doubles its array before pushing, for example 4 slots to 8, so a release never
    // fails for lack of room.
    if (transformerFactoryPoolSize >= transformerFactoryPool.length)
    {
      TransformerFactory[] back = transformerFactoryPool;
      transformerFactoryPool = new TransformerFactory[transformerFactoryPool.length*2];
      System.arraycopy(back, 0, transformerFactoryPool, 0, back.length);
    }

    transformerFactoryPool[transformerFactoryPoolSize++] = factory;
  }

  /**
   * Runs the transformation of the XML source using stylesheet specified by
   * the xml-stylesheet directive in the document.
   */
  public void service(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException
  {
    // getContentLength returns -1 when the length is unknown, which yields an empty array and
    // skips the read loop.
    byte[] sourceRaw = new byte[Math.max(req.getContentLength(), 0)];
    InputStream in = req.getInputStream();
    // A single read may return only part of the body
    int offset = 0;
    while (offset < sourceRaw.length)
    {
      int count = in.read(sourceRaw, offset, sourceRaw.length - offset);
      if (count < 0)
        break;
      offset += count;
    }
    in.close();

    String sourcePath = req.getServletPath();
    String sourceSystemId;
    {
      // Builds the system ID used to resolve relative references from the source: a real path
      // "C:\app\a.xml" becomes "file:/C:/app/a.xml", "/srv/app/a.xml" becomes
      // "file:/srv/app/a.xml", and with no real path "/a.xml" becomes "module:/a.xml".
      String real = getServletContext().getRealPath(sourcePath);
      if (real == null)
        sourceSystemId = "module:" + sourcePath;
      else
      {
        real = real.replace(File.separatorChar, '/');
        if (!real.startsWith("/"))
          sourceSystemId = "file:/" + real;
        else
          sourceSystemId = "file:" + real;
      }
    }

    // User-Agent and request encoding both select the stylesheet and key the cached outputs of a
    // source.
    String userAgent = req.getHeader("User-Agent");
    String encoding = req.getCharacterEncoding();

    SourceBuffer source = null;
    // WeakHashMap is not synchronized, so every access to cachedSources locks on the map itself.
    synchronized (cachedSources)
    {
      source = (SourceBuffer) cachedSources.get(sourcePath);
    }

    res.getOutputStream();

    try
    {
      if (source != null)
      {
        // A cached buffer is reused only when the new body is byte-for-byte identical; otherwise a
        // fresh buffer is built and later replaces the old one under the same path.
        if (!Arrays.equals(sourceRaw, source.data))
          source = null;

        if (source != null)
        {
          // The entries of a buffer are shared across requests, so reading and removing them locks
          // on the buffer.
          synchronized (source)
          {
            for (int i = 0; i < source.count; i++)
            {
              CachedStylesheet result = source.entries[i];
              // A hit requires both the User-Agent and the encoding to match, with null matching
              // only null.
              if (equalsNullSafe(userAgent, result.name) && equalsNullSafe(encoding, result.systemId))
              {
                if (result.stylesheet.isUpToDate())
                {
                  writeResult(res, result);
                  return;
                } else
                {
                  // An entry whose stylesheet is no longer up to date is dropped; the index steps
                  // back so the same index is examined again.
                  source.removeAt(i);
                  i--;
                }
              }
            }
          }
        }
      }

      if (source == null)
        source = new SourceBuffer(sourceRaw);

      XmlErrorCollector eh = new XmlErrorCollector(getServletContext(), req);

      // Parsing happens only when the buffer has no Source yet, so a reused buffer keeps its
      // earlier parsed Source.
      if (source.source == null)
      {
        switch (sourceMode)
        {
          case 1:
          {
            // With no request encoding, the reader uses the platform default charset.
            Reader r = encoding == null ?
              new InputStreamReader(new ByteArrayInputStream(sourceRaw)) :
              new InputStreamReader(new ByteArrayInputStream(sourceRaw), encoding);
            source.source = new StreamSource(r, sourceSystemId);
            break;
          }
          case 2:
          {
            try
            {
              SAXParserFactory fac = SAXParserFactory.newInstance();
              // The source XML comes from the request, so external entities are not resolved
              fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
              fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              XMLReader reader = fac.newSAXParser().getXMLReader();
              InputSource inputSource = new InputSource(new ByteArrayInputStream(sourceRaw));
              inputSource.setSystemId(sourceSystemId);
              source.source = new SAXSource(reader, inputSource);
            } catch (SAXException e)
            {
              writeErrorPage(res, "Error reading XML source", e.getMessage());
              return;
            }

            break;
          }

          case 3:
          {
            // The collector is attached as error handler so parse diagnostics can replace the bare
            // exception message in the error page.
            DocumentBuilder builder = acquireDocumentBuilder();
            builder.setErrorHandler(eh);

            InputSource inputSource = new InputSource(new ByteArrayInputStream(sourceRaw));
            inputSource.setSystemId(sourceSystemId);

            Document doc;
            try
            {
              doc = builder.parse(inputSource);
            } catch (SAXException e)
            {
              // Messages collected by the handler are preferred; the exception message is used
              // only when none were collected.
              writeErrorPage(res, "Error parsing source XML for " + sourcePath, eh.getMessages().length() > 0
                ? eh.getMessages()
                : e.getMessage());
              return;
            }

            // The builder goes back to the pool only after a successful parse.
            releaseDocumentBuilder(builder);
            source.source = new DOMSource(doc, sourceSystemId);

            break;
          }
        }

        synchronized (cachedSources)
        {
          cachedSources.put(sourcePath, source);
        }
      }

      // The factory is released in the finally block below, whichever way the transformation ends.
      TransformerFactory tf = acquireTransformerFactory();
      tf.setErrorListener(eh);

      try
      {
        // Try with userAgent and encoding first
        Source xslSource = tf.getAssociatedStylesheet(source.source, userAgent, null, encoding);
        // Lookup falls back from (User-Agent, encoding) to User-Agent only, then encoding only,
        // then neither; failures in the two middle attempts are ignored, while failures in the
        // first and last propagate.
        if (xslSource == null)
        {
          try
          {
            // Try with userAgent only
            xslSource = tf.getAssociatedStylesheet(source.source, userAgent, null, null);
          } catch (TransformerException e)
          {
            // Ignore
          }

          if (xslSource == null)
          {
            try
            {
              // Try with encoding only
              xslSource = tf.getAssociatedStylesheet(source.source, null, null, encoding);
            } catch (TransformerException e)
            {
              // Ignore
            }

            if (xslSource == null)
            {
              // Try with neither
              xslSource = tf.getAssociatedStylesheet(source.source, null, null, null);

              // With no stylesheet at all, the raw body is echoed back using the request's own
              // content type.
              if (xslSource == null)
              {
                // No associated stylesheet, just pass the source to the output
                res.setContentType(req.getContentType());
                res.setContentLength(sourceRaw.length);
                res.getOutputStream().write(sourceRaw);
                res.getOutputStream().close();
                return;
              }
            }
          }
        }

        // The stylesheet system ID serves both as cache key and as the URL whose file timestamp is
        // recorded.
        String key = xslSource.getSystemId();
        if (key == null)
        {
          writeErrorPage(
            res, "Transformer implementation error",
            "Stylesheet didnt have a system ID, check the TRAX implementation used");
          return;
        }

        TemplateCache xsl;
        synchronized (stylesheetCache)
        {
          xsl = (TemplateCache) stylesheetCache.get(key);
          // A stale compiled stylesheet is discarded and recompiled below.
          if (xsl != null && !xsl.isUpToDate())
            xsl = null;

          if (xsl == null)
          {
            xsl = new TemplateCache();
            xsl.source = xslSource;
            try
            {
              // For a file: URL this yields the local path; otherwise a MalformedURLException
              // leaves no file.
              xsl.file = new File(new URL(key).getFile());
              xsl.lastModified = xsl.file.lastModified();
            } catch (MalformedURLException e)
            {
              xsl.file = null;
            }
            // A non-positive timestamp means the file was not found, so no file is kept for it.
            if (xsl.lastModified <= 0)
              xsl.file = null;

            // Compilation runs while stylesheetCache is locked, so concurrent requests needing any
            // stylesheet wait until it finishes.
            xsl.templates = tf.newTemplates(xsl.source);
            try
            {
              Properties props = xsl.templates.getOutputProperties();
              // The media-type output property later becomes the response content type in
              // writeResult.
              xsl.mediaType = (String) props.get("media-type");
            } catch (Throwable e)
            {
              // Ignore
            }

            stylesheetCache.put(key, xsl);
          }
        }

        // When this buffer already holds output made by the same compiled stylesheet under another
        // User-Agent or encoding, those bytes are reused and recorded under the current pair so
        // the next request hits the lookup above directly.
        synchronized (source)
        {
          for (int i = 0; i < source.count; i++)
          {
            CachedStylesheet result = source.entries[i];
            if (result.stylesheet == xsl)
            {
              source.addEntry(new CachedStylesheet(userAgent, encoding, xsl, result.bytes));
              writeResult(res, result);
              return;
            }
          }
        }

        // The borrowed transformer is returned only after a successful transform.
        Transformer trans = xsl.borrowTransformer();
        trans.setErrorListener(eh);
        trans.setURIResolver(this);

        // Transform source
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
          trans.transform(source.source, new StreamResult(out));
        } catch (TransformerException e)
        {
          writeErrorPage(
            res, "Error applying XSL", eh.getMessages().length() > 0
              ? eh.getMessages()
              : e.getMessage());
          return;
        }
        xsl.returnTransformer(trans);
        byte[] result = out.toByteArray();
        // Caching the bytes under this User-Agent and encoding lets a later identical request skip
        // parsing and transforming.
        CachedStylesheet response = new CachedStylesheet(userAgent, encoding, xsl, result);
        source.addEntry(response);

        writeResult(res, response);
      } finally
      {
        releaseTransformerFactory(tf);
      }
    } catch (ParserConfigurationException e)
    {
      // Configuration failures from parser or transformer setup end in an error page rather than
      // an exception.
      writeErrorPage(res, "Error initializing XML parser, configuration error", e.getMessage());
      return;
    } catch (TransformerConfigurationException e)
    {
      writeErrorPage(res, "Error initializing XSL transformer, configuration error", e.getMessage());
      return;
    }
  }

  /**
   * Returns a DocumentBuilder to the pool.
   */
  public synchronized void releaseDocumentBuilder(DocumentBuilder builder)
  {
    // Same doubling growth as the transformer factory pool.
    if (documentBuilderPoolSize >= documentBuilderPool.length)
    {
      DocumentBuilder[] back = documentBuilderPool;
      documentBuilderPool = new DocumentBuilder[documentBuilderPool.length*2];
      System.arraycopy(back, 0, documentBuilderPool, 0, back.length);
    }

    documentBuilderPool[documentBuilderPoolSize++] = builder;
  }

  /**
   * Resolves an external resource. Supports module: resources and relative as
   * well as absolute references.
   */
  public Source resolve(String href, String base) throws TransformerException
  {
    InputStream in = null;
    // An href starting with "/" is treated as a filesystem path and must lie inside the web
    // application root.
    if (href.startsWith("/"))
    {
      try
      {
        File file = new File(href);
        if (!isInsideContext(file))
          throw new TransformerException("Resource " + href + " is outside of the web application");
        in = new FileInputStream(file);
      } catch (IOException e)
      {
        throw new TransformerException("Resource " + href + " does not exist: " + e.getMessage());
      }
    } else
    {
      // The base is cut back to its directory: "file:/srv/app/page.xml" becomes "file:/srv/app/".
      if (base != null && !base.endsWith("/"))
        base = base.substring(0, base.lastIndexOf('/') + 1);

      if (base.startsWith("module:"))
      {
        // Example: base "module:/docs/" and href "s.xsl" give "/docs/s.xsl", which is loaded as a
        // servlet context resource.
        String module = base.substring("module:".length());
        if (module.endsWith("/"))
          href = module + href;
        else
          href = module + '/' + href;

        in = getServletContext().getResourceAsStream(href);
      } else
      {
        // Example: base "file:/srv/app/" and href "s.xsl" give "file:/srv/app/s.xsl".
        if (base.endsWith("/"))
          href = base + href;
        else
          href = base + '/' + href;

        try
        {
          URL url = new URL(href);
          // file: URLs get the same web-application-root check as absolute paths; other protocols
          // are opened directly.
          if ("file".equals(url.getProtocol()))
          {
            File file = new File(url.getFile());
            if (!isInsideContext(file))
              throw new TransformerException("Resource " + href + " is outside of the web application");
            in = new FileInputStream(file);
          } else
            in = url.openStream();
        } catch (MalformedURLException e)
        {
          throw new TransformerException("Resource " + href + " does not exist, malformed URL: " + e.getMessage());
        } catch (IOException e)
        {
          throw new TransformerException("Error loading resource " + href + ": " + e.getMessage());
        }
      }
    }

    // The resolved href becomes the system ID, so references nested in the loaded resource resolve
    // relative to it.
    if (in != null)
      return new StreamSource(in, href);
    else
      throw new TransformerException("Resource " + href + " does not exist");
  }

  /**
   * Tells whether a file lies within the root folder of the web application.
   */
  private boolean isInsideContext(File file) throws IOException
  {
    // With no real path for the root, every file counts as outside.
    String root = getServletContext().getRealPath("/");
    if (root == null)
      return false;
    // Canonical paths collapse ".." segments and symbolic links before the prefix comparison.
    String rootPath = new File(root).getCanonicalPath();
    String path = file.getCanonicalPath();
    if (path.equals(rootPath))
      return true;
    // The trailing separator stops a root "/srv/app" from matching "/srv/app2/x".
    if (!rootPath.endsWith(File.separator))
      rootPath = rootPath + File.separator;
    return path.startsWith(rootPath);
  }

  /**
   * Write the 'raw' bytes of a result to an http response object.
   */
  public void writeResult(HttpServletResponse res, CachedStylesheet result) throws IOException
  {
    // Output comes from a cache, so the Last-Modified header is cleared.
    res.setHeader("Last-Modified", null);
    if (result.stylesheet.mediaType != null)
      res.setContentType(result.stylesheet.mediaType);
    else if (defaultContentType != null)
      res.setContentType(defaultContentType);
    // Content length is known because the whole result is buffered.
    res.setContentLength(result.bytes.length);

    res.getOutputStream().write(result.bytes);
    res.getOutputStream().close();
  }

  /**
   * Writes an error page.
   */
  public void writeErrorPage(HttpServletResponse res, String title, String body) throws IOException
  {
    // Only angle brackets are escaped; a null title or body prints as the text "null".
    if (title != null)
      title = StringUtils.replaceString(StringUtils.replaceString(title, "<", "&lt;"), ">", "&gt;");
    if (body != null)
      body = StringUtils.replaceString(StringUtils.replaceString(body, "<", "&lt;"), ">", "&gt;");

    res.setHeader("Last-Modified", null);
    res.setContentType("text/html");
    res.getOutputStream().println(
      "<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><PRE>" + body + "</PRE></BODY></HTML>");

    res.getOutputStream().close();
  }
}
