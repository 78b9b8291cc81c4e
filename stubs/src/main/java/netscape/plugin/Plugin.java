package netscape.plugin;

/**
 * Stand-in for the browser plug-in base class, which cannot be had: the VRML browser stand-in
 * extends it, and the builder applet destroys its browser through it.
 */
public class Plugin {

    public void destroy() {
    }
}
