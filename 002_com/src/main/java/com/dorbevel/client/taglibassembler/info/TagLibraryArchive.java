/*
 * Holds the settings of a JSP tag library descriptor. parseMainNode fills the fields from XML
 * elements and accepts both the unhyphenated and hyphenated spelling of the version and short-name
 * elements. _ld or _fy then write the settings back out as a taglib document. Tags are kept in a
 * list that _in and _il change, and each change is also passed to _do. Listeners and a validator
 * descriptor are captured from the XML too, and a prefix falls back to _av() when unset.
 */
package com.dorbevel.client.taglibassembler.info;

import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.http.deployment.TagLibraryValidatorDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class TagLibraryArchive extends ServerComponent {
    private String prefix;
    /**
     * Default JSP version, kept when the parsed XML has no jspversion or jsp-version element; _fy
     * always writes it out.
     */
    private String requiredVersion = "1.1";
    private String libraryVersion = "1.0";

    private String urn;

    private java.util.List tags = new java.util.ArrayList();
    private java.util.List listeners;
    private TagLibraryValidatorDescriptor validator;

    public TagLibraryArchive() {
        super(null);
    }

    public void _avb(PrintWriter out) {
    }

    public void _lc(String description) {
    }

    /**
     * Handles one child element by name and ignores names not listed here; a repeated scalar
     * element such as uri overwrites the earlier value, while each tag or listener element is
     * appended.
     */
    protected void parseMainNode(Node node) throws InstantiationException {
        String name = node.getNodeName();

        if (name.equals("tlibversion") || name.equals("tlib-version"))
            libraryVersion = XMLUtils.getStringValue(node);
        else if (name.equals("jspversion") || name.equals("jsp-version"))
            requiredVersion = XMLUtils.getStringValue(node);
        else if (name.equals("shortname") || name.equals("short-name"))
            _ba(XMLUtils.getStringValue(node));
        else if (name.equals("uri"))
            urn = XMLUtils.getStringValue(node);
        else if (name.equals("info"))
            _by(XMLUtils.getStringValue(node));
        else if (name.equals("listener"))
            _nn(XMLUtils.getStringValue(node));
        else if (name.equals("validator"))
            validator = new TagLibraryValidatorDescriptor(node);
        else if (name.equals("tag"))
            _in(new Tag(node));
    }

    /**
     * Returns the prefix set through _is, or the result of _av() while that prefix is null.
     */
    public String _io() {
        return prefix == null ? _av() : prefix;
    }

    public String _ip() {
        return requiredVersion;
    }

    public void _it(String v) {
        requiredVersion = v;
    }

    /**
     * Never returns null: falls back to the immutable Collections.EMPTY_LIST, otherwise hands out
     * the live list, so changes made through it do not go through _do.
     */
    public List _ik() {
        return tags == null ? Collections.EMPTY_LIST : tags;
    }

    public void _in(Tag tag) {
        if (tags == null)
            tags = new ArrayList();

        tags.add(tag);
        _do("tags", null, tag);
    }

    /**
     * The index must lie between 0 and size minus 1, or List.remove throws
     * IndexOutOfBoundsException; the removed tag goes to _do in the slot where _in passes null.
     */
    public void _il(int i) {
        _do("tags", tags.remove(i), null);
    }

    /**
     * Writes the XML declaration and DOCTYPE, a blank line, then the body from _fy with no indent;
     * calling _fy directly nests the body inside other output.
     */
    public void _ld(PrintWriter out) throws IOException {
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN\" \"http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd\">");
        out.println();
        _fy(out, "");
    }

    /**
     * Each child line gets the indent plus one tab; the version and short-name elements are always
     * written, uri and info only when non-null, and every text value passes through XMLUtils._fz
     * first.
     */
    public void _fy(PrintWriter out, String indent)
            throws IOException {
        out.println(indent + "<taglib>");
        out.println(indent + "\t<tlibversion>" + XMLUtils._fz(libraryVersion)
                + "</tlibversion>");
        out.println(indent + "\t<jspversion>" + XMLUtils._fz(requiredVersion)
                + "</jspversion>");
        out.println(indent + "\t<shortname>"
                + XMLUtils._fz(_av()) + "</shortname>");

        if (urn != null)
            out.println(indent + "\t<uri>"
                    + XMLUtils._fz(urn) + "</uri>");

        if (_bu() != null)
            out.println(indent + "\t<info>"
                    + XMLUtils._fz(_bu())
                    + "</info>");

        // Tags are read through _ik, so a null list is handed on as an empty list rather than
        // null.
        XMLUtils._lo(_ik(), out, indent + "\t");

        out.println(indent + "</taglib>");
    }

    public String _awb() {
        return "META-INF/taglib.tld";
    }

    public String _axb() {
        return "orion-taglib.tld";
    }

    public String _ayb() {
        return "META-INF";
    }

    protected String _sz() {
        return "META-INF/web-jsptaglibrary_1_1.dtd";
    }

    public String _iq() {
        return libraryVersion;
    }

    public void _ir(String libraryVersion) {
    }

    /**
     * Passing null makes _io fall back to _av() again.
     */
    public void _is(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Creates the list on first use; duplicate names are kept.
     */
    public void _nn(String listener) {
        if (listeners == null)
            listeners = new ArrayList();

        listeners.add(listener);
    }
}
