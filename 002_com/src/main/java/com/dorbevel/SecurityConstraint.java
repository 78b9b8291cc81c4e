/*
 * Models one security-constraint element of a web application descriptor: its web resource
 * collections, an optional auth constraint listing role names, and a user-data constraint holding
 * a description and a transport guarantee. The parsing constructor walks the element's children
 * and dispatches to the parse methods, and writeXml writes the same element back. The transport
 * guarantee is kept as an int code (0 NONE, 1 CONFIDENTIAL, 2 INTEGRAL) shared by
 * setTransportGuarantee, transportGuaranteeName and writeXml. A null roleNames list means no auth
 * constraint, while an empty list still writes an empty auth-constraint element.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityConstraint extends AbstractDescribable implements XmlWritable, RoleHolder {

    public void setAuthDescription(String value) {
        this.authDescription = value;
    }

    public String getAuthDescription() {
        return authDescription;
    }

    /**
     * Listeners receive the removed collection as the old value and null as the new one.
     */
    public void removeResourceCollection(int index) {
        WebResourceCollection old = (WebResourceCollection) resourceCollections.remove(index);
        firePropertyChanged("resourceCollections", old, null);
    }

    /**
     * Sets the constraint-level description, not authDescription. A user-data-constraint without a
     * transport-guarantee child aborts the whole parse.
     */
    public void parseUserDataConstraint(Node node) throws InstantiationException {
        description = XMLUtils.getSubnodeValue(node, "description");
        String trGuarantee = XMLUtils.getSubnodeValue(node, "transport-guarantee");
        if (trGuarantee != null)
            setTransportGuarantee(trGuarantee);
        else
            throw new InstantiationException("user-data-constraint tag with missing transport-guarantee subtag");
    }

    public int getTransportGuarantee() {
        return transportGuarantee;
    }

    public boolean hasAuthConstraint() {
        if (this.roleNames == null)
            return false;
        return true;
    }

    /**
     * The codes are not alphabetical: CONFIDENTIAL is 1 and INTEGRAL is 2. Matching is
     * case-sensitive, and a null value throws NullPointerException.
     */
    public void setTransportGuarantee(String value) throws InstantiationException {
        if (value.equals("NONE")) {
            this.transportGuarantee = 0;
        } else if (value.equals("INTEGRAL")) {
            this.transportGuarantee = 2;
        } else if (value.equals("CONFIDENTIAL")) {
            this.transportGuarantee = 1;
        } else
            throw new InstantiationException("Unknown transport-guarantee value: " + value);
    }

    public SecurityConstraint(WebAppConfig2 app) {
        this.application = app;
    }

    public SecurityConstraint(WebAppConfig2 app, Node n) throws InstantiationException {
        // A null application is reported as an InternalError rather than an
        // InstantiationException.
        if (app == null)
            throw new InternalError("application was null");

        this.application = app;

        NodeList list = n.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            String nodeName = node.getNodeName();

            // Skips whitespace text nodes between elements. Other unexpected children, such as
            // comments, fall through to the final else and are ignored.
            if (nodeName.equals("#text"))
                continue;

            if (nodeName.equals("web-resource-collection"))
                addResourceCollection(new WebResourceCollection(node));
            else if (nodeName.equals("auth-constraint"))
                parseAuthConstraint(node);
            else if (nodeName.equals("user-data-constraint"))
                parseUserDataConstraint(node);
            else
                continue;
        }
    }

    /**
     * Returns an immutable empty list when there is no auth constraint, so callers cannot tell
     * "none" from "empty" here. Use hasAuthConstraint for that.
     */
    public List getRoleNames() {
        if (this.roleNames == null)
            return Collections.EMPTY_LIST;
        else
            return this.roleNames;
    }

    public String getDescription2() {
        return description;
    }

    public void setDescription2(String value) {
        this.description = value;
    }

    public void addResourceCollection(WebResourceCollection coll) {
        this.resourceCollections.add(coll);
        firePropertyChanged("resourceCollections", null, coll);
    }

    public WebAppConfig2 getApplication() {
        return application;
    }

    /**
     * Creates a fresh role list before reading the children, so this turns the auth constraint on
     * even when there are no role-name children.
     */
    public void parseAuthConstraint(Node n) {
        this.roleNames = new ArrayList();

        NodeList list = n.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            String nodeName = node.getNodeName();

            if (nodeName.equals("#text"))
                continue;

            if (nodeName.equals("description"))
                setAuthDescription(XMLUtils.getStringValue(list.item(i)));
            else if (nodeName.equals("role-name"))
                this.roleNames.add(XMLUtils.getStringValue(list.item(i)));
        }
    }

    /**
     * Requires a non-null roleNames, for example after setAuthConstraint(true); otherwise this
     * throws NullPointerException.
     */
    public void removeRoleName(String role) {
        this.roleNames.remove(role);
        firePropertyChanged("roleNames", role, null);
    }

    /**
     * Codes outside 0 to 2 fall back to NONE, matching the default branch in writeXml.
     */
    public static String transportGuaranteeName(int trg) {
        switch (trg) {
            case 0:
                return "NONE";
            case 1:
                return "CONFIDENTIAL";
            case 2:
                return "INTEGRAL";
        }
        return "NONE";
    }

    public List getResourceCollections() {
        return resourceCollections;
    }

    /**
     * Passing true keeps any existing roles and only creates an empty list when there is none.
     * Passing false drops every role.
     */
    public void setAuthConstraint(boolean auth) {
        if (auth) {
            if (this.roleNames == null)
                this.roleNames = new ArrayList();
        } else {
            this.roleNames = null;
        }
    }

    public void writeXml(PrintWriter pw, String sp) throws IOException {
        pw.println(sp + "<security-constraint>");

        XMLUtils.writeXmlList(resourceCollections, pw, sp + "\t");

        if (hasAuthConstraint()) {
            pw.println(sp + "\t<auth-constraint>");
            if (getAuthDescription() != null)
                pw.println(sp + "\t\t<description>" + XMLUtils.encode(getAuthDescription()) + "</description>");
            if (this.roleNames != null) {
                XMLUtils.writeTagList(this.roleNames, "role-name", pw, sp + "\t\t");
            }
            pw.println(sp + "\t</auth-constraint>");
        }
        // Writes the user-data-constraint only for a non-NONE guarantee or a non-empty
        // description. For example, guarantee 0 with a null description writes nothing, so a
        // parsed NONE constraint without a description is not written back.
        if ((transportGuarantee != 0) || ((description != null) && (!description.equals("")))) {
            pw.println(sp + "\t<user-data-constraint>");
            if ((description != null) && (!description.equals("")))
                pw.println(sp + "\t\t<description>" + XMLUtils.encode(description) + "</description>");
            pw.print(sp + "\t\t<transport-guarantee>");
            switch (transportGuarantee) {
                case 1:
                    pw.print("CONFIDENTIAL");
                    break;
                case 2:
                    pw.print("INTEGRAL");
                    break;
                default:
                    pw.print("NONE");
            }
            pw.println("</transport-guarantee>");
            pw.println(sp + "\t</user-data-constraint>");
        }
        pw.println(sp + "</security-constraint>");
    }

    /**
     * Like removeRoleName, this needs roleNames to exist first, or it throws NullPointerException.
     */
    public void addRoleName(String role) {
        this.roleNames.add(role);
        firePropertyChanged("roleNames", null, role);
    }

    protected WebAppConfig2 application;

    /**
     * Description of the user-data constraint, also exposed through getDescription2 and
     * setDescription2.
     */
    protected String description;

    /**
     * Defaults to 0, so a new constraint means NONE until it is set.
     */
    protected int transportGuarantee;

    protected List resourceCollections = new ArrayList();

    protected String authDescription;

    protected List roleNames;
}
