package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.http.FileDependency;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagInfo;

/**
 * This is a non-validating parser.
 */
public class JspParser implements TagLibraryProvider
{
	/**
	 * This is the <code>JspPageCompiler</code> unit that is being
	 * parsed by the reader.
	 */
	private JspPageCompiler pageUnit;

	/**
	 * the <code>JspPageDirectives</code> object that is used by this
	 * parser to collect information about the page (e.g., encoding,
	 * child nodes, tag libraries).
	 */
	private JspPageDirectives pageInfo;

	/**
	 * this is a character array that contains the source JSP.	the
	 * original JSP is read into a byte array, and then an encoding
	 * is applied (specified by the page directive).
	 * <br><br>
	 * Throughout the parsing process, the specific positions in this
	 * array are marked with a variety of position variables.
	 * These variables are:
	 *   <ul>
	 *     <li> <code>pos</code> - the current position
	 *          of the reader within a particular parse operation. </li>
	 *     <li> <code>scanPos</code> - the current position that the
	 *          scanning process has scanned up to. </li>
	 *     <li> <code>textStart</code> - represents the position after the
	 *          last processed text (and will be the starting point for the
	 *          next text node)</li>
	 *     <li> <code>limit</code> - the end of the character array.</li>
	 *   </ul>
	 */
	private char[] source;

	/**
	 * current position in the array.
	 */
	private int pos;

	/**
	 * the source length
	 */
	private int limit;

	/**
	 * The position up to which we have copied the characters from the
	 * array (the beginning of the next plain text block).
	 */
	int textStart;

	/**
	 * The position the scanner has reached.
	 */
	int scanPos;

	/**
	 * Nesting counter for open &lt;script&gt; elements.
	 */
	private int scriptDepth;

	/**
	 * This is a stack of open jsp:useBean tags.
	 */
	private List beanStack;

	/**
	 * This is a flag to indicate that a newline should be eaten in
	 * the flush operation.
	 */
	private boolean eatNewline;


	/**
	 * This is the list of included files in the page (as IncludeDirective
	 * objects).
	 */
	private List includeRanges;

	/**
	 * the encoding name
	 */
	private String encodingName;

	/**
	 * This is a stack of PageData node objects.
	 */
	private List elementStack;

	/**
	 * This is a stack of base directories for each included file
	 * (so that relative @include paths resolve correctly).
	 */
	private List baseDirs;
	/**
	 * Parallel to baseDirs: for each base dir, the source position at which it stops applying, as
	 * an Integer.
	 */
	private List baseDirPositions;

