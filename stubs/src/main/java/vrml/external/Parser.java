package vrml.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (see Browser): reads the VRML text the project writes, that is nodes with DEF and USE,
 * their field values, the fields a Script declares, and ROUTEs.
 */
class Parser {

    private static final Pattern TOKEN =
        Pattern.compile("#[^\n]*|\"((?:\\\\.|[^\"\\\\])*)\"|[\\[\\]{}]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?|[^\\s,\\[\\]{}\"#]+");

    private Browser browser;
    private List tokens = new ArrayList();
    private int pos;
    private Map names = new HashMap();

    Parser(Browser browser, String text) {
        this.browser = browser;
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            if (m.group(1) != null) {
                tokens.add("\"" + m.group(1).replaceAll("\\\\(.)", "$1")); // a string keeps its quote
            } else if (!m.group().startsWith("#")) {
                tokens.add(m.group());
            }
        }
    }

    Node[] parseScene() {
        List nodes = new ArrayList();
        while (pos < tokens.size()) {
            if (peek().equals("ROUTE")) {
                route();
            } else {
                nodes.add(node());
            }
        }
        return (Node[]) nodes.toArray(new Node[0]);
    }

    private String peek() {
        return (String) tokens.get(pos);
    }

    private String next() {
        return (String) tokens.get(pos++);
    }

    private boolean nodeNext() {
        String t = peek();
        return t.equals("DEF") || t.equals("USE") || t.equals("NULL")
            || (Character.isLetter(t.charAt(0)) && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("{"));
    }

    /**
     * Only nodes, DEF, USE, NULL and ROUTE are read here; PROTO and EXTERNPROTO, which VRML97
     * allows, are not.
     */
    private Node node() {
        String t = next();
        if (t.equals("USE")) {
            return find(next());
        }
        if (t.equals("NULL")) {
            return null;
        }
        String name = null;
        if (t.equals("DEF")) {
            name = next();
            t = next();
        }
        Node node = new Node(t);
        if (name != null) {
            names.put(name, node);
            browser.define(name, node);
        }
        next(); // {
        while (!peek().equals("}")) {
            String field = next();
            if (field.equals("ROUTE")) {
                pos--;
                route();
            } else if (field.matches("eventIn|eventOut|field|exposedField")) {
                node.declare(tokens.get(pos + 1).toString(), next());
                if (field.endsWith("ield")) {
                    field = next();
                    node.set(field, value(node.typeOf(field)));
                } else {
                    next();
                }
            } else {
                node.set(field, value(node.typeOf(field)));
            }
        }
        next(); // }
        return node;
    }

    private Object value(String type) {
        List items = new ArrayList();
        if (peek().equals("[")) {
            next();
            while (!peek().equals("]")) {
                if (peek().equals("ROUTE")) {
                    route();
                } else {
                    items.add(nodeNext() ? node() : (Object) next());
                }
            }
            next();
        } else if (nodeNext()) {
            items.add(node());
        } else {
            while (pos < tokens.size() && peek().matches("\".*|[-+.0-9].*|TRUE|FALSE")) {
                items.add(next());
            }
        }
        String t = String.valueOf(type);
        if (t.endsWith("Node")) {
            return t.startsWith("MF") ? items.toArray(new Node[0]) : items.get(0);
        }
        String[] s = new String[items.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = ((String) items.get(i)).replaceFirst("^\"", "");
        }
        if (t.equals("SFBool")) {
            return Boolean.valueOf(s[0].equals("TRUE"));
        } else if (t.equals("SFFloat")) {
            return Float.valueOf(s[0]);
        } else if (t.equals("SFTime")) {
            return Double.valueOf(s[0]);
        } else if (t.matches("SF(Vec3f|Rotation|Color)")) {
            float[] f = new float[s.length];
            for (int i = 0; i < f.length; i++) {
                f[i] = Float.parseFloat(s[i]);
            }
            return f;
        }
        return t.startsWith("MF") || s.length != 1 ? (Object) s : s[0];
    }

    private void route() {
        next(); // ROUTE
        String from = next();
        next(); // TO
        String to = next();
        int f = from.lastIndexOf('.');
        int t = to.lastIndexOf('.');
        find(from.substring(0, f)).addRoute(Node.fieldOf(from.substring(f + 1)), find(to.substring(0, t)),
            Node.fieldOf(to.substring(t + 1)));
    }

    /**
     * A USE or ROUTE may also name a node given a DEF name earlier in the browser, not only in
     * this text, whereas in VRML a string given to createVrmlFromString has names of its own.
     */
    private Node find(String name) {
        Node node = (Node) names.get(name);
        return node != null ? node : browser.getNode(name);
    }
}
