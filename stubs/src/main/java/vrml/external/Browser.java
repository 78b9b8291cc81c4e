package vrml.external;

import java.applet.Applet;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for a VRML browser's external interface (EAI), which cannot be had here. It draws
 * nothing: it holds a scene of named nodes, records the fields set on them and routes events
 * between them. The world the page embeds is named by the applet parameter "vrml" (relative to the
 * document base); its DEF names, and those of the nodes created later, are found by getNode.
 */
public class Browser extends netscape.plugin.Plugin {

    /** Nodes by DEF name. */
    private Map names = new HashMap();

    /** The URLs that loadURL was asked to open, in order. */
    public List loadedURLs = new ArrayList();

    public static Browser getBrowser(Applet applet) {
        Browser browser = new Browser();
        String world = applet.getParameter("vrml");
        if (world != null) {
            try {
                InputStream in = new URL(applet.getDocumentBase(), world).openStream();
                browser.createVrmlFromString(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                in.close();
            } catch (Exception e) {
                throw new IllegalArgumentException("Unable to load the world " + world + ": " + e);
            }
        }
        return browser;
    }

    public Node getNode(String name) {
        Node node = (Node) names.get(name);
        if (node == null) {
            throw new IllegalArgumentException("No node named " + name);
        }
        return node;
    }

    public Node[] createVrmlFromString(String vrml) {
        return new Parser(this, vrml).parseScene();
    }

    void define(String name, Node node) {
        names.put(name, node);
    }

    public void addRoute(Node fromNode, String eventOut, Node toNode, String eventIn) {
        fromNode.addRoute(Node.fieldOf(eventOut), toNode, Node.fieldOf(eventIn));
    }

    public void deleteRoute(Node fromNode, String eventOut, Node toNode, String eventIn) {
        fromNode.deleteRoute(Node.fieldOf(eventOut), toNode, Node.fieldOf(eventIn));
    }

    public void loadURL(String[] url, String[] parameter) {
        loadedURLs.add(url[0]);
    }
}