	/**
	 * This method parses a JSP.
	 */
	public JspPageDirectives getLibrary ()
		throws JSPCompilationException
	{
		int ch;

		// pos = position of the character that we're examining
		// scanPos = location in array that we're scanning for stuff
		// textStart = position in array where the text (if any) starts

		while (pos < limit)
		{
			ch = source [pos++];

			if (ch == '<')
			{
				int next = pos;

				if (next < limit && source [next] == '%')
				{
					next++;

					// is this <%--?
					if (next < limit - 1 &&
						source [next] == '-' && source [next + 1] == '-')
					{
						flushText (true);       // flush to the text node

						pos++;
						// pos ends two chars past the "<%--" ('<' at 10 gives 16), and the loop
						// looks for "--%>" ending at scanPos. The closing "--%>" must therefore
						// end at 16 or later, so the opening dashes are never part of it.
						pos += 4;               // make pos after <%--

						scanPos = pos;
						while (scanPos < limit &&
							   (source [scanPos - 3] != '-' || source [scanPos - 2] != '-' ||
								source [scanPos - 1] != '%' || source [scanPos] != '>'))
						{
							scanPos++;
						}

						if (scanPos == limit)
							throw new JSPCompilationException
							    ("Unclosed <%-- --%> tag", pageUnit, getPosition());

						advancePastTag ();
						continue;
					}

					// directives (<%@ ... %>)
					if (next < limit && source [next] == '@')
					{
						// Skipping "%@" puts pos on the first char after '@'. The text handed to
						// XmlTag leaves out the '%' before the closing '>'.
						pos++;
						pos++;

						scanPos = pos;
						while (scanPos < limit && source [scanPos] != '>')
						{
							scanPos++;
						}

						// now parse the attributes
						XmlTag tag =
							XmlTag.parse (new String (source, pos, scanPos - pos - 1));

						String directive = tag.getTagName ();

						// flush the text in front of the '<'
						pos -= 2;

						boolean isPageOrTaglib = false;

						if (directive.equals ("page") || directive.equals ("taglib"))
							isPageOrTaglib = true;

						// Text before a page or taglib directive is flushed as non-template text;
						// text before any other directive is flushed as template text.
						flushText (!isPageOrTaglib);

						// pos now points to the first char after the '@'
						pos += 2;

						if (directive.equals ("page"))
						{
							parsePageDirective (tag);
							advancePastTag ();
						}
						else if (directive.equals ("include"))
							parseIncludeDirective (tag);
						else if (directive.equals ("taglib"))
						{
							parseTaglibDirective (tag);
							advancePastTag ();
						}
						else
						{
							String tagString = "<%@ %>";
							throw new JSPCompilationException
								("Unknown " + tagString + " tag: " + directive,
									pageUnit, getPosition ());
						}
					}

					// declarations, expressions and scriptlets
					else if (next < limit && source [next] == '!')
					{
						flushText (true);

						pos++;
						pos++;

						parseDeclaration ();
					}
					else if (next < limit && source [next] == '=')
					{
						flushText (true);

						pos++;
						pos++;

						parseExpression ();
					}
					else
					{
						flushText (true);

						pos++;
						parseScriptlet ();
					}

					continue;
				}

				// not a <% construct: scan the whole tag
				scanPos = pos;
				// skipTag leaves scanPos on the closing '>', so rawTag is the text between '<' and
				// '>'.
				skipTag ();

				// pos is after the <, scanPos is at the end of the tag
				String rawTag = new String (source, pos, scanPos - pos);

				XmlTag tag = XmlTag.parse (rawTag);

				String name = tag.getTagName ();

				if (name.equals ("jsp:useBean"))
				{
					parseUseBean (tag);
				}
				else if (name.equals ("jsp:plugin"))
				{
					flushText (true);

					parsePlugin (tag);
					advancePastTag ();
				}
				else if (name.equals ("jsp:include"))
				{
					String pageAttr = tag.getAttribute ("page");

					if (pageAttr == null)
						throw new JSPCompilationException
							("jsp:include tag with missing 'page' attribute",
								pageUnit, getPosition ());

					flushText (true);

					// With a body, the params come from jsp:param tags up to the close tag.
					// scanPos then sits on that close tag's '>', so advancePastTag below moves
					// past the whole element.
					Map params =
						tag.isEmptyElement ()
							? null
							: parseParams (tag, "jsp:include", "/jsp:include",
								   "jsp:param");

					addNode (new IncludeTag (createAttribute (new CharString (pageAttr)), params));
					advancePastTag ();
				}
				else if (name.equals ("jsp:forward"))
				{
					flushText (true);

					String pageAttr = tag.getAttribute ("page");

					if (pageAttr == null)
						throw new JSPCompilationException
							("jsp:forward tag with missing 'page' attribute",
								pageUnit, getPosition ());

					String trimmedPage = pageAttr.trim ();

					Map params =
						tag.isEmptyElement ()
							? null
							: parseParams (tag, "jsp:forward", "/jsp:forward",
								   "jsp:param");

					addNode (new ForwardTag (createAttribute (trimmedPage), params));
					advancePastTag ();
				}
				else if (name.equals ("/jsp:useBean"))
				{
					flushText (true);
					endUseBean ();
					advancePastTag ();
				}
				else if (name.equals ("jsp:getProperty"))
				{
					flushText (true);
					parseGetProperty (tag);
				}
				else if (name.equals ("jsp:setProperty"))
				{
					flushText (false);
					parseSetProperty (tag);
				}
				else if (name.indexOf (':') > 0)
				{
					// A leading '/' stays on the prefix until it is stripped below, so "/c:out"
					// gives prefix "c", tag "out" and closing set. A name starting with ':' never
					// reaches this branch.
					int colon = name.indexOf (':');
					String prefix = name.substring (0, colon);
					String tagName = name.substring (colon + 1);

					boolean closing = false;
					if (prefix.startsWith ("/"))
					{
						prefix = prefix.substring (1);
						closing = true;
					}

					TagLibraryArchive archive = null;

					if (pageInfo.attributes != null)
						archive = (TagLibraryArchive) pageInfo.attributes.get (prefix);

					TagInfo info =
						(archive == null) ? null : archive.getTag (tagName);

					// A known prefix with an unknown tag name is an error that lists the library's
					// tags. A prefix with no archive leaves the tag as template text.
					if (info == null)
					{
						if (archive != null)
						{

							StringBuffer message = new StringBuffer ();
							message.append ("No tag named '"
											+ tagName + "' found in tag-library "
											+ archive.getURI ());

							boolean first = true;
							if (archive.getTags () != null)
							{
								for (int i = 0; i < archive.getTags ().length; i++)
								{
									if (first)
									{
										message.append (", found tags were: ");
									}
									else
									{
										message.append (", ");
									}

									first = false;
									message.append (archive.getTags () [i].getTagName ());
								}
							}

							throw new JSPCompilationException (message.toString (),
									  pageUnit, getPosition ());
						}

						// unknown prefix: treat the tag as plain text
						pos++;
						// textStart is untouched, so the tag stays in the pending text block and
						// scanning resumes just past its first char.
						scanPos = pos;
						continue;
					}

					try
					{
						// The tag class is loaded and initialized through the archive's class
						// loader at parse time, so a missing or failing class becomes a compile
						// error here. Any Throwable is turned into that error.
						Class.forName (info.getTagClassName (), true,
								archive.getClassLoader ());
					}
					catch  (Throwable e)
					{
						throw new JSPCompilationException ("Tag class " +
								info.getTagClassName () + " not found" +
									(e.getMessage () != null ? ": " + e.getMessage () : ""),
                pageUnit, getPosition ());
					}

					flushText (true);

					// indicate that we've read a </...tag
					if (closing)
						closeCustomTag (archive, tag, info, false);
					else
						parseCustomTag (archive, tag, info, prefix);

					advancePastTag ();

					continue;
				}
				else if (name.equalsIgnoreCase ("script"))
				{
					// Only non-empty <script> elements are counted, and the depth never drops
					// below zero. While it is positive, a, go and form URLs are not rewritten.
					if (!tag.isEmptyElement ())
						scriptDepth++;

					pos++;
					scanPos = pos;
				}
				else if (name.equalsIgnoreCase ("/script"))
				{
					if (scriptDepth > 0)
						scriptDepth--;

					pos++;
					scanPos = pos;
				}
				else if ((name.equalsIgnoreCase ("a") || name.equalsIgnoreCase ("go")) &&
					(rawTag.indexOf ("<%") < 0 &&
					rawTag.indexOf (":") < 0 &&
					((pageInfo.isDeferredSyntax && !"false".equalsIgnoreCase (tag.getAttributeIgnoreCase ("urlEncode")))
					|| (!pageInfo.isDeferredSyntax && "true".equalsIgnoreCase (tag.getAttributeIgnoreCase ("urlEncode")))))
					 && scriptDepth <= 0)
				{
					// Rewriting applies only when the raw tag contains no "<%" and no ':'
					// anywhere. With deferred syntax it applies unless urlEncode="false"; without
					// deferred syntax it applies only with urlEncode="true". An href starting with
					// '#' is left alone.
					String href = tag.getAttributeIgnoreCase ("href");

					if (href != null &&
						!href.startsWith ("#") &&
						(href.indexOf (":") < 0 || pageInfo.isDefaultFlag ||
						"true".equalsIgnoreCase (tag.getAttributeIgnoreCase ("urlEncode")) && !href.startsWith ("#")))
					{
						// first split off the query string / fragment
						String frag = null;
						// The URL is cut at the first '?' or '#': "page.jsp?x=1#top" gives href
						// "page.jsp" and frag "?x=1#top". A cut at index 0 (href "?x=1") keeps the
						// whole value as href.
						int cut = href.indexOf ('#');
						int queryStart = href.indexOf ('?');

						// urls can have query string with or without a frag
						if (queryStart >= 0 && cut < 0)
						{
							cut = queryStart;
						}

						// but if both, take whichever comes first
						if (queryStart >= 0 && queryStart < cut)
						{
							cut = queryStart;
						}

						if (cut > 0)
						{
							frag = href.substring (cut);
							href = href.substring (0, cut);
						}

						// add a node with the beginning "<A ... href=\"",
						// the url encoding node, and finally a node with the remainder
						flushText (false);
						advancePastTag ();

						// The rebuilt tag puts double quotes around every attribute value, drops
						// href and urlEncode, and keeps the other attributes in
						// getAttributeEntries order.
						CharString astr = new CharString (200);
						astr.append ('<');
						astr.append (tag.getTagName ());

						// now tack on all attributes EXCEPT href and
						// urlEncode
						Iterator iter = tag.getAttributeEntries ();

						while (iter.hasNext ())
						{
							Map.Entry meat = (Map.Entry) iter.next ();

							String attrName = (String) meat.getKey ();
							if (attrName.equalsIgnoreCase ("href") ||
								attrName.equalsIgnoreCase ("urlEncode"))

								continue;

							astr.append (' ');
							astr.append (attrName);
							astr.append ("=\"");
							astr.append ((String) meat.getValue ());
							astr.append ('"');
						}

						// A ':' with no later '/' gets a trailing '/', so "host:80" becomes
						// "host:80/".
						if ((cut = href.indexOf (':')) >= 0 &&
							href.indexOf ('/', cut + 1) < 0)
						{
							href = href + "/";
						}

						astr.append (" href=\"");
						astr.append (href);

						// The output is three nodes: the tag up to the open href quote, the URL
						// encoding node, and then the frag, the closing quote and the bare words.
						addNode (new JspTextNode (astr, true));

						addNode (new JspUrlEncodingGenerator ());

						// now add the query string / fragment and bare words
						CharString ostr = new CharString (200);
						if (frag != null)
							ostr.append (frag);

						ostr.append ("\"");

						Iterator iter2 = tag.getBareWordIterator ();

						// add bare words, if any:
						if (iter2.hasNext ())
						{
							do
							{
								ostr.append (' ');
								ostr.append ((String) iter2.next ());
							} while (iter2.hasNext ());
						}

						addNode (new JspTextNode (ostr, false));

						// keep a trailing '/' of an empty element in the text
						if (source [scanPos - 1] == '/')
							scanPos--;

						// The tag's ">" or "/>" is in none of the three nodes. Setting textStart
						// on it makes it the start of the next text block.
						textStart = scanPos;
					}
				}
				else if (name.toLowerCase ().equals ("form") &&
					(rawTag.indexOf ("<%") < 0 &&
					rawTag.indexOf (":") < 0 &&
					((pageInfo.isDeferredSyntax && !"false".equalsIgnoreCase (tag.getAttributeIgnoreCase ("urlEncode")))
					|| (!pageInfo.isDeferredSyntax && "true".equalsIgnoreCase (tag.getAttributeIgnoreCase ("urlEncode")))))
					 && scriptDepth <= 0)
				{

					// get the action; if not there or absolute, simply move on
					String action = tag.getAttributeIgnoreCase ("action");

					// An action containing ":/" is left alone unless isDefaultFlag is set or
					// urlEncode="true". The rest mirrors the a/go case, including the three nodes
					// and leaving the tag end in the text.
					if (action != null &&
						(action.indexOf (":/") < 0 || pageInfo.isDefaultFlag ||
						"true".equalsIgnoreCase (tag.getAttributeIgnoreCase ("urlEncode"))))
					{
						String frag = null;
						int cut = action.indexOf ('#');
						int queryStart = action.indexOf ('?');
						if (queryStart >= 0 && cut < 0)
						{
							cut = queryStart;
						}

						if (queryStart >= 0 && queryStart < cut)
						{
							cut = queryStart;
						}

						if (cut > 0)
						{
							frag = action.substring (cut);
							action = action.substring (0, cut);
						}

						// add a node with the beginning "<FORM ... action=\"",
						// the url encoding node, and finally a node with the remainder
						flushText (false);
						advancePastTag ();

						CharString formstr = new CharString (200);
						formstr.append ("<");
						formstr.append (tag.getTagName ());

						// now tack on all attributes EXCEPT action and urlEncode
						Iterator iter = tag.getAttributeEntries ();

						while (iter.hasNext ())
						{
							Map.Entry meat = (Map.Entry) iter.next ();

							String attrName = (String) meat.getKey ();
							if (attrName.equalsIgnoreCase ("action") ||
								attrName.equalsIgnoreCase ("urlEncode"))
							{

								continue;
							}

							formstr.append (' ');
							formstr.append (attrName);
							formstr.append ("=\"");
							formstr.append ((String) meat.getValue ());
							formstr.append ('"');
						}

						if ((cut = action.indexOf (':')) >= 0 &&
							action.indexOf ('/', cut + 1) < 0)
						{
							action = action + "/";
						}

						formstr.append (" action=\"");
						formstr.append (action);

						addNode (new JspTextNode (formstr, true));

						addNode (new JspUrlEncodingGenerator ());

						// now add the query string / fragment and bare words
						CharString ostr = new CharString (200);
						if (frag != null)
							ostr.append (frag);

						ostr.append ("\"");

						Iterator iter2 = tag.getBareWordIterator ();

						// add bare words, if any:
						if (iter2.hasNext ())
						{
							do
							{
								ostr.append (' ');
								ostr.append ((String) iter2.next ());
							} while (iter2.hasNext ());
						}

						addNode (new JspTextNode (ostr, false));

						// keep a trailing '/' of an empty element in the text
						if (source [scanPos - 1] == '/')
							scanPos--;

						textStart = scanPos;
					}
				}
				else
				{
					// The tag is not a JSP tag, it stays plain text.
					pos++;
					scanPos = pos;
				}

			}
		}

		// pos = limit + 1 makes flushText take everything from textStart to the end: textStart 90
		// and limit 100 give 10 chars.
		pos = limit + 1;
		flushText (true);

		// now check for unclosed use bean tags
		if (beanStack.size () != 0)
		{
			// pos goes back to limit so the error points at the end of the source.
			pos--;
			throw new JSPCompilationException
			    ("Unclosed jsp:useBean tag", pageUnit, getPosition ());
		}

		return pageInfo;
	}

