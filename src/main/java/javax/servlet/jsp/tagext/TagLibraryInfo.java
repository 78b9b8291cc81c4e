/*
 * Reads a tag library descriptor at construction: the constructor presets JSP version 1.2, then
 * parse builds a DOM from the archive stream or the uri and feeds each top-level child to
 * parseMainNode. That method fills the string fields, the tag map, the listener list and the
 * validator, handing tag, attribute and variable elements to parseTag, parseAttribute and
 * parseVariableInfo. DTD references resolve to classpath resources through resolveEntity. After a
 * successful parse the constructor gives the validator this object and its init parameters.
 */
package javax.servlet.jsp.tagext;

import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.server.http.deployment.ListenerDescriptor;
import com.dorbevel.server.http.deployment.TagLibraryValidatorDescriptor;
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
	protected String prefix;
	protected String shortname;
	protected String uri;
	protected String jspversion;
	protected String tlibversion;
	protected String urn;
	protected String info;
	private TagLibraryValidator validator;
	private TagLibraryValidatorDescriptor validatorDescriptor;
	private List listeners;
	/**
	 * Tag name to TagInfo, created lazily by addTag, so it stays null for a library with no tag
	 * elements.
	 */
	private Map tagMap;
	protected TagInfo[] tags;
	/**
	 * Set by resolveEntity when a public or system id contains "1_2".
	 */
	private boolean is1_2;

	/**
	 * Subclasses of TagLibraryArchive read the static TagLibraryArchive.currentIn stream, which is
	 * closed here. Otherwise uri is the source. Each child of taglib goes to parseMainNode in
	 * document order.
	 */
	protected void parse() throws SAXException, IOException,
			InstantiationException {
		InputStream stream = null;
		try {
			InputSource source;
			if ((this instanceof TagLibraryArchive)) {
				stream = TagLibraryArchive.currentIn;
				source = new InputSource(stream);
				// The archive stream has no location of its own, so the working directory is given
				// as the base for relative references.
				source.setSystemId(System.getProperty("user.dir"));
			} else {
				source = new InputSource(this.uri);
			}
			// This object, an EntityResolver, is passed to the helper together with the source.
			Document document = XMLUtils.getDocument(source, null, this, false);
			// A null document, a missing root or a root not named taglib raises
			// IllegalArgumentException, which the constructor does not catch.
			if (document == null) {
				throw new IllegalArgumentException(
						"Error parsing tag-library " + this.uri
								+ ", empty document");
			}
			Element rootElement = document.getDocumentElement();
			if (rootElement == null) {
				throw new IllegalArgumentException(
						"Error parsing tag-library " + this.uri
								+ ", empty document");
			}
			if (!rootElement.getNodeName().equals("taglib")) {
				throw new IllegalArgumentException(
						"Error parsing tag-library " + this.uri
								+ ", the TLD was not of type taglib");
			}
			NodeList childNodes = rootElement.getChildNodes();
			if (childNodes != null) {
				int i = 0;

				for (;;) {
					if (i >= childNodes.getLength())
						break;
					// Children include whitespace text and comment nodes; parseMainNode ignores
					// any node whose name matches none of its cases.
					parseMainNode(childNodes.item(i));

					i++;
				}
			}

			// Runs after all children so that a uri element, if present, wins; with both urn and
			// uri null this throws NullPointerException.
			if (this.urn == null) {
				this.urn = this.uri.toString();
			}
			if (this.shortname == null)
				throw new IllegalArgumentException(
						"shortname not specified in TLD");
		} finally {
			// Only the archive stream is closed here; in the uri case stream stays null.
			if (stream != null)
				stream.close();
		}
	}

	/**
	 * Collects the children of one tag element, accepting both the old and the hyphenated element
	 * names; a repeated element keeps its last value, while attribute and variable elements
	 * accumulate in document order. Example: name foo, tag-class a.Foo and two attribute elements
	 * give a TagInfo named foo with class a.Foo and a two-entry attribute array; without attribute
	 * or variable elements those arrays are null.
	 */
	protected TagInfo parseTag(Node tagNode) throws InstantiationException {
		NodeList childNodes = tagNode.getChildNodes();
		String tagName = null;
		String tagClass = null;
		String teiClass = null;
		String bodyContent = null;
		String description = null;
		List variables = null;
		TagAttributeInfo[] attributeInfos = null;
		TagExtraInfo extraInfo = null;
		List attributes = null;
		if (childNodes != null) {
			int i = 0;

			for (;;) {
				if (i >= childNodes.getLength())
					break;
				Node child = childNodes.item(i);
				String nodeName = child.getNodeName();
				if (nodeName.equals("name"))
					tagName = XMLUtils.getStringValue(child);
				else if ((nodeName.equals("tagclass"))
						|| (nodeName.equals("tag-class")))
					tagClass = XMLUtils.getStringValue(child);
				else if ((nodeName.equals("teiclass"))
						|| (nodeName.equals("tei-class")))
					teiClass = XMLUtils.getStringValue(child);
				else if ((nodeName.equals("bodycontent"))
						|| (nodeName.equals("body-content")))
					bodyContent = XMLUtils.getStringValue(child);
				else if (nodeName.equals("info")) {
					description = XMLUtils.getStringValue(child);
				} else if (nodeName.equals("id")) {
					XMLUtils.getStringValue(child);
				} else if (nodeName.equals("attribute")) {
					if (attributes == null) {
						attributes = new ArrayList();
					}
					attributes.add(parseAttribute(child));
				} else if (nodeName.equals("variable")) {
					if (variables == null) {
						variables = new ArrayList();
					}
					variables.add(parseVariableInfo(child));
				}

				i++;
			}
		}

		if (attributes == null)
			attributeInfos = null;
		else {
			attributeInfos = (TagAttributeInfo[]) attributes
					.toArray(new TagAttributeInfo[attributes.size()]);
		}
		// The TEI class is loaded through the thread context class loader, initialized and created
		// with its no-argument constructor; the four caught failures become
		// IllegalArgumentException naming the class.
		if (teiClass != null) {
			try {
				ClassLoader loader = Thread.currentThread()
						.getContextClassLoader();
				extraInfo = (TagExtraInfo) Class
						.forName(teiClass, true, loader).newInstance();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Class " + teiClass
						+ " not found");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(
						"Class " + teiClass
								+ " wasnt an instance of a TagExtraInfo");
			} catch (InstantiationException e) {
				throw new IllegalArgumentException(
						"Unable to instantiate " + teiClass + ": "
								+ e.getMessage());
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(
						"Unable to instantiate " + teiClass + ": "
								+ e.getMessage());
			}
		}
		// Checked after the TEI class is loaded, so a bad TEI class is reported before a missing
		// tag class; the constructor wraps this InstantiationException in a RuntimeException.
		if (tagClass == null) {
			throw new InstantiationException(
					"Missing 'tagclass' in tag definition");
		}
		TagVariableInfo[] variableInfos = null;
		if (variables != null) {
			variableInfos = new TagVariableInfo[variables.size()];
			variables.toArray(variableInfos);
		}
		return new TagInfo(tagName, tagClass,
				bodyContent, description, this,
				extraInfo, attributeInfos, null, null, null,
				variableInfos);
	}

	public TagLibraryValidator getTagLibraryValidator() {
		return this.validator;
	}

	/**
	 * Defaults are class java.lang.String, declare true and scope 1; scope text maps AT_BEGIN to
	 * 1, AT_END to 2 and NESTED to 0, and declare accepts only lowercase true, yes, false or no.
	 * Example: name-given x with scope NESTED yields a variable x of class java.lang.String,
	 * declared, scope 0.
	 */
	protected TagVariableInfo parseVariableInfo(Node variableNode)
			throws InstantiationException {
		NodeList childNodes = variableNode.getChildNodes();
		String nameGiven = null;
		String variableClass = "java.lang.String";
		String nameFromAttribute = null;
		boolean declare = true;
		int scope = 1;
		if (childNodes != null) {
			int j = 0;

			for (;;) {
				if (j >= childNodes.getLength())
					break;
				Node child = childNodes.item(j);
				String nodeName = child.getNodeName();
				String value;
				if (nodeName.equals("name-given")) {
					nameGiven = XMLUtils.getStringValue(child);
				} else if (nodeName.equals("name-from-attribute")) {
					nameFromAttribute = XMLUtils.getStringValue(child);
				} else if (nodeName.equals("variable-class")) {
					variableClass = XMLUtils.getStringValue(child);
				} else if (nodeName.equals("declare")) {
					value = XMLUtils.getStringValue(child);
					if ((value.equals("true")) || (value.equals("yes"))) {
						declare = true;
					} else if ((value.equals("false")) || (value.equals("no")))
						declare = false;
					else
						throw new InstantiationException(
								"Illegal attribute value for attribute 'declare': '"
										+ value
										+ "', legal values are 'true', 'false', 'yes', and 'no'");
				} else if (nodeName.equals("scope")) {
					value = XMLUtils.getStringValue(child);
					if (value.equals("AT_BEGIN"))
						scope = 1;
					else if (value.equals("AT_END"))
						scope = 2;
					else if (value.equals("NESTED"))
						scope = 0;
					else {
						throw new InstantiationException(
								"Illegal attribute value for attribute 'scope': '"
										+ value
										+ "', legal values are 'AT_BEGIN', 'AT_END' and 'NESTED'");
					}

				}

				j++;
			}
		}

		// Exactly one naming element is required; both or neither throws.
		if ((nameGiven == null) && (nameFromAttribute == null))
			throw new InstantiationException(
					"Illegal variable declaration: must contain either name-given or name-from-attribute");
		if ((nameGiven != null) && (nameFromAttribute != null)) {
			throw new InstantiationException(
					"Illegal variable declaration: must contain either name-given or name-from-attribute but not both");
		}
		return new TagVariableInfo(nameGiven, nameFromAttribute, variableClass, declare, scope);
	}

	/**
	 * required and rtexprvalue become true only for yes or true in any letter case; any other
	 * text, such as 1 or y, silently gives false, unlike declare in parseVariableInfo, which
	 * rejects unknown text. A missing name element leaves the name null.
	 */
	protected static TagAttributeInfo parseAttribute(Node attributeNode) {
		NodeList childNodes = attributeNode.getChildNodes();
		String name = null;
		boolean required = false;
		boolean rtexprvalue = false;
		String type = null;
		if (childNodes != null) {
			int i = 0;

			for (;;) {
				if (i >= childNodes.getLength())
					break;
				Node child = childNodes.item(i);
				String nodeName = child.getNodeName();
				if (nodeName.equals("name"))
					name = XMLUtils.getStringValue(child);
				else if (nodeName.equals("required"))
					required = ("yes".equalsIgnoreCase(XMLUtils
							.getStringValue(child)))
							|| ("true".equalsIgnoreCase(XMLUtils
									.getStringValue(child)));
				else if (nodeName.equals("rtexprvalue"))
					rtexprvalue = ("yes".equalsIgnoreCase(XMLUtils
							.getStringValue(child)))
							|| ("true".equalsIgnoreCase(XMLUtils
									.getStringValue(child)));
				else if (nodeName.equals("type"))
					type = XMLUtils.getStringValue(child);
				else if (nodeName.equals("id")) {
					XMLUtils.getStringValue(child);
				}
				i++;
			}
		}
		return new TagAttributeInfo(name, required, type, rtexprvalue);
	}

	/**
	 * Repeated scalar elements overwrite earlier values, tags go into the map by name, listeners
	 * are appended in order, and each validator element is instantiated at once, so with several
	 * the last one is kept.
	 */
	protected void parseMainNode(Node node) throws InstantiationException {
		String nodeName = node.getNodeName();
		if ((nodeName.equals("tlibversion")) || (nodeName.equals("tlib-version")))
			this.tlibversion = XMLUtils.getStringValue(node);
		else if ((nodeName.equals("jspversion")) || (nodeName.equals("jsp-version")))
			this.jspversion = XMLUtils.getStringValue(node);
		else if ((nodeName.equals("shortname")) || (nodeName.equals("short-name")))
			this.shortname = XMLUtils.getStringValue(node);
		else if (nodeName.equals("uri"))
			this.urn = XMLUtils.getStringValue(node);
		else if (nodeName.equals("info"))
			this.info = XMLUtils.getStringValue(node);
		else if (nodeName.equals("tag"))
			addTag(parseTag(node));
		else if (nodeName.equals("listener"))
			addListener(new ListenerDescriptor(node));
		else if (nodeName.equals("validator")) {
			this.validatorDescriptor = new TagLibraryValidatorDescriptor(
					node);
			initValidator();
		}
	}

	/**
	 * Loads the class named by the descriptor through the thread context class loader and creates
	 * it with its no-argument constructor; the four caught failures become
	 * IllegalArgumentException naming the class.
	 */
	private final void initValidator() throws InstantiationException {
		try {
			ClassLoader loader = Thread.currentThread()
					.getContextClassLoader();
			String className = this.validatorDescriptor.getClassName();
			this.validator = ((TagLibraryValidator) Class.forName(className, true,
					loader).newInstance());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Class "
					+ this.validatorDescriptor.getClassName() + " not found");
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
					"Class "
							+ this.validatorDescriptor.getClassName()
							+ " wasnt an instance of a TagLibraryValidator");
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(
					"Unable to instantiate "
							+ this.validatorDescriptor.getClassName() + ": "
							+ e.getMessage());
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(
					"Unable to instantiate "
							+ this.validatorDescriptor.getClassName() + ": "
							+ e.getMessage());
		}
	}

	public String getInfoString() {
		return this.info;
	}

	/**
	 * Falls back to the TLD short name when the constructor got a null prefix.
	 */
	public String getPrefixString() {
		if (this.prefix == null) {
			return this.shortname;
		}
		return this.prefix;
	}

	public String getReliableURN() {
		if (this.urn == null) {
			return this.uri;
		}
		return this.urn;
	}

	public String getRequiredVersion() {
		return this.jspversion;
	}

	public String getShortName() {
		return this.shortname;
	}

	public TagInfo getTag(String tagName) {
		if (this.tagMap == null) {
			return null;
		}
		return (TagInfo) this.tagMap.get(tagName);
	}

	/**
	 * Builds a new array on each call, in the HashMap's unspecified order; empty, never null, when
	 * there are no tags.
	 */
	public TagInfo[] getTags() {
		if (this.tagMap == null) {
			return new TagInfo[0];
		}
		return (TagInfo[]) this.tagMap.values().toArray(
				new TagInfo[this.tagMap.values().size()]);
	}

	public String getURI() {
		return this.uri;
	}

	/**
	 * Any public or system id containing 1_2 selects the 1.2 DTD and sets is1_2; every other id
	 * gets the 1.1 DTD. The lookup uses the runtime class's class loader, and returning null when
	 * the resource is missing leaves resolution to the parser's default, per the SAX contract.
	 */
	public InputSource resolveEntity(String publicId,
			String systemId) {
		// The TLD DTDs are served from the classpath instead of being fetched
		String dtdPath = "META-INF/web-jsptaglibrary_1_1.dtd";
		if (((systemId != null) && (systemId.indexOf("1_2") >= 0))
				|| ((publicId != null) && (publicId.indexOf("1_2") >= 0))) {
			this.is1_2 = true;
			dtdPath = "META-INF/web-jsptaglibrary_1_2.dtd";
		}
		InputStream dtdStream = getClass().getClassLoader()
				.getResourceAsStream(dtdPath);
		if (dtdStream != null) {
			return new InputSource(dtdStream);
		}
		return null;
	}

	/**
	 * A later tag with the same name replaces the earlier one, so getTags lists it once.
	 */
	public void addTag(TagInfo tagInfo) {
		if (this.tagMap == null) {
			this.tagMap = new HashMap();
		}
		this.tagMap.put(tagInfo.getTagName(), tagInfo);
	}

	/**
	 * Null, not empty, when the TLD has no listener elements.
	 */
	public List getListeners() {
		return this.listeners;
	}

	private final void addListener(ListenerDescriptor listener) {
		if (this.listeners == null) {
			this.listeners = new ArrayList();
		}
		this.listeners.add(listener);
	}

	private final void setDefaultJspVersion() {
		this.jspversion = "1.2";
	}

	/**
	 * The 1.2 default is set before parse so a jsp-version element overrides it. parse runs inside
	 * this constructor, before any subclass field initializer or constructor body, so subclass
	 * overrides of the parse methods see subclass fields at their defaults. InstantiationException
	 * becomes RuntimeException; SAXException and IOException become IllegalArgumentException.
	 */
	protected TagLibraryInfo(String prefix, String uri) {
		setDefaultJspVersion();
		this.prefix = prefix;
		this.uri = uri;
		try {
			parse();
		} catch (InstantiationException e) {
			throw new RuntimeException("Error instantiating tag-library "
					+ e.getMessage());
		} catch (SAXException e) {
			throw new IllegalArgumentException("Error parsing tag-library "
					+ uri + ": " + e.getMessage());
		} catch (IOException e) {
			throw new IllegalArgumentException("Error reading tag-library "
					+ uri + ": " + e.getMessage());
		}
		// Reached only when parsing succeeded, so the validator gets this library and its init
		// parameters after every TLD element has been read.
		if (this.validator != null) {
			this.validator.setTagLibraryInfo(this);
			this.validator.setInitParameters(this.validatorDescriptor
					.getInitParameterProperties());
		}
	}
}
