package com.dorbevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Creates a parsed "tag", which is a list of properties that looks like:
 *
 *<pre>     * &lt;some-tag attr1="value1" a="b" c='quoted' &gt;     */
public class XmlTag
{
    private String tagName;
    private Map attributes;
    private List bareWords;
    private boolean emptyElement;
    private String sourceText;
    private String duplicateAttribute;

    /**
     * Check to see if the tag was of the form:
     * <pre>
     *  &lt;tag-name /&gt;
     **/
    public boolean isEmptyElement ()
    {
        return emptyElement;
    }

    /**
     * Get the name of the tag.
     **/
    public String getTagName ()
    {
        return tagName;
    }

    /**
     ** Get an iterator over the attributes.
     **  <p>
     ** The elements of the iterator are of {@link Map.Entry Map.Entry}.
     **/
    public Iterator getAttributeEntries ()
    {
        // attributes is null when the tag had no key=value pairs; callers still get an empty
        // iterator.
        if (attributes != null)
        {
            return attributes.entrySet().iterator();
        }
        else
        {
            return Collections.EMPTY_LIST.iterator();
        }
    }

    /**
     ** Get an iterator over the set of words (tokens) in the XML markup that had
     ** no "key=" prefix. They are the words (if any) between key=value pairs.
     **/
    public Iterator getBareWordIterator ()
    {
        if (bareWords != null)
        {
            return bareWords.iterator();
        }
        else
        {
            return Collections.EMPTY_LIST.iterator();
        }
    }

    /**
     ** Get an attribute, return null if not defined.
     **/
    public String getAttribute (String name)
    {
        // Null both when no attributes were parsed and when this one is absent.
        if (attributes == null) return null;
        return (String) attributes.get(name);
    }

    /**
     ** Get an attribute ignoring the case of its name, return null if not defined.
     **/
    public String getAttributeIgnoreCase (String name)
    {
        if (attributes == null) return null;

        // Linear scan; if keys differ only by case, the match returned depends on the map's
        // iteration order.
        for (Iterator entries = attributes.entrySet().iterator(); entries.hasNext();)
        {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (key.equalsIgnoreCase(name))
            {
                return value;
            }
        }
        
        return null;
    }

    /**
     * Format the tag as a string.
     **/
    public String toString ()
    {
        return format(tagName, attributes, bareWords, isEmptyElement());
    }

    /**
     * Builds <name k="v" word/>; values are double-quoted without escaping, TextNode values
     * contribute their text, null gives "". Attribute order is the map's iteration order, not the
     * source order. E.g. name "a", {x=1}, [b], empty gives <a x="1" b/>.
     */
    public static String format(String name, Map attrs, List bareWords, boolean emptyElement)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append('<');
        buffer.append(name);
        if (attrs != null)
        {
            for (Iterator attributes = attrs.entrySet().iterator(); attributes.hasNext();)
            {
                buffer.append(' ');
                Map.Entry entry = (Map.Entry) attributes.next();
                String key = (String) entry.getKey();
                buffer.append(key);
                buffer.append('=');
                buffer.append('"');
                Object val = entry.getValue();
                if (val instanceof TextNode) val = ((TextNode) val).getText().toString();

                buffer.append((val == null) ? "" : val.toString());
                buffer.append('"');
            }
        }