	/**
	 * Adds source[textStart, pos - 1) as a text node, which is the text before the '<' at pos - 1.
	 * For example, textStart 0 and '<' at 5 with pos 6 give 5 chars. Nothing is added when that
	 * range is empty.
	 */
	private final void flushText (boolean isTemplate)
		throws JSPCompilationException
	{
		int length = pos - textStart - 1;

		if (length <= 0)
			return;

		if (pos > 1 && pos <= source.length + 1 && source [pos - 2] == '\n')
			eatNewline = true;
		else
			eatNewline = false;

		// newlines after tags are always kept
		eatNewline = false;

		// make sure we unescape <\%
		int j, k;
		// "<\%" becomes "<%" in place. k trails j, so the array is compacted only within the text
		// range, and "a<\%b" yields "a<%b" of length 4. The bound on j keeps all three chars
		// inside the range.
		for (j = textStart, k = textStart; j < length + textStart; j++)
		{
			if (j < length + textStart - 2 && source [j] == '<' &&
				source [j + 1] == '\\' && (source [j + 2] == '%'))
			{
				// skip the first 2 chars.
				j += 2;
				source [k++] = '<';
				source [k++] = '%';
			}
			else
				source [k++] = source [j];
		}

		JspTextNode tNode = new JspTextNode (new CharString (source, textStart, k - textStart),
				isTemplate);

		addNode (tNode);
	}

	/**
	 * Takes the code from pos (after "<%") up to the '%' of the first "%>", unescapes "%\>", and
	 * leaves pos after the '>'. Starting the scan at pos + 1 keeps the opening '%' from pairing
	 * with a '>' right after it, so "<%>" is not read as an empty scriptlet.
	 */
	private final void parseScriptlet ()
		throws JSPCompilationException
	{
		int localStart = scanPos;

		if (pos >= scanPos)
			scanPos = pos + 1;

		while (scanPos < limit && (source [scanPos - 1] != '%' || source [scanPos] != '>'))
			scanPos++;

		if (scanPos >= limit)
		{
			// On an unclosed scriptlet, the previous scan position is restored so the error
			// reports that position.
			pos = localStart;
			scanPos = localStart;

			throw new JSPCompilationException
			    ("Unclosed <% %> tag", pageUnit, getPosition ());
		}

		addNode (new ScriptletNode (unescapeScriptlet (new CharString (source, pos,
					scanPos - (pos + 1)))), getLineNumber (pos) - 1);

		advancePastTag ();
	}

