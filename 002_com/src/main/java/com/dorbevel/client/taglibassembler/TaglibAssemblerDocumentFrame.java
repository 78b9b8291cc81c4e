/*
 * Holds one tag library archive in an assembler document window and shows it through a
 * TaglibAssemblerPanel. _gd sets up a default archive and panel, _gh reads an archive from a path
 * and loads it into that panel, and _gf swaps an archive into the existing panel. For that reason
 * _gd must have run before _gf or _gh. An InstantiationException from loading is shown in an error
 * dialog, or rethrown unchecked in _ge.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel._lu;
import com.dorbevel._lv;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;
import com.dorbevel.server.ConfigFileNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class TaglibAssemblerDocumentFrame extends AssemblerDocumentFrame {

    protected TaglibAssemblerPanel taglibPanel;
    protected TagLibraryArchive archive;

    public TaglibAssemblerDocumentFrame(Assembler factory,String fileToAdd)
    {
        super(factory,fileToAdd);
    }

    public void _gd() {
        // An empty archive is created only when none was loaded yet, so an archive set earlier is
        // kept.
        if ( archive == null ) {
            archive = new TagLibraryArchive();
            archive._et( new _lu( "Archive", null, false ) );
        }
        taglibPanel = new TaglibAssemblerPanel( archive, false );
        try {
            taglibPanel._gf( archive );
        } catch ( InstantiationException ie ) {
            JOptionPane.showMessageDialog( this, ie.getMessage(), "Error loading taglib", JOptionPane.ERROR_MESSAGE );
        }
        setContentPane( taglibPanel );
    }

    public JComponent _ge()
    {
        try
        {
            // A new panel is built on each call rather than reusing taglibPanel.
            TaglibAssemblerPanel panel = new TaglibAssemblerPanel( archive, false );
            panel._gf( archive );
            return panel;
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    public void _gf(TagLibraryArchive archive)
        throws InstantiationException
    {
        this.archive = archive;
        // Uses the panel made in _gd, so taglibPanel must already exist.
        taglibPanel._gf(archive);
    }
    
    
    public void _gg() throws IOException {
        if ( archive == null ) return;
        _gg( archive );
    }

    public void _gh(String cap)
        throws IOException
    {
        // a path to the descriptor itself is reduced to the archive root
        if (cap.endsWith( "META-INF/taglib.tld" ))
            cap = cap.substring(0,
                                cap.length() -
                                "META-INF/taglib.tld".length());
        
        // Example: "/libs/mytags/META-INF/taglib.tld" has become "/libs/mytags/" by this point.
        try {
            // The field is replaced before reading, so an IOException that propagates leaves the
            // frame holding this new archive.
            archive = new TagLibraryArchive();
            try {
                archive._et(_lv._gm(new File(cap).toURL(), false));
                archive._aa();
            } catch (ConfigFileNotFoundException e) {
                // can be ignored here
            } catch (IOException ioe) {
                // Only an IOException with exactly this message, ignoring case, is swallowed, as
                // is a ConfigFileNotFoundException; the archive then stays as far as it was filled
                // and is still shown.
                if (!"Could not load from that location".
                    equalsIgnoreCase(ioe.getMessage()))
                    throw ioe;
            }
            _gf( archive );
            setTitle(cap);
        } catch ( InstantiationException ie ) {
            JOptionPane.showMessageDialog( this, ie.getMessage(), "Error loading taglib", JOptionPane.ERROR_MESSAGE );
            // After a failed load the frame keeps an empty archive, and its title is not changed.
            archive = new TagLibraryArchive();
        }
    }

    protected void _gi() {
    }

    public void _gj(File f)
        throws IOException
    {
        Set s=new HashSet();
        s.add("dat");
        s.add("codebase");
        s.add("sln");
        s.add("vjp");
        s.add("java");
    }
    

    public void _gk(Context ctx) {
        taglibPanel._gk(ctx);
    }

    
    public String _gl( String f, boolean suppress ) {
        // Example: "mytags" becomes "mytags.jar", while "mytags.jar", or any name passed with
        // suppress set, is returned as is.
        if ( suppress || f.endsWith( ".jar" ) ) return f;
        return f + ".jar";
    }
    
}