        if (bareWords != null)
        {
            Iterator i = bareWords.iterator();
            while (i.hasNext())
            {
                buffer.append(' ');
                buffer.append((String) i.next());
            }
        }
        if (emptyElement)
        {
            buffer.append('/');
        }
        buffer.append('>');
        return buffer.toString();
    }

    /**
     *  Parse an XML tag to pull out the values. This does <b>NOT</b> check and see if the
     *  tag is from the proper grammar.
     **/
    public static XmlTag parse(String data)
    {
        // Splits a tag into a name, key=value attributes and bare words, e.g. <img src="a.gif"
        // alt=x ismap/> gives name "img", attributes src=a.gif and alt=x, bare words [ismap] and
        // an empty element.
        int current = 0;
        int end = data.length();
        
        // Only empty input gets a non-null map and list; otherwise both stay null until the first
        // attribute or bare word is found.
        if (end == 0) return new XmlTag ("", new HashMap(), new ArrayList(), false, null);

        boolean emptyElement = false;
        Map attributes = null;
        List bareWords = null;
        String tagName = null;
        String duplicate = null;

        // Skip a leading '<' if present.
        if (data.charAt(current) == '<')
        {
            current += 1;
        }

        // Drop a trailing '>' if present.
        if (data.charAt (end - 1) == '>')
        {
            // For input ">" this leaves end at 0, which is why the '/' check below tests end >= 1.
            end -= 1;
        }

        // Sometimes we end with the string ("/>")
        if (end >= 1 && data.charAt (end - 1) == '/')
        {
            emptyElement = true;
            end -= 1;
        }

        // Each pass consumes leading whitespace, one keyword and, if an '=' follows, one value.
        while (current < end)
        {
            // Burn up any leading whitespace
            while (current < end && 
                   (data.charAt(current) == ' ' || data.charAt(current) == '\n' || 
                    data.charAt(current) == '\r' || data.charAt(current) == '\t'))
            {
                current += 1;
            }

            int keywordStart = current;

            // Scan to find the end of this keyword (a series of non whitespace
            // and non-inline-equals-sign.)
            while (current < end && 
                   !(data.charAt(current) == ' ' || data.charAt(current) == '\n' || 
                     data.charAt(current) == '\r' || data.charAt(current) == '\t' || data.charAt(current) == '='))
            {
                // Stopping at '=' lets "a=b" split without spaces around the sign.
                current += 1;
            }

            int keywordEnd = current;

            // if an equals sign follows the keyword (after optional whitespace)
            // we have found a "keyword=", otherwise this is just a "bareword".
            while (current < end && 
                   (data.charAt(current) == ' ' || data.charAt(current) == '\n' || 
                    data.charAt(current) == '\r' || data.charAt(current) == '\t'))
            {
                current += 1;
            }

            // Whitespace may sit before the '=', so "a = b" is still an attribute.
            if (!(current < end && data.charAt(current) == '='))
            {
                // If there was no equals, then assign the keyword as the name of 
                // the tag if one was not yet assigned.
                if (tagName == null)
                {
                    // The first bare word becomes the name even after attributes, so "x=1 foo"
                    // gives the name "foo".
                    tagName = data.substring (keywordStart, keywordEnd);
                }
                else
                {
                    // else, it really was just a bareword, store it in a list:
                    if (bareWords == null)
                    {
                        bareWords = new ArrayList();
                    }
                    bareWords.add(data.substring (keywordStart, keywordEnd));
                }
                // No value to read; current already sits past the whitespace after the keyword.
                continue;
            }
            
            // Eat equals sign:
            if (current < end)
            {
                current += 1;
            }

            // Burn up any leading whitespace
            while (current < end && 
                   (data.charAt(current) == ' ' || data.charAt(current) == '\n' || 
                    data.charAt(current) == '\r' || data.charAt(current) == '\t'))
            {
                current += 1;
            }

            // A double quoted string:
            int valueStart = 0;
            int valueEnd = 0;
            if (current < end && data.charAt(current) == '"')
            {
                // A quote preceded by a backslash does not end the value, and the backslash stays
                // in it; current is at least 1 here, so charAt(current - 1) stays in range.
                current += 1;
                valueStart = current;
                
                // Scan to the closing quote, skipping escaped quotes.
                while (current < end && (data.charAt(current - 1) == '\\' || data.charAt(current) != '"'))
                {
                    // Scan over embedded JSP tags:
                    if (data.charAt(current) == '<' && (current < (end -2)) && data.charAt(current + 1)  == '%' && data.charAt(current + 2) == '=')
                    {
                        while (current < end && (data.charAt(current) != '>' || data.charAt(current - 1)  != '%'))
                        {
                            current += 1;
                        }
                        if (current < end) current+=1;
                        continue;
                    }
                    
                    current += 1;
                }
                // valueEnd excludes the closing quote and current then steps past it; with no
                // closing quote the value runs to end and the outer loop stops.
                valueEnd = current;
                current+=1;
            }
            else if (current < end && data.charAt(current) == '\'')
            {
                current+=1;
                valueStart = current;
                
                // Scan to the closing quote, skipping escaped quotes.
                while (current < end && (data.charAt(current - 1) == '\\' || data.charAt(current) != '\''))
                {
                    // Scan over embedded JSP tags:
                    if (data.charAt(current) == '<' && (current < (end -2)) && data.charAt(current + 1)  == '%' && data.charAt(current + 2) == '=')
                    {
                        while (current < end && (data.charAt(current) != '>' || data.charAt(current - 1)  != '%'))
                        {
                            current += 1;
                        }
                        if (current < end) current+=1;
                        continue;
                    }

                    current += 1;
                }
                valueEnd = current;
                current+=1;
            }
            else
            {
                // An unquoted value ends at the next whitespace, except inside an embedded <%= ...
                // %>, which may contain spaces.
                valueStart = current;
                while (current < end)
                {
                    if (data.charAt(current) == ' ' || data.charAt(current) == '\n' || 
                        data.charAt(current) == '\r' || data.charAt(current) == '\t')
                    {
                        break;
                    }

                    // Scan over embedded JSP tags:
                    if (data.charAt(current) == '<' && (current < (end -2)) && data.charAt(current + 1)  == '%' && data.charAt(current + 2) == '=')
                    {
                        while (current < end && 
                               (data.charAt(current)   != '>' || 
                                data.charAt(current - 1)  != '%'))
                        {
                            current += 1;
                        }
                        if (current < end) current+=1;
                        continue;
                    }
                    
                    current += 1;
                }
                valueEnd = current;
            }
            
            // A trailing "b=" with nothing after the sign gives an empty value, so "<a b=>" stores
            // b as "".
            String value = (valueStart < end) ?
                 data.substring (valueStart, valueEnd) :
                 "";

            // At long last we have our value.
            String keyword = data.substring (keywordStart, keywordEnd);
            
            if (attributes == null)
            {
                attributes = new HashMap();
            }
            
            String finalValue = value;
            if (finalValue == null) throw new NullPointerException("finalValue was null");
            // A repeated keyword keeps its last value; only the first keyword seen twice is
            // recorded, e.g. a=1 b=2 a=3 b=4 gives a=3 and the duplicate "a".
            if (attributes.put (keyword, finalValue) != null)
            {
                if (duplicate == null) duplicate = keyword;
            }
        }

        // Input made only of attributes yields an empty name rather than null.
        if (tagName == null) tagName = "";
        
        return new XmlTag (tagName, attributes, bareWords, emptyElement, duplicate);
    }

    /**
     * The first keyword that appeared twice, or null when there was none.
     */
    public String getDuplicateAttribute()
    {
        return duplicateAttribute;
    }

    /**
     * May return null, unlike getBareWordIterator.
     */
    public List getBareWords()
    {
        return bareWords;
    }
    
    /**
     * Keeps the given map and list references; the parsed results are not copied.
     */
    public XmlTag (String tagName, Map attributes, List bareWords, boolean emptyElement, String dupAttribute)
    {
        this.tagName = tagName;
        this.attributes = attributes;
        this.bareWords = bareWords;
        this.emptyElement = emptyElement;
        this.sourceText = sourceText;
        this.duplicateAttribute = dupAttribute;
    }
}