	/**
	 * Moves scanPos to the '>' that ends the tag starting at scanPos. A '>' inside double quotes,
	 * or inside an attribute's "<%= ... %>", does not end the tag. A backslash skips the next
	 * char, and single quotes are not tracked. When starting on "<%", scanPos goes one past that
	 * block's '>'. If the end of the source is reached, scanPos is left at limit - 1.
	 */
	private final void skipTag ()
		throws JSPCompilationException
	{
		if (scanPos < limit - 1 && source [scanPos] == '<' && source [scanPos + 1] == '%')
		{
			while (scanPos < limit && (source [scanPos] != '>' || source [scanPos - 1] != '%'))
				scanPos++;

			if (scanPos >= limit)
				throw new JSPCompilationException ("Unclosed <% tag", pageUnit, getPosition ());

			scanPos++;
		}
		else
		{
			boolean inquotes = false;

			while (scanPos < limit && (source [scanPos] != '>' || inquotes))
			{
				if (scanPos < limit - 1 && source [scanPos] == '<' && source [scanPos + 1] == '%')
				{
					// an expression inside an attribute is skipped as a whole
					if (scanPos < limit - 2 && source [scanPos + 2] == '=')
					{
						while (scanPos < limit && (source [scanPos] != '>' || source [scanPos - 1] != '%'))
							scanPos++;

						if (scanPos < limit)
							scanPos++;
						else
							throw new JSPCompilationException
							    ("Unclosed <% tag", pageUnit, getPosition ());

						continue;
					}

					// not <%= so just skip past <
					scanPos++;
					continue;
				}

				if (source [scanPos] == '\\' && scanPos < limit - 1)
				{
					// escaped character, always skip it
					scanPos++;
				}
				else if (source [scanPos] == '\"')
				{
					// toggle the quotes indicator
					inquotes = !inquotes;
				}

				scanPos++;
			}
		}

		// Keeps scanPos inside the array. nextTag relies on scanPos not passing pos to detect the
		// end.
		if (scanPos == limit)
			scanPos--;
	}

	/**
	 * Finds the next tag from scanPos, leaving pos after its '<' and scanPos on its '>'. Returns
	 * null when no tag remains. A bare "<>" yields no text, so the search goes on.
	 */
	public XmlTag nextTag ()
		throws JSPCompilationException
	{
		while (true)
		{
			while (scanPos < limit)
			{
				if (source [scanPos] == '<')
					break;

				scanPos++;
			}

			// At the end of the source, scanPos limit gives pos limit + 1, and skipTag brings
			// scanPos to limit - 1, so the checks below return null.
			pos = scanPos + 1;

			skipTag ();

			if (scanPos > pos)
				return XmlTag.parse (new String (source, pos, scanPos - pos));

			if (pos >= limit)
				return null;
		}
	}

	/**
	 * Sets pos and textStart to the char after scanPos. When eatNewline is set, a following "\r\n"
	 * or "\n" is skipped as well.
	 */
	public void advancePastTag ()
	{
		if (eatNewline)
		{
			// if it is a \r\n, one more
			if (scanPos < limit - 1 && source [scanPos + 1] == '\r')
			{
				scanPos++;
			}

			// if it is a \n or a \r\n
			if (scanPos < limit - 1 && source [scanPos + 1] == '\n')
				scanPos++;
		}

		// the next text starts after the tag
		pos = textStart = scanPos + 1;
	}

	public int getPosition ()
	{
		return pos;
	}

	public int getLineNumber ()
	{
		return getLineNumber (pos);
	}

	public int getLineNumber (int pos)
	{
		return pageUnit.countChar (source, 0, pos, '\n') + 1;
	}


	private final void parseIncludeDirective (XmlTag tag)
		throws JSPCompilationException
	{
		String fileAttr = tag.getAttribute ("file");

		if (fileAttr == null)
			throw new JSPCompilationException
				("@include tag with missing 'file' attribute",
					pageUnit, getPosition ());

		String relFile = unescapeQuotes (fileAttr);

		// If file doesn't start with "/", resolve it against the
		// base directory of the file it was included from.
		if (!relFile.startsWith ("/"))
		{
			relFile = getBaseDir ()+ relFile;
		}

		String relFile2 = relFile;

		// convert it to absolute file
		String file = pageUnit.context.getRealPath (relFile);

		try
		{
			byte[] buf = null;

			// parent directory references must stay inside the web-app
			if (file != null && file.indexOf ("..") >= 0)
			{
				if (!pageUnit.context.isResourceAvailable (file))
					throw new JSPCompilationException ("Error in @include tag: file '" +
								file + "' is not a document accessible to this web-app",
							pageUnit, getPosition ());
			}

			// A file with a real path becomes a dependency of the page. Otherwise the text is read
			// through the context's resource URL.
			if (file != null)
			{
				File f = new File (file);
				pageUnit.addDependency (new FileDependency (f));
				buf = IOUtils.readFileBytes (f);
			}
			else
			{
				URL u = pageUnit.context.getResource (relFile2);

				if (u == null)
				{
					throw new JSPCompilationException
						("Error in @include tag: file '" + relFile2 + "' does not exist",
							pageUnit, getPosition ());
				}

				buf = IOUtils.readUrlBytes (u);
			}

			CharString data = new CharString (buf, 0, buf.length, pageInfo.language);

			// insert the included text right after the @include tag
			int len = scanPos + 1;

			char[] temp = source;
			source = new char [temp.length + data.length];

			System.arraycopy (temp, 0, source, 0, len);
			System.arraycopy (data.data, data.offset, source, len, data.length);
			System.arraycopy (temp, len, source, len + data.length, temp.length - len);

			// enclosing base dirs now end later by the inserted length
			if (baseDirPositions != null)
			{
				for (int i = 0; i < baseDirPositions.size (); i++)
				{
					int end = ((Integer) baseDirPositions.get (i)).intValue ();
					if (end > len)
						baseDirPositions.set (i, new Integer (end + data.length));
				}
			}

			// the directory of the included file is the base dir for
			// includes inside it, up to the end of its text
			pushBaseDir (relFile2.substring (0, relFile2.lastIndexOf ('/') + 1), (len + data.length));

			// The range is recorded in source positions, from the insertion point to the end of
			// the inserted text.
			addIncludeRange (new IncludeDirective (pageUnit, relFile2, len, len + data.length));

			// limit must grow by the same amount as the array, because everything after the
			// insertion point moved by data.length.
			limit += data.length;
		}
		catch (IOException ex)
		{
			throw new JSPCompilationException
				("Error in @include tag: unable to read file '" + file + '\'',
					pageUnit, getPosition ());
		}

		advancePastTag ();
	}

