/*
 * Holds one web application's descriptor in an assembler document window and shows it through a
 * WebAppAssemblerPanel set as the content pane. _gd creates that panel, using a placeholder
 * descriptor if none is loaded. _gh later loads a descriptor and passes it to _js, which pushes it
 * into the same panel. Most other methods read the archive field or the panel set up this way.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel._lu;
import com.dorbevel._lv;
import com.dorbevel._mp;
import com.dorbevel._pm;
import com.dorbevel._pn;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.server.ConfigFileNotFoundException;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class WebAppAssemblerDocumentFrame extends AssemblerDocumentFrame {
    protected WebAppAssemblerPanel webAppPanel;
    protected HttpApplicationDescriptor archive;
    protected EnterpriseArchive enterpriseArchive;

    public WebAppAssemblerDocumentFrame(Assembler assembler, String fileName) {
        super(assembler, fileName);
    }

    /**
     * Keeps a descriptor that is already loaded and makes a placeholder only when archive is null;
     * the panel is rebuilt on every call.
     */
    public void _gd() {
        if (archive == null) {
            this.archive = new HttpApplicationDescriptor(enterpriseArchive, "webApp", null, null, true);
            this.archive._ba("Unnamed Web-Application");
            this.archive._et(new _lu("Archive", null, false));
        }
        try {
            webAppPanel = new WebAppAssemblerPanel(this.archive, false);
            setContentPane(webAppPanel);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a fresh panel over the current archive without storing it, so it is separate from
     * webAppPanel.
     */
    public JComponent _ge() {
        try {
            return new WebAppAssemblerPanel(this.archive, false);
        } catch (InstantiationException e) {
            throw new RuntimeException(e.toString());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * webAppPanel must already exist, as _gd sets it, because the descriptor is pushed into that
     * panel rather than into a new one.
     */
    public void _js(HttpApplicationDescriptor archive) throws InstantiationException, IOException {
        this.archive = archive;
        webAppPanel._js(archive);
    }

    public void _gg() throws IOException {
        _gg(archive);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void _gh(String fileName) throws IOException {
        // When assembler._bzb() gives a value, fileName is ignored, and the window is neither
        // registered with the assembler nor retitled.
        if (assembler._bzb() != null) {
            try {
                HttpApplicationDescriptor descriptor = new HttpApplicationDescriptor(null, "webApp", null, null, true);
                descriptor._ba("Unnamed Web-Application");
                descriptor._et(assembler._bzb());
                try {
                    // A ConfigFileNotFoundException from _aa is ignored, so the web app still
                    // opens.
                    descriptor._aa();
                } catch (ConfigFileNotFoundException ex) {
                }

                _js(descriptor);
            } catch (InstantiationException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Error loading web-app", 0);
            }
        } else {
            String warFile = fileName;
            // A web.xml path opens the web application it belongs to
            if (warFile.endsWith("WEB-INF/web.xml")) {
                // For "apps/shop/WEB-INF/web.xml" the 15-character suffix is cut, leaving
                // "apps/shop/".
                warFile = warFile.substring(0, warFile.length() - "WEB-INF/web.xml".length());
            }

            try {
                HttpApplicationDescriptor descriptor = new HttpApplicationDescriptor(null, "webApp", null, null, true);

                descriptor._et(_lv._gm(_mp._kq(new File(".").toURL(), warFile), false));

                try {
                    descriptor._aa();
                } catch (ConfigFileNotFoundException ex) {
                }

                _js(descriptor);
                // Registration and the title change happen only after _js succeeds; an
                // InstantiationException skips both and shows a dialog instead.
                assembler._px(this, warFile);
                setTitle(warFile);
            } catch (InstantiationException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Error loading web-app", 0);
            }
        }
    }

    protected void _gi() {
        try {
            this.archive = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void _gj(File f) throws IOException {
        Set excludes = new HashSet();
        excludes.add("dat");
        excludes.add("codebase");
        excludes.add("sln");
        excludes.add("vjp");
        excludes.add("java");

        // archive must be set before this call, because its _gm() result is what _po receives
        // along with the target file.
        _po(f, this.archive._gm(), new _pm(new _pn(excludes)));
    }

    public void _gk(Context ctx) {
        webAppPanel._gk(ctx);
    }

    public String _gl(String fileName, boolean isDir) {
        // Adds ".war" only to a non-directory name that lacks it: "shop" becomes "shop.war", while
        // "shop.war" or a directory name stays as given.
        if (((!isDir ? 1 : 0) & (!fileName.endsWith(".war") ? 1 : 0)) != 0) {
            fileName = new StringBuffer().append(fileName).append(".war").toString();
        }
        return fileName;
    }
}
