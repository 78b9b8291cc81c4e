/*
 * Reads a tag library descriptor while the object is being constructed. The constructor calls
 * parse, which builds a DOM, checks that the root is taglib, and hands each child of the root to
 * parseMainNode. That method fills the library fields and may load a validator class. For each tag
 * element it calls parseTag, which gathers the child values and the parseAttribute results into a
 * TagInfo and registers it through addTag. Because parsing runs inside the constructor, an
 * override of these methods sees subclass fields before their initializers run.
 */
package javax.servlet.jsp.tagext;

import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class TagLibraryInfo implements EntityResolver {
    /**
     * prefix and uri come from the constructor, and the remaining fields are filled from TLD
     * elements.
     */
    protected String prefix;
    protected String shortname;
    protected String uri;
    /**
     * Stays 1.2 unless the TLD has a jspversion element.
     */
    protected String jspversion = "1.2";
    protected String tlibversion;
    /**
     * Holds the TLD's uri element. parse sets it to the uri field when that element is absent.
     */
    protected String urn;
    protected String info;

    private TagLibraryValidator      validator;
    private String[]       listeners;
    /**
     * Maps tag name to TagInfo. addTag creates it on first use, so it is null until then, and
     * getTag and getTags check for that.
     */
    private Map     tagMap;
    protected TagInfo[]    tags;

    public String getShortName(){
        return shortname;
    }

    /**
     * The input depends on the subclass. A TagLibraryArchive reads the static stream
     * TagLibraryArchive.currentIn, and any other subclass reads from uri as a system ID. Only the
     * archive stream is closed in finally, and it is closed even when parsing fails.
     */
    protected void parse() throws SAXException, IOException, InstantiationException {
        InputSource source;
        InputStream tldis = null;

        try {
            if ( this instanceof TagLibraryArchive ) {
                tldis = TagLibraryArchive.currentIn;
                source = new InputSource( tldis );
                // Relative references in an archive TLD resolve against the working directory.
                source.setSystemId( System.getProperty( "user.dir" ) );
            }
            else {
                source = new InputSource( uri );
            }

            Document doc = com.dorbevel.xml.XMLUtils.getDocument( source, null, this, false );

            // A null document, a missing root, or a root other than taglib each end in
            // IllegalArgumentException.
            if ( doc == null ) {
                throw new IllegalArgumentException( "Error parsing tag-library " + uri + ", empty document" );
            }

            Element root = doc.getDocumentElement();

            if ( root == null ) {
                throw new IllegalArgumentException( "Error parsing tag-library " + uri + ", empty document" );
            }

            if ( !root.getNodeName().equals( "taglib" ) ) {
                throw new IllegalArgumentException( "Error parsing tag-library " + uri + ", the TLD was not of type taglib" );
            }

            NodeList nl = root.getChildNodes();
            if ( nl != null ) {
                // Children are visited in document order, so a repeated element such as a second
                // shortname overwrites the first. Text and comment nodes match no name in
                // parseMainNode and are ignored.
                for ( int i = 0; i < nl.getLength(); i++ ) {
                    Node node = nl.item( i );
                    parseMainNode( node );
                }
            }

            // A missing uri element can only be detected after every child has been read, so the
            // fallback to the load location happens here.
            if ( urn == null ) {
                urn = uri.toString();
            }

            // shortname is the one required element. It is checked after the loop, so a TLD
            // without it still has its tags and validator loaded before the constructor throws.
            if ( shortname == null ) {
                throw new IllegalArgumentException( "shortname not specified in TLD" );
            }
        }
        finally {
            if ( tldis != null ) {
                tldis.close();
            }
        }
    }

    /**
     * Collects the known child elements of one tag element. Unknown children are ignored, and a
     * repeated child overwrites the earlier value. Attribute descriptions keep their document
     * order.
     */
    protected TagInfo parseTag( Node parent ) throws InstantiationException {
        NodeList children = parent.getChildNodes();

        String tagName = null;
        String tagclass = null;
        String teiClassName = null;
        String bodycontent = null;
        String info = null;
        List attributes = null;
        String id = null;
        TagAttributeInfo[] att;
        TagExtraInfo teiClass = null;

        if ( children != null ) {
            for ( int i = 0; i < children.getLength(); i++ ) {
                Node node = children.item( i );
                String name = node.getNodeName();
                if ( name.equals( "name" ) ) {
                    tagName = XMLUtils.getStringValue( node );
                } else if ( name.equals( "tagclass" ) ) {
                    tagclass = XMLUtils.getStringValue( node );
                } else if ( name.equals( "teiclass" ) ) {
                    teiClassName = XMLUtils.getStringValue( node );
                } else if ( name.equals( "bodycontent" ) ) {
                    bodycontent = XMLUtils.getStringValue( node );
                } else if ( name.equals( "info" ) ) {
                    info = XMLUtils.getStringValue( node );
                } else if ( name.equals( "id" ) ) {
                    id = XMLUtils.getStringValue( node );
                } else if ( name.equals( "attribute" ) ) {
                    if ( attributes == null ) {
                        attributes = new ArrayList();
                    }
                    attributes.add( parseAttribute( node ) );
                }
            }
        }

        // A tag with no attribute elements gets a null array rather than an empty one, so
        // TagInfo.getAttributes can return null.
        if ( attributes == null ) {
            att = null;
        }
        else {
            att = (TagAttributeInfo[]) attributes.toArray( new TagAttributeInfo[attributes.size()] );
        }

        // The extra-info class is loaded and initialized through the thread's context class
        // loader. Each loading or casting failure becomes an IllegalArgumentException that names
        // the class.
        if ( teiClassName != null ) {
            try {
                Class cls = Class.forName( teiClassName, true, Thread.currentThread().getContextClassLoader() );
                teiClass = (TagExtraInfo) cls.newInstance();
            }
            catch ( ClassNotFoundException e ) {
                throw new IllegalArgumentException( "Class " + teiClassName + " not found" );
            }
            catch ( ClassCastException e ) {
                throw new IllegalArgumentException( "Class " + teiClassName + " wasnt an instance of a TagExtraInfo" );
            }
            catch ( InstantiationException e ) {
                throw new IllegalArgumentException( "Unable to instantiate " + teiClassName + ": " + e.getMessage() );
            }
            catch ( IllegalAccessException e ) {
                throw new IllegalArgumentException( "Unable to instantiate " + teiClassName + ": " + e.getMessage() );
            }
        }

        // This check runs after the extra-info class is loaded. A bad teiclass is therefore
        // reported first, even when tagclass is also missing.
        if ( tagclass == null ) {
            throw new InstantiationException( "Missing 'tagclass' in tag definition" );
        }

        // The seven-argument TagInfo constructor links teiClass back to the new TagInfo.
        return new TagInfo( tagName, tagclass, bodycontent, info, this, teiClass, att );
    }

    /**
     * Parses immediately and rethrows checked failures as unchecked ones. A SAXException, which is
     * printed first, or an IOException becomes IllegalArgumentException with uri in the message.
     * An InstantiationException, such as a missing tagclass, becomes RuntimeException.
     */
    protected TagLibraryInfo( String prefix, String uri ) {
        this.prefix = prefix;
        this.uri = uri;
        try {
            parse();
        }
        catch ( InstantiationException e ) {
            throw new RuntimeException( "Error instantiating XML parser: " + e.getMessage() );
        }
        catch ( SAXException e ) {
            e.printStackTrace();
            throw new IllegalArgumentException( "Error parsing tag-library " + uri + ": " + e.getMessage() );
        }
        catch ( IOException e ) {
            throw new IllegalArgumentException( "Error reading tag-library " + uri + ": " + e.getMessage() );
        }
    }

    /**
     * Returns null both when no tag was ever added and when the name is unknown.
     */
    public javax.servlet.jsp.tagext.TagInfo getTag( String shortname ){
        if ( tagMap == null ) {
            return null;
        }

        return (javax.servlet.jsp.tagext.TagInfo) tagMap.get( shortname );
    }

    /**
     * Ignores both requested IDs and answers with the descriptor DTD bundled on the class path, if
     * it is found. Returning null lets the parser resolve the entity in its default way.
     */
    public InputSource resolveEntity( String publicId, String systemId ) {
        InputStream in = getClass().getClassLoader().getResourceAsStream( "META-INF/web-jsptaglibrary_1_1.dtd" );
        if ( in != null ) {
            return new InputSource( in );
        }
        return null;
    }

    /**
     * Dispatches on the element name. The TLD uri element sets urn, not the uri field, so uri
     * keeps the location the library was loaded from.
     */
    protected void parseMainNode( Node node ) throws InstantiationException {
        String name = node.getNodeName();

        if ( name.equals( "tlibversion" ) ) {
            tlibversion = XMLUtils.getStringValue( node );
        }
        else if ( name.equals( "jspversion" ) ) {
            jspversion = XMLUtils.getStringValue( node );
        }
        else if ( name.equals( "shortname" ) ) {
            shortname = XMLUtils.getStringValue( node );
        }
        else if ( name.equals( "uri" ) ) {
            urn = XMLUtils.getStringValue( node );
        }
        else if ( name.equals( "info" ) ) {
            info = XMLUtils.getStringValue( node );
        }
        else if ( name.equals( "tag" ) ) {
            addTag( parseTag( node ) );
        }
        else if ( name.equals( "validatorclass" ) ) {
            // When this value is null no validator is loaded, and any earlier one stays.
            String validatorClassName = XMLUtils.getStringValue( node );
            if ( validatorClassName != null ) {
                try {
                    Class cls = Class.forName( validatorClassName, true, Thread.currentThread().getContextClassLoader() );
                    this.validator = (TagLibraryValidator) cls.newInstance();
                }
                catch ( ClassNotFoundException e ) {
                    throw new IllegalArgumentException( "Class " + validatorClassName + " not found" );
                }
                catch ( ClassCastException e ) {
                    throw new IllegalArgumentException( "Class " + validatorClassName + " wasnt an instance of a TagLibraryValidator" );
                }
                catch ( InstantiationException e ) {
                    throw new IllegalArgumentException( "Unable to instantiate " + validatorClassName + ": " + e.getMessage() );
                }
                catch ( IllegalAccessException e ) {
                    throw new IllegalArgumentException( "Unable to instantiate " + validatorClassName + ": " + e.getMessage() );
                }
            }
        }
    }

    /**
     * Prefers the value of the TLD's uri element over the load location.
     */
    public String getReliableURN(){
        if ( urn == null ) {
            return uri;
        }
        else {
            return urn;
        }
    }

    public String getURI(){
        return uri;
    }

    /**
     * Reads one attribute element and ignores unknown children. required and rtexprvalue become
     * true only for yes or true in any letter case. For example, Yes gives true, while 1 or a
     * missing element gives false.
     */
    protected static javax.servlet.jsp.tagext.TagAttributeInfo parseAttribute( Node parent ) {
        NodeList children = parent.getChildNodes();
        String attributeName = null;
        boolean required = false;
        boolean rtexprvalue = false;
        String type = null;
        String id = null;

        if ( children != null ) {
            for ( int i = 0; i < children.getLength(); i++ ) {
                Node node = children.item( i );
                String name = node.getNodeName();

                if ( name.equals( "name" ) ) {
                    attributeName = XMLUtils.getStringValue( node );
                }
                else if ( name.equals( "required" ) ) {
                    required = "yes".equalsIgnoreCase( XMLUtils.getStringValue( node ) ) || "true".equalsIgnoreCase( XMLUtils.getStringValue( node ) );
                }
                else if ( name.equals( "rtexprvalue" ) ) {
                    rtexprvalue = "yes".equalsIgnoreCase( XMLUtils.getStringValue( node ) ) || "true".equalsIgnoreCase( XMLUtils.getStringValue( node ) );
                }
                else if ( name.equals( "type" ) ) {
                    type = XMLUtils.getStringValue( node );
                }
                else if ( name.equals( "id" ) ) {
                    id = XMLUtils.getStringValue( node );
                }
            }
        }

        return new javax.servlet.jsp.tagext.TagAttributeInfo( attributeName, required, type, rtexprvalue );
    }

    public String getInfoString(){
        return info;
    }

    /**
     * The prefix given to the constructor wins, and with a null prefix the TLD shortname is used.
     */
    public String getPrefixString(){
        if ( prefix == null ) {
            return shortname;
        }
        else {
            return prefix;
        }
    }

    /**
     * A later tag with the same name replaces the earlier one, so the map holds one entry per
     * name.
     */
    public void addTag( javax.servlet.jsp.tagext.TagInfo tag ){
        if ( tagMap == null ) {
            tagMap = new HashMap();
        }
        tagMap.put( tag.getTagName(), tag );
    }

    public javax.servlet.jsp.tagext.TagLibraryValidator getTagLibraryValidator(){
        return validator;
    }

    /**
     * Copies the map values into a new array in HashMap order, which need not be TLD order. It
     * returns an empty array when no tag exists.
     */
    public javax.servlet.jsp.tagext.TagInfo[] getTags(){
        if ( tagMap == null ) {
            return new javax.servlet.jsp.tagext.TagInfo[0];
        }
        else {
            return (javax.servlet.jsp.tagext.TagInfo[]) tagMap.values().toArray( new javax.servlet.jsp.tagext.TagInfo[tagMap.values().size()] );
        }
    }

    public String getRequiredVersion(){
        return jspversion;
    }

}