	/**
	 * This method applies the attributes of a page directive to the
	 * page information of this page.
	 */
	private final void parsePageDirective (XmlTag tag)
		throws JSPCompilationException
	{
		// A repeated attribute is an error, except for import.
		String dupe = tag.getDuplicateAttribute ();
		if (dupe != null && !"import".equals (dupe))
		{
			throw new JSPCompilationException ("Duplicate definition of attribute '" +
					tag.getDuplicateAttribute () + "' in page tag",
					pageUnit, getPosition ());
		}

		Iterator attributes = tag.getAttributeEntries ();

		while (attributes.hasNext ())
		{
			Map.Entry attr = (Map.Entry) attributes.next ();

			String key = (String) attr.getKey ();
			String value = unescapeQuotes ((String) attr.getValue ());

			try
			{
				JspViewParser.applyPageDirective (pageUnit, pageInfo, getBaseDir (), key, value);
			}
			catch (JSPCompilationException ex)
			{
				// Errors from applyPageDirective are rethrown with this parser's position.
				throw new JSPCompilationException (ex.getMessage (),
					pageUnit, getPosition ());
			}
		}
	}

	/**
	 * This method parses a jsp:useBean tag.
	 */
	private final void parseUseBean (XmlTag tag)
		throws JSPCompilationException
	{
		String id = tag.getAttribute ("id");
		String scope = tag.getAttribute ("scope");
		String className = tag.getAttribute ("class");
		String beanName = tag.getAttribute ("beanName");
		String type = tag.getAttribute ("type");

		if (beanName == null && className == null && !tag.isEmptyElement ())
			throw new JSPCompilationException
			("jsp:useBean without a set 'class' or 'beanName' attribute cannot have a body, use a bodyless tag (&lt;jsp:useBean ... /&gt;)",
			pageUnit, getPosition ());

		if (id == null)
			throw new JSPCompilationException
				("jsp:useBean tag with missing 'id' attribute",
					pageUnit, getPosition ());

		String unescapedId = unescapeQuotes (id);

		// Text before the tag is flushed as template text only for a scope other than page. A
		// missing scope counts as page.
		boolean isNonPageScope=false;

		if(scope != null && !scope.equalsIgnoreCase("page")) {
			isNonPageScope=true;
		}

		flushText (isNonPageScope);

		UseBeanTag useBeanNode =
			new UseBeanTag (unescapedId, scope, className,
					createAttribute (beanName), type);

		addNode (useBeanNode);

		if (!tag.isEmptyElement ())
		{
			// remember the open tag until its </jsp:useBean>
			NameTriple triple = new NameTriple ();
			// Here prefix holds the scope, uri the id and tagName the type.
			triple.prefix = scope;
			triple.uri = unescapedId;
			triple.tagName = type;

			beanStack.add (triple);

			// the body content becomes child nodes of the bean node
			elementStack.add (useBeanNode);
		}

		advancePastTag ();
	}

	/**
	 * This method handles the end of a jsp:useBean tag.
	 */
	public void endUseBean ()
		throws JSPCompilationException
	{
		// Both stacks are popped together, and the top element must be the UseBeanTag. A custom
		// tag still open inside the bean body is therefore an error.
		if (beanStack.isEmpty ())
			throw new JSPCompilationException
				("/jsp:useBean tag without connected jsp:useBean tag",
					pageUnit, getPosition ());

		// get the top element
		NameTriple triple = (NameTriple) beanStack.get (beanStack.size () - 1);
		beanStack.remove (beanStack.size () - 1);

		if (!(elementStack.remove (elementStack.size () - 1) instanceof UseBeanTag))
			throw new JSPCompilationException ("Expected </jsp:useBean> tag",
				pageUnit, getPosition ());
	}

	/**
	 * This parsing method creates a jsp:setProperty node from the
	 * tag and adds it to the page.
	 */
	public void parseSetProperty (XmlTag tag)
		throws JSPCompilationException
	{
		// jsp:setProperty must not have 'id', needs 'name' and 'property', and may not have both
		// 'param' and 'value'.
		if (tag.getAttribute ("id") != null)
			throw new JSPCompilationException
				("jsp:setProperty tag with specified 'id' attribute",
					pageUnit, getPosition ());

		String property = tag.getAttribute ("property");
		String param = tag.getAttribute ("param");
		String beanName = tag.getAttribute ("name");
		String value = tag.getAttribute ("value");

		if (beanName == null)
		{
			throw new JSPCompilationException
				("jsp:setProperty tag with missing 'name' attribute",
					pageUnit, getPosition ());
		}

		if (value != null && param != null)
		{
			throw new JSPCompilationException
				("jsp:setProperty with both 'param' and 'value' attributes",
					pageUnit, getPosition ());
		}

		if (param != null)
			param = unescapeQuotes (param);

		if (property == null)
			throw new JSPCompilationException
				("jsp:setProperty tag with missing 'property' attribute for bean '"
					+ beanName + '\'', pageUnit, getPosition ());

		String unescapedProperty = unescapeQuotes (property);

		JspSetProperty prop =
			new JspSetProperty (createAttribute (beanName),
					unescapedProperty, createAttribute (value), param);

		addNode (prop);

		advancePastTag ();
	}

	private final void parseExpression ()
		throws JSPCompilationException
	{
		if (pos >= scanPos)
			scanPos = pos + 1;

		while (scanPos < limit && (source [scanPos - 1] != '%' || source [scanPos] != '>'))
			scanPos++;

		if (scanPos >= limit)
		{
			scanPos = pos;

			throw new JSPCompilationException
			    ("Unclosed <%= %> tag", pageUnit, getPosition ());
		}

		// expressions cannot be empty and cannot end with ';'
		CharString code = new CharString (source, pos, scanPos - pos - 1);

		// trim whitespace after the expression
		int howmuch = 0;
		// Leading and trailing spaces, tabs and line breaks are cut before the checks, so "<%= x
		// %>" yields "x".
		while (howmuch < code.length () && (
				code.charAt (code.length () - howmuch - 1) == ' ' ||
				code.charAt (code.length () - howmuch - 1) == '\t' ||
				code.charAt (code.length () - howmuch - 1) == '\n' ||
				code.charAt (code.length () - howmuch - 1) == '\r'))
			howmuch++;

		if (howmuch > 0)
			code = code.substring (0, code.length () - howmuch);

		// trim whitespace after the <%= that comes before the expression
		howmuch = 0;
		while (howmuch < code.length () && (
				code.charAt (howmuch) == ' ' ||
				code.charAt (howmuch) == '\t' ||
				code.charAt (howmuch) == '\n' ||
				code.charAt (howmuch) == '\r'))
			howmuch++;

		if (howmuch > 0)
			code = code.substring (howmuch);

		code = code.trim ();

		if (code.length () == 0)
			throw new JSPCompilationException
				("Empty <%= %> tag",
					pageUnit, getPosition ());

		if (code.charAt (code.length () - 1) == ';')
			throw new JSPCompilationException
				("Illegal trailing ';' in <%= %> tag",
					pageUnit, getPosition ());

		// unescape %\> in an expression
		code = unescapeExpressionEnd (code);

		addNode (new JspExpression (code), getLineNumber (pos) - 1);

		advancePastTag ();
	}

	private final void parseDeclaration ()
		throws JSPCompilationException
	{
		if (pos >= scanPos)
			scanPos = pos + 1;

		while (scanPos < limit && (source [scanPos - 1] != '%' || source [scanPos] != '>'))
			scanPos++;

		if (scanPos >= limit)
		{
			scanPos = pos;

			throw new JSPCompilationException
			    ("Unclosed <%! %> tag", pageUnit, getPosition ());
		}

		// make sure string isn't empty
		String code = new String (source, pos, scanPos - pos - 1);

		int howmuch = 0;
		while (howmuch < code.length () && (
				code.charAt (code.length () - howmuch - 1) == ' ' ||
				code.charAt (code.length () - howmuch - 1) == '\t' ||
				code.charAt (code.length () - howmuch - 1) == '\n' ||
				code.charAt (code.length () - howmuch - 1) == '\r'))
			howmuch++;

		if (howmuch > 0)
			code = code.substring (0, code.length () - howmuch);

		// trim whitespace after the <%! that comes before the declaration
		howmuch = 0;
		while (howmuch < code.length () && (
				code.charAt (howmuch) == ' ' ||
				code.charAt (howmuch) == '\t' ||
				code.charAt (howmuch) == '\n' ||
				code.charAt (howmuch) == '\r'))
			howmuch++;

		if (howmuch > 0)
			code = code.substring (howmuch);

		// A declaration made only of whitespace adds no node.
		if (code.length () > 0)
		{
			// the node gets the untrimmed text
			addNode (new JspDeclaration (new CharString (source, pos, scanPos - pos - 1)));
		}

		advancePastTag ();
	}

	/**
	 * Adds a node for a custom start tag. Every attribute value goes through createAttribute, so a
	 * value of "<%= ... %>" becomes a runtime expression.
	 */
	private final void parseCustomTag (TagLibraryArchive archive, XmlTag tag, TagInfo info, String prefix)
		throws JSPCompilationException
	{
		Map attrs = null;

		// pull the attributes from the tag
		Iterator iter = tag.getAttributeEntries ();

		while (iter.hasNext ())
		{
			Map.Entry attr = (Map.Entry) iter.next ();

			String key = (String) attr.getKey ();
			String value = (String) attr.getValue ();

			if (attrs == null)
				attrs = new HashMap ();

			TextNode attrText = createAttribute (value);

			if (attrText == null)
				throw new NullPointerException ("createAttribute returned null");

			attrs.put (key, attrText);
		}

		CustomTagNode customTag = new CustomTagNode (prefix, archive, info, attrs, tag.
				getBareWords ());

		addNode (customTag);

		// only set up nesting <prefix:tagname> ...</prefix:tagname> if it isn't an empty element
		if (!tag.isEmptyElement ())
		{
			// A missing bodyContent is treated as JSP: the node is pushed so that the body becomes
			// its children.
			if (info.getBodyContent () == null || info.getBodyContent ().equalsIgnoreCase ("JSP"))

			{
				elementStack.add (customTag);
			}
			else if (info.getBodyContent ().equalsIgnoreCase ("empty"))
			{
				throw new JSPCompilationException ("Tag " + tag + " can not have a body",
						pageUnit, getPosition ());
			}
			else if (info.getBodyContent ().equalsIgnoreCase ("tagdependent"))

			{
				// skip the body up to the matching end tag
				String fullTagName = "/" + tag.getTagName ();

				advancePastTag ();

				// the character after the start tag, for error reporting
				int tempPos = scanPos + 1;

				XmlTag endTag;

				// The first end tag with the same full name ends the body; start tags inside it
				// are not counted. nextTag leaves pos after that end tag's '<', so the flush below
				// takes the text from the start tag's end up to it. The caller's advancePastTag
				// then moves past the end tag.
				while (null != (endTag = nextTag ()))
				{
					if (endTag.getTagName ().equals (fullTagName))
					{
						break;
					}
				}

				if (endTag == null)
				{
					pos = tempPos;

					scanPos = tempPos;

					throw new JSPCompilationException
					    ("Unclosed tag: " + tag, pageUnit, getPosition ());
				}

				flushText (true);
			}
			else
			{
				throw new JSPCompilationException
					("Invalid bodyContent type: " + info.getBodyContent (),
						pageUnit, getPosition ());
			}
		}
	}

	/**
	 * Nodes go into the innermost open element, or to the page when no element is open.
	 */
	public void addNode (ConfigNode node)
	{
		addNode (node, getLineNumber (pos));
	}

	public void addNode (ConfigNode node, int lineNo)
	{
		if (!elementStack.isEmpty ())
		{
			ChildNodeContainer container =
				(ChildNodeContainer) elementStack.get (elementStack.size () - 1);

			container.addChild (node);
		}
		else
		{
			pageInfo.children.add (node);
		}
	}

	/**
	 * The top open element must be a custom tag with the same TagInfo instance. A jsp:useBean body
	 * on top fails the cast and is reported as unmatched.
	 */
	private final void closeCustomTag (TagLibraryArchive archive, XmlTag tag, TagInfo info, boolean
		simpleCustomTag)
		throws JSPCompilationException
	{
		if (elementStack.isEmpty ())
		{
			throw new JSPCompilationException ("Unmatched end tag: " + tag, pageUnit, getPosition ());
		}

		CustomTagNode beginTagNode;

		try
		{
			beginTagNode = (CustomTagNode) elementStack.remove (elementStack.size () - 1);
		}
		catch (ClassCastException ce)
		{
			throw new JSPCompilationException ("Unmatched </" + tag.getTagName () + "> tag", pageUnit,
					getPosition ());
		}

		if (beginTagNode.getTagInfo () != info)
		{
			throw new JSPCompilationException
				("Unmatched </" + tag.getTagName () + "> tag, expected a </" +
				beginTagNode.getPrefix () + ':' + beginTagNode.getTagInfo ().getTagName () +
					"> tag", pageUnit, getPosition ());
		}
	}

	/**
	 * The uri and prefix are passed on as given, null included.
	 */
	private final void parseTaglibDirective (XmlTag tag)
		throws JSPCompilationException
	{
		String uri = tag.getAttribute ("uri");
		String prefix = tag.getAttribute ("prefix");

		pageUnit.addTagLibrary (pageInfo, prefix, uri,
			new PrintableBlock (getLineNumber (), 0));
	}

	/**
	 * This collects the param tags up to the closing tag. The name and
	 * value of each param tag is stored in a map that is returned once
	 * the closing tag is reached (null if there were no params). If the
	 * input ends before the closing tag, an exception is thrown.
	 */
	public Map parseParams (XmlTag tag, String openTag, String closeTag, String paramsTag)
		throws JSPCompilationException
	{
		Map paramsHash = null;

		while (true)
		{
			// The first tag examined is the opening tag itself, which is neither a param nor the
			// close tag. A repeated param name keeps the last value.
			if (tag.getTagName ().equals (closeTag))
				break;
			else if (tag.getTagName ().equals (paramsTag))
			{
				String name = tag.getAttribute ("name");
				String value = tag.getAttribute ("value");

				if (name == null)
					throw new JSPCompilationException
						("jsp:param tag with missing name attribute",
							pageUnit, getPosition ());

				if (value == null)
					throw new JSPCompilationException
						("jsp:param tag with missing value attribute",
							pageUnit, getPosition ());

				if (paramsHash == null)
					paramsHash = new HashMap ();

				paramsHash.put (name, createAttribute (new CharString (value)));
			}

				tag = nextTag ();

			if (tag != null)
				continue;

			throw new JSPCompilationException
				("Unclosed <" + openTag + " ...> tag", pageUnit, getPosition ());
		}

		return paramsHash;
	}

	protected TextNode createAttribute (String text)
	{
		return text == null ? null : createAttribute (new CharString (text));
	}

	/**
	 * A trimmed value of "<%= ... %>" becomes an expression node holding the text between the
	 * markers: "<%=a%>" (length 6) gives substring(3, 4), which is "a". Anything else becomes a
	 * literal. Quote escapes are removed in both cases.
	 */
	protected TextNode createAttribute (CharString text)
	{
		if (text == null)
			return null;

		CharString trimmed = text.trim ();

		if (isExpressionTag (trimmed))
		{
			CharString contents = trimmed.substring (3, trimmed.length - 2);

			return new TextNode (unescapeQuotes (contents), true);
		}

		return new TextNode (unescapeQuotes (trimmed), false);
	}

	/**
	 * Collects a jsp:plugin with its attributes (names matched ignoring case), the jsp:param
	 * entries inside jsp:params, and the raw jsp:fallback body. It leaves scanPos on the last '>'
	 * read, and the caller advances past it.
	 */
	private final void parsePlugin (XmlTag tag)
		throws JSPCompilationException
	{
		String codebase = tag.getAttributeIgnoreCase ("codebase");
		String code = tag.getAttributeIgnoreCase ("code");
		String align = tag.getAttributeIgnoreCase ("align");
		String archive = tag.getAttributeIgnoreCase ("archive");
		String height = tag.getAttributeIgnoreCase ("height");
		String hspace = tag.getAttributeIgnoreCase ("hspace");
		String jreversion = tag.getAttributeIgnoreCase ("jreversion");
		String name = tag.getAttributeIgnoreCase ("name");
		String vspace = tag.getAttributeIgnoreCase ("vspace");
		String width = tag.getAttributeIgnoreCase ("width");
		String nspluginurl = tag.getAttributeIgnoreCase ("nspluginurl");
		String iepluginurl = tag.getAttributeIgnoreCase ("iepluginurl");
		String fallback = null;

		Map params = null;

		if (!tag.isEmptyElement ())
		{
			while (true)
			{
				tag = nextTag ();

				if (tag == null)
					throw new JSPCompilationException ("Unclosed jsp:plugin tag", pageUnit, getPosition ());

				int fallbackStart;

				if (tag.getTagName ().equals ("jsp:params") && !tag.isEmptyElement ())
				{
					while (true)
					{
						tag = nextTag ();
						if (tag == null)
						{
							throw new JSPCompilationException
								("Unclosed jsp:params tag in jsp:plugin tag",
									pageUnit, getPosition ());
						}

						if (tag.getTagName ().equals ("jsp:param"))
						{
							String paramName = tag.getAttributeIgnoreCase ("name");
							String paramValue = tag.getAttributeIgnoreCase ("value");

							if (paramName == null)
								throw new JSPCompilationException
									("jsp:param tag with missing name attribute",
										pageUnit, getPosition ());

							if (paramValue == null)
								throw new JSPCompilationException
								    ("jsp:param tag with missing value attribute",
								    pageUnit, getPosition ());

							paramName = unescapeQuotes (paramName);

							if (params == null)
								params = new HashMap ();

							params.put (paramName, createAttribute (paramValue));
						}

						if (tag.getTagName ().equals ("/jsp:params"))
							break;
					}
				}

				if (tag.getTagName ().equals ("jsp:fallback") &&
					!tag.isEmptyElement ())
				{
					fallbackStart = scanPos;
					while (true)
					{
						tag = nextTag ();

						if (tag == null)
						{
							throw new JSPCompilationException
							    ("Unclosed params tag in jsp:plugin tag",
							    pageUnit, getPosition ());
						}

						if (tag.getTagName ().equals ("/jsp:fallback"))
						{
							// fallbackStart is the '>' of the start tag, and pos is just after the
							// '<' of the end tag. '>' at 20 and '<' at 30 give chars 21 to 29.
							fallback = new String (source, fallbackStart + 1, pos - fallbackStart - 2);
							break;
						}
					}
				}

				if (tag.getTagName ().equals ("/jsp:plugin"))
					break;
			}
		}

		addNode (new PluginTag (codebase, code, align, archive, height, hspace,
				jreversion, name, vspace, width, nspluginurl, iepluginurl,
				fallback, params));

	}

	private final void parseGetProperty (XmlTag tag)
		throws JSPCompilationException
	{
		String name = tag.getAttribute ("name");
		String property = tag.getAttribute ("property");
		String placeholder = tag.getAttribute ("placeholder");

		if (name == null)
			throw new JSPCompilationException ("jsp:getProperty tag with missing 'name' attribute", pageUnit, getPosition ());

		if (property == null)
			throw new JSPCompilationException ("jsp:getProperty tag with missing 'property' attribute", pageUnit, getPosition ());

		property = unescapeQuotes (property);

		JspGetProperty prop =
			new JspGetProperty (createAttribute (name), property, createAttribute (placeholder));

		addNode (prop);

		advancePastTag ();
	}

	/**
	 * Returns the directory for relative includes at scanPos. That is the innermost pushed entry
	 * whose end position lies past scanPos, or else the directory of jspUri ("/a/b.jsp" gives
	 * "/a/"). Entries ending at or before scanPos are dropped for good, so calls must come with
	 * scanPos moving forward.
	 */
	public String getBaseDir ()
	{
		if (baseDirs != null && !baseDirs.isEmpty ())
		{
			for (int i = 0; i < baseDirs.size (); i++)
			{
				if (((Integer) baseDirPositions.get (i)).intValue () > scanPos)
					return (String) baseDirs.get (i);
				else
				{
					baseDirs.remove (i);
					baseDirPositions.remove (i);

					i--;
				}
			}
		}

		return pageUnit.jspUri.substring (0, pageUnit.jspUri.lastIndexOf ('/') + 1);
	}

	/**
	 * Index 0 holds the most recently pushed dir, and its end position is the end of the included
	 * text in source.
	 */
	public void pushBaseDir (String relFile, int len)
	{
		if (baseDirs == null)
		{
			baseDirs = new ArrayList ();
			baseDirPositions = new ArrayList ();
		}

		// this means, push it onto the front of the stack.
		baseDirs.add (0, relFile);
		baseDirPositions.add (0, new Integer (len));
	}

	// unescapes scriptlets, %\> --> %>
	private final static CharString unescapeScriptlet (CharString content)
   {
		if (content.indexOf (new CharString ("%\\>")) >= 0)
			content = new CharString (StringUtils.replaceString (content.toString (), "%\\>", "%>"));

		return content;
	}

	/**
	 * Drops the backslash from \', \" and \\. It drops it from \% only after '<' and from \> only
	 * after '%'. For example, a\"b becomes a"b. The loop steps over the kept char, so two
	 * backslashes give one that is not read again. A trailing backslash stays.
	 */
	private final static String unescapeQuotes (String content)
	{
		for (int i = 0; i < content.length (); i++)
		{
			if (content.charAt (i) == '\\' && i < content.length () - 1)
			{
				switch (content.charAt (i + 1))
				{
				case '\'':
				case '"':
				case '\\':
					content = content.substring (0, i ) + content.substring (i + 1);
					break ;

				// <\% --> <%
				case '%':
					if( i > 0 && content.charAt( i - 1) == '<' )
						content = content.substring (0, i ) + content.substring (i + 1);
					break;

				// %\> --> %>
				case '>':
					if( i > 0 && content.charAt( i - 1) == '%' )
						content = content.substring (0, i ) + content.substring (i + 1);
					break;
				}
			}
		}

		return content;
	}

	private final static CharString unescapeQuotes (CharString source)
	{
		for (int i = 0; i < source.length; i++)
		{
			if (source.charAt (i) == '\\' && i < source.length () - 1)
			{
				switch (source.charAt (i + 1))
				{
				case '\'':
				case '"':
				case '\\':
					source = new CharString (source.substring (0, i).toString ()
							+ source.substring (i + 1));
					break ;

				// <\% --> <%
				case '%':
					if( i > 0 && source.charAt( i - 1) == '<' )
						source = new CharString (source.substring (0, i).toString ()
							+ source.substring (i + 1));
					break;

				// %\> to %>
				case '>':
					if( i > 0 && source.charAt( i - 1) == '%' )
						source = new CharString (source.substring (0, i).toString ()
							+ source.substring (i + 1));
					break;
				}
			}
		}

		return source;
	}

	/**
	 * Only "%\>" is unescaped; other escapes inside an expression stay as written.
	 */
	private final static CharString unescapeExpressionEnd (CharString source)
	{
		for (int i = 0; i < source.length; i++)
		{
			if (source.charAt (i) == '\\' && i < source.length () - 1)
			{
				switch (source.charAt (i + 1))
				{
				// %\> to %>
				case '>':
					if( i > 0 && source.charAt( i - 1) == '%' )
						source = new CharString (source.substring (0, i).toString ()
							+ source.substring (i + 1));
					break;
				}
			}
		}

		return source;
	}

	private final boolean isExpressionTag (CharString tagValue)
	{
		boolean result = false;
		if (tagValue.startsWith ("<%=") && tagValue.endsWith ("%>"))

		{
			result = true;
		}
		return result;
	}

	/**
	 * Scans the raw page bytes for page directives to find the page
	 * encoding (pageEncoding, or the charset of contentType).
	 */
	public String detectEncoding (ByteString contents)
	{
		// get the byte[] contents
		byte[] bytes = contents.data;

		int end = contents.offset + contents.length;

		String lang = null;

		// Looks at every "<%@" in the raw bytes before decoding. A pageEncoding in a page
		// directive is returned as soon as it is reached. Otherwise the charset of the last
		// contentType that has one is kept, e.g. "text/html; charset=UTF-8" gives "UTF-8". Returns
		// null when neither is found.
		for (int i = contents.offset; i < end - 2; i++)
		{
			if ((bytes [i] == '<') && (bytes [i + 1] == '%') && (bytes [i + 2] == '@'))
			{
				i += 3;

				int close = i;

				while (close < end - 1 &&
					(bytes [close] != '%' || bytes [close + 1] != '>'))

					close++;

				// The directive bytes are turned into a String with the platform default charset,
				// not the page's.
				XmlTag tag = XmlTag.parse (new String (bytes, i, close - i));

				String tagName = tag.getTagName ();

				if ("page".equals (tagName))
				{
					String encodeAttr = tag.getAttribute ("pageEncoding");
					if (encodeAttr != null)
						return encodeAttr;
					String codetype = tag.getAttribute ("contentType");
					if (codetype != null)
					{
						// check for full content type w/ charset, "text/html; charset=XXXX"
						int z;
						if ((z = codetype.indexOf (';')) >= 0)
						{
							codetype = codetype.substring (z + 1).trim ();
							if ((z = codetype.indexOf ("charset=")) >= 0)
								lang = codetype.substring (z + "charset=".length ());
						}
					}
				}
			}
		}

		return lang;
	}

	/**
	 * Earlier ranges that end after the new range's start grow by its length, since the new text
	 * lies inside them. For example, 40..60 plus a new 50..70 becomes 40..80.
	 */
	public void addIncludeRange (IncludeDirective range)
	{
		if (includeRanges != null)
		{
			// shift the end of every earlier range that extends past the
			// start of the new one by the length of the new range
			for (int i = includeRanges.size () - 1; i >= 0; i--)
			{
				IncludeDirective id = (IncludeDirective) includeRanges.get (i);

				if (id.endLine > range.startLine)
				{
					id.endLine += range.endLine - range.startLine;
				}
			}
		}
		else
		{
			includeRanges = new ArrayList ();
		}

		includeRanges.add (range);
	}

	private final void initLists ()
	{
		beanStack = new ArrayList ();
		elementStack = new ArrayList ();
	}

	/**
	 * Decodes contents with the encoding found by detectEncoding, or with the context's default
	 * when none is found. Parsing works on the resulting chars, with limit set to their count.
	 */
	public JspParser (JspPageCompiler unit, byte[] contents)
		throws UnsupportedEncodingException
	{
		this.initLists ();

		pageInfo = new JspPageDirectives ();

		// the web-app context supplies the default encoding
		pageInfo.language = unit.context.getContextName ();

		pageInfo.isDeferredSyntax = unit.context.getDescriptor ().isSessionPersistent ();

		pageInfo.isDefaultFlag = unit.context.getDescriptor ().isAccessLogEnabled ();

		pageUnit = unit;

		// an encoding given by a page directive overrides the default
		String lang = detectEncoding (new ByteString (contents));
		if (lang != null)
			pageInfo.language = lang;

		if (pageInfo.language != null &&
			(pageInfo.language.equalsIgnoreCase ("unicode") ||
			pageInfo.language.equalsIgnoreCase ("utf-16")))
			encodingName = pageInfo.language;
		else
			encodingName = pageInfo.language;

		// decode the page
		source = new CharString (contents, 0, contents.length, pageInfo.language).
				data;

		limit = source.length;
	}
}
