/*
 * Provides an abstract Swing main window that holds document frames as tabs, as internal frames on
 * a desktop pane, or as separate external windows, and keeps their layout between runs. The
 * constructor builds the menu bar and then calls initialize. initialize reads "<name>.config" from
 * the working directory, applies the look and feel and window bounds, and reopens the recorded
 * documents. Subclasses supply createFrame and getFileFilter. addFrame, externalize, internalize
 * and removeFrame move a frame between the desktop, the tabbedPane with tabbedPaneMappings, and
 * externalWindows. On exit, saveLayout records each document and closes it, and exitApplication
 * quits only if every close succeeded.
 */
package com.dorbevel.client.assembler;

import com.dorbevel._ac;
import com.dorbevel._bab;
import com.dorbevel._lb;
import com.dorbevel._lc;
import com.dorbevel._mq;
import com.dorbevel._mr;
import com.dorbevel.gui.LookAndFeelMenu;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.naming.Context;
import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeNode;

public abstract class Assembler extends JFrame  {
    /**
     * Loaded once in the static block below; createMenuItem falls back to it when the instance
     * resources lack a key.
     */
    public static _ac classResources;
    protected _ac resources;
    protected XMLAssemblerConfig config;
    private JDesktopPane desktop;
    private JInternalFrame toolPalette;
    private JCheckBoxMenuItem showToolPaletteMenuItem;
    /**
     * allocateDocumentID hands out values starting at 1: the first call returns 1, the second
     * returns 2.
     */
    private int nextDocumentID=1;
    private String name;
    private javax.swing.JTabbedPane tabbedPane=new javax.swing.JTabbedPane();
    /**
     * The tabbed pane holds only each frame's content pane, so this map from content pane to frame
     * is how getCurrentFrame, getAllDocumentFrames and saveLayout get from a tab back to its
     * frame.
     */
    private java.util.Map tabbedPaneMappings=new java.util.HashMap();
    /**
     * Set true only when the config supplied a positive width, and so saved bounds, in initialize.
     */
    public boolean locationSet;
    /**
     * Maps each externalized document frame to the AssemblerExternalFrame that shows it.
     */
    private Map externalWindows=new java.util.HashMap();
    private javax.naming.Context preContext;
    /**
     * Static, so only the first Assembler created in the JVM applies the configured look and feel.
     */
    protected static boolean lookAndFeelSet ;
    /**
     * While this is false, the constructor puts the tabbed pane in the content pane, and
     * getCurrentFrame and getFirstFrame read the tabs instead of the desktop.
     */
    private boolean useInternalFrames=false;
    /**
     * Becomes true only when saveLayout runs to its end, so exitApplication can tell that every
     * document agreed to close.
     */
    private boolean layoutSaved;

    static {
        classResources=_ac._xo("com/dorbevel/client/assembler/Assembler");
    }

    /**
     * preContext is set before createMenuBar runs because the menu leaves out the open, save-as
     * and export items whenever it is non-null.
     */
    public Assembler(String name,_ac resources, String initialFile, Context preContext) {
        this(name,resources);
        this.preContext=preContext;
        // The desktop is created even in tab mode, because getAllDocumentFrames, saveLayout,
        // setFramesVisible and externalize all call it unconditionally.
        this.desktop=new javax.swing.JDesktopPane();

        if(useInternalFrames)  {
            getContentPane().add(desktop);
        } else  {
            getContentPane().add(this.tabbedPane);
        }

        JPanel temp=new JPanel();
        temp.setBackground(java.awt.Color.orange);
        temp.setSize(1000,1000);
        desktop.setBackground(java.awt.Color.white);
        desktop.setLayer(temp,javax.swing.JLayeredPane.DRAG_LAYER.intValue());

        setJMenuBar(createMenuBar());

        // Runs after the tabbed pane is in place and the menu exists, because reopening documents
        // adds tabs and can show dialogs.
        this.initialize(initialFile);

        this.addWindowListener(new _bab(this));
    }

    /**
     * Creates the empty config that initialize later fills from file, and takes the window title
     * from the "title" key of the given resources.
     */
    private Assembler(String name, _ac resources) {
        this.config=new XMLAssemblerConfig();
        setTitle(resources._cy("title"));
        _lc._jrb();
        this.name=name;
        this.resources=resources;
    }

    public void initialize(String initialFile) {
        try {
            // The locale property is optional, and any failure while parsing or setting it is
            // swallowed so the default locale stays.
            String lc=System.getProperty("com.dorbevel.locale");
            if(lc!=null) Locale.setDefault(_lb._vkc(lc));
        } catch( Throwable t) {}

        try {
            // The path is user.dir plus separator plus name plus ".config"; for example, name
            // "ejb" run in /work gives /work/ejb.config. A missing file leaves the defaults, and
            // read errors are ignored.
            File file=new File(System.getProperty("user.dir")+File.separatorChar+name+".config");
            if(file.exists()) config._aa(file.toURL());
        } catch( InstantiationException ie) {
        } catch( IOException ie ) {
        }

        // When the config holds a value here, it becomes _lc._cl, the starting point for the open
        // dialog, and saveLayout writes it back.
        if(config._kx()!=null) {
            _lc._cl=new File(config._kx());
        }

        // A null configured value selects the platform's system look and feel. Any failure keeps
        // the current look, yet the flag is still set, so it is not retried.
        if(!lookAndFeelSet) {
            try {
                String lnf=config._lg();
                if(lnf==null) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } else {
                    UIManager.setLookAndFeel(lnf);
                }
                SwingUtilities.updateComponentTreeUI(this);
            } catch(ClassNotFoundException ce) {
            } catch(InstantiationException ce2) {
            } catch( IllegalAccessException ce3) {
            } catch( UnsupportedLookAndFeelException ce4) {
            }
            lookAndFeelSet=true;
        }

        // A width of 0 or less means no saved bounds, so the default size stays and locationSet
        // remains false.
        if(config._lh()>0) {
            setSize(config._lh(), config._li());
            setLocation(config._lj(), config._lk());
            locationSet=true;
        }



        // Every recorded document is reopened in order; an IOException skips that entry and the
        // loop continues.
        Iterator it=config._le().iterator();

        while(it.hasNext())
            try {
                openDocument((_mq)it.next());
            } catch (IOException e) {}

        // Opened after the recorded documents, so if it names one of them, openDocument activates
        // the existing frame instead of making a copy.
        if(initialFile!=null) {
            try {
                openDocument(initialFile);
            } catch (IOException e) {}
        }

        // A blank document appears only when nothing was recorded and no file was given; recorded
        // entries that all failed to load leave the window empty.
        if(config._le().isEmpty()&&initialFile==null) openDefaultDocument();
    }

    public void openDefaultDocument() {
        try {
            AssemblerDocumentFrame aad=createFrame();
            addFrame(aad,null);
        } catch(InstantiationException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Collects desktop frames first, but only those with a packageFile, then every tabbed frame
     * and every external frame whether saved or not.
     */
    public java.util.List getAllDocumentFrames() {
        java.util.List res=new ArrayList();
        JInternalFrame[] temp=desktop.getAllFrames();

        AssemblerDocumentFrame thisFrame=null;

        for(int i=0;i<temp.length;i++) {
            thisFrame=(AssemblerDocumentFrame)temp[i];
            if(thisFrame.packageFile!=null) res.add(thisFrame);
        }

        // Iterates over a copy of the map values, so changes to the tab map while the list is
        // built cannot disturb the loop.
        Iterator tabbed=new ArrayList(this.tabbedPaneMappings.values()).iterator();
        while(tabbed.hasNext()) {
            res.add((AssemblerDocumentFrame)tabbed.next());
        }

        if(this.externalWindows==null) return res;

        Collection coll=externalWindows.values();
        Iterator it=coll.iterator();
        while(it.hasNext()) {
            AssemblerExternalFrame aef=(AssemblerExternalFrame)it.next();
            res.add(aef._lp());
        }
        return res;
    }


    /**
     * layoutSaved is cleared first, so any early return below leaves exitApplication unable to
     * quit.
     */
    public void saveLayout() {
        layoutSaved=false;
        // Stores the current look-and-feel class name so the next initialize reapplies it.
        config._ll(UIManager.getLookAndFeel().getClass().getName());

        java.util.List res=new ArrayList();
        JInternalFrame[] temp=desktop.getAllFrames();

        // Each document is closed after its layout is recorded; a refused close aborts saving.
        AssemblerDocumentFrame thisFrame=null;
        for(int i=0;i<temp.length; i++) {
            thisFrame=(AssemblerDocumentFrame)temp[i];
            if(thisFrame.packageFile!=null)
                res.add(thisFrame._pu("internal", thisFrame.getX(), thisFrame.getY(), thisFrame.getWidth(), thisFrame.getHeight()));

            if(!thisFrame._ai()) return;
        }


        // Tabbed documents are stored with type "tabbed" and zero bounds, so on reload addFrame
        // puts them back into tabs.
        Iterator tabbed=new ArrayList(this.tabbedPaneMappings.values()).iterator();
        while(tabbed.hasNext()) {
            thisFrame=(AssemblerDocumentFrame)tabbed.next();
            if(thisFrame.packageFile!=null)
                res.add(thisFrame._pu("tabbed", 0, 0, 0, 0));

            if(!thisFrame._ai()) return;
        }

        // External windows are recorded only while showing, with their screen position and size,
        // and are not closed here.
        if(this.externalWindows!=null) {
            Collection coll=externalWindows.values();
            Iterator it=coll.iterator();
            while(it.hasNext()) {
                AssemblerExternalFrame aef=(AssemblerExternalFrame)it.next();
                thisFrame=(AssemblerDocumentFrame)aef._lp();
                if(thisFrame.packageFile!=null&&aef.isShowing())
                    res.add(aef._lp()._pu("external",
                        (int)aef.getLocation().getX(),
                        (int)aef.getLocation().getY(),
                        (int)aef.getWidth(),
                        (int)aef.getHeight()));
            }
        }

        layoutSaved=true;
        config._lf(res);
        // getLocationOnScreen requires the main window to be showing, otherwise Swing throws
        // IllegalComponentStateException.
        config._lm((int)getLocationOnScreen().getX(),(int)getLocationOnScreen().getY());
        config._ln((int)getSize().getWidth(),(int)getSize().getHeight());
        if(_lc._cl!=null) config._ky(_lc._cl.getPath());

        try {
            // Writes to the same path initialize reads from; storage errors are ignored.
            File file=new File(System.getProperty("user.dir")+File.separatorChar+this.name+".config");
            config._hvb(file.toURL());
            config.store();
        }catch(IOException e) {
        }catch(InstantiationException e1) {
        }
    }

    /**
     * Hook called after the File menu is added and before the look-and-feel and Help menus, so
     * menus added here appear between them.
     */
    protected void customizeMenuBar(JMenuBar menuBar) {
    }

    public JMenuBar createMenuBar() {
        JMenu temp=new JMenu(classResources._cy("fileMenu"));
        JMenuItem nm=createMenuItem("new","new",new AbstractAction("new") {
                public void actionPerformed(ActionEvent evt) {
                    newDocument();
                }
            });

        temp.add(nm);

        // Open, save-as, export and export-to are offered only when no preContext was given.
        if(getPreContext()==null)  {
            temp.add(_lc._dx(resources._cy("open"), AssemblerPanel._au._ce("open"), new AbstractAction(resources._cy("open")) {
                    public void actionPerformed(ActionEvent evt) {
                        openDocument();
                    }
                }));
        }

        nm=createMenuItem("save","save",new SaveAction(this, false));
        temp.add(nm);
        if(getPreContext()==null) {
            temp.add(createMenuItem("saveAs","saveAs",new SaveAction(this, true)));
            // Export calls save(false) and export-to calls save(true); save passes that flag to
            // the current frame.
            temp.add(_lc._dx(resources._cy("export"), AssemblerPanel._au._ce("export"), new AbstractAction(resources._cy("export")) {
                    public void actionPerformed(ActionEvent evt) {
                        save(false);
                    }
                }));
            temp.add(_lc._dx(resources._cy("exportTo"), AssemblerPanel._au._ce("exportTo"), new AbstractAction(resources._cy("exportTo")) {
                    public void actionPerformed(ActionEvent evt) {
                        save(true);
                    }
                }));
        }

        temp.add(createMenuItem("undockDocument",null, new ExternalizeFrameAction(this)));
        temp.add(createMenuItem("closeDocument","close", new CloseDocumentAction(this)));
        temp.add(createMenuItem("closeAll","close", new AbstractAction("Close All") {
                public void actionPerformed(ActionEvent evt) {
                    closeAll();
                }
        }));
        temp.add(createMenuItem("exit","close", new AbstractAction("Exit") {
		        public void actionPerformed(ActionEvent evt) {
		            exitApplication();
		        }
		    }));

        JMenuBar mb=new JMenuBar();
        mb.add(temp);

        customizeMenuBar(mb);

        // Read relative to the working directory. If reading fails, p stays a possibly partly
        // filled Properties object rather than null.
        File lnfConfig=new File("lnf.properties");
        Properties p=null;
        if(lnfConfig.exists()) {
            try {
                p=new Properties();
                java.io.FileInputStream fis=new java.io.FileInputStream(lnfConfig);
                p.load(fis);
                fis.close();
            } catch(java.io.IOException ioe2) {
                System.err.println("Warning, error reading lnf.properties: "+ioe2.getMessage());
            }
        }




        mb.add(new LookAndFeelMenu(classResources._cy("lookAndFeel"), this, p));

        temp=new JMenu("Help");
        temp.add(createMenuItem("about","info", new AbstractAction(null) {
                public void actionPerformed(ActionEvent evt) {
                    showAbout();
                }
            }));
        mb.add(temp);

        return mb;
    }

    /**
     * The label is looked up in the instance resources, then in classResources, and failing both
     * the key is capitalized, so "closeAll" becomes "CloseAll". That last step needs a non-empty
     * action, since charAt(0) throws on "".
     */
    public JMenuItem createMenuItem(String action, String iconName, AbstractAction aa) {
    	String itemName=action;
    	try {
    	    itemName=resources._cy(action);
    	} catch (MissingResourceException mre) {
    		try {
    		    itemName=classResources._cy(action);
    		} catch(MissingResourceException mre2) {
    		    itemName=""+Character.toUpperCase(itemName.charAt(0)) + itemName.substring(1);
    		}
    	}
    	
        // A null iconName gives an item with no icon, as the undock item uses.
        return _lc._dx(itemName, iconName==null?null:AssemblerPanel._au._ce(iconName), aa);
    }

    public void newDocument() {
        try {
            AssemblerDocumentFrame xadf=createFrame();
            addFrame(xadf,null);
        } catch(InstantiationException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Config type "internal" or "external" places the frame on the desktop; a null config or any
     * other type, such as "tabbed", places it in a tab.
     */
    public void addFrame(AssemblerDocumentFrame adf, _mq frameConfig) {
        if(frameConfig!=null&&
            (frameConfig._fde().equals("internal")||frameConfig._fde().equals("external")  )) {
            desktop.add(adf);
            // Without a positive saved width the frame gets default bounds at (10,20) sized 400 by
            // 500.
            if(frameConfig!=null&&frameConfig._lh()>0) {
                adf.setBounds(frameConfig._lj(), frameConfig._lk(), frameConfig._lh(), frameConfig._li());
            } else
                adf.setBounds(10,20,400,500);
            // Shown only if the main window is already showing; otherwise the setVisible override
            // shows desktop frames later.
            if(this.isShowing()) adf.setVisible(true);
            try {
                adf.setSelected(true);
            } catch(java.beans.PropertyVetoException pe) {
            }

        } else {
            // The mapping is stored before the tab is selected, so getCurrentFrame can resolve the
            // selected tab at once.
            this.tabbedPaneMappings.put(adf.getContentPane(),adf);
            this.tabbedPane.add(adf.getTitle(), adf.getContentPane());
            this.tabbedPane.setSelectedComponent(adf.getContentPane());
        }

        // External frames pass through the desktop first; externalize then removes them and moves
        // them into their own window with the saved bounds.
        if(frameConfig!=null&&frameConfig._fde().equals("external"))
            externalize(adf,frameConfig);

    }

    /**
     * Removes the frame from its tab and from externalWindows, disposing any external window, and
     * then disposes the frame itself.
     */
    void removeFrame(AssemblerDocumentFrame adf) {
        int index=this.tabbedPane.indexOfComponent(adf.getContentPane());
        if(index>=0) {
            this.tabbedPane.remove(index);
            tabbedPaneMappings.remove(adf.getContentPane());
        }

        AssemblerExternalFrame aef=(AssemblerExternalFrame)externalWindows.remove(adf);
        if(aef!=null) aef.dispose();

        adf.dispose();
    }

    public void exitApplication() {
        saveLayout();
        // The layout is saved first. If a document refuses to close, saveLayout returns early and
        // the application stays open.
        if(!layoutSaved) return;
        dispose();
        _lc._kv(0);
    }


    /**
     * In tab mode this returns the frame mapped to the selected tab, or null when there are no
     * tabs; external windows are never returned.
     */
    public AssemblerDocumentFrame getCurrentFrame() {
        if(useInternalFrames) {

            JInternalFrame temp[]=desktop.getAllFrames();

            for(int i=0;i<temp.length; i++) {
                AssemblerDocumentFrame frame = (AssemblerDocumentFrame)temp[i];
                if(frame.isSelected()) return frame;
            }

            return null;
        } else {
            Component com=this.tabbedPane.getSelectedComponent();
            if(com!=null) {
                return (AssemblerDocumentFrame)tabbedPaneMappings.get(com);
            } else
                return null;
        }
    }


    /**
     * Does nothing when no document is current.
     */
    public void save(boolean forceNewFileChooser) {
        AssemblerDocumentFrame focusedFrame=getCurrentFrame();
        if(focusedFrame!=null) focusedFrame._pn(forceNewFileChooser);
    }


    /**
     * Callers report an InstantiationException from here as a "Configuration error" dialog.
     */
    public abstract AssemblerDocumentFrame createFrame()
        throws InstantiationException;




    public void openDocument() {
        try {

            JFileChooser fileChooser=new JFileChooser();
            fileChooser.setFileFilter(this.getFileFilter());
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

	        // The chooser starts in the parent folder of _lc._cl when one is known.
	        if(_lc._cl!=null) fileChooser.setCurrentDirectory(_lc._cl.getParentFile());

	        int rc=fileChooser.showOpenDialog(this);
	        if(rc!=JFileChooser.APPROVE_OPTION) return;

	        File file=fileChooser.getSelectedFile();
	        // The choice is stored before opening, so the next dialog starts in the same place
	        // even if this open fails.
	        _lc._cl=file;
	        openDocument(file.getPath());
	    } catch (IOException ioe) {
	        // A null exception message is replaced by an empty string for the dialog.
	        JOptionPane.showMessageDialog(this, ioe.getMessage()==null?"":ioe.getMessage(), classResources._cy("loadError"), JOptionPane.ERROR_MESSAGE, null);
	    }
    }

    /**
     * Wraps the path in a fresh _mq so a user-chosen file goes through the same duplicate check
     * and placement as restored entries.
     */
    public void openDocument(String fileName) throws IOException {
        _mq frameConfig=new _mq();
        frameConfig._qb(fileName);
        openDocument(frameConfig);
    }
    
    /**
     * An external document gets focus on its own window; a tabbed one has its tab selected and the
     * main window focused only when forceFocus is set; anything else asks for focus directly.
     */
    public void activate(AssemblerDocumentFrame adf, boolean forceFocus) {
        if(adf.externalFrame!=null)  {
            adf.externalFrame.requestFocus();
            return;
        }
        
        int index=this.tabbedPane.indexOfComponent(adf.getContentPane());
        if(index>=0&&index<this.tabbedPane.getComponentCount()) {
            this.tabbedPane.setSelectedIndex(index);
            if(forceFocus) this.requestFocus();
        } else adf.requestFocus();

    }

    /**
     * Duplicates are found by exact path string equality, so "a/b.ear" and "./a/b.ear" count as
     * different documents.
     */
    public void openDocument(_mq frameConfig) throws IOException {
        if(frameConfig._nb()!=null) {
        	String path=frameConfig._nb();
        	
        	java.util.List frames=getAllDocumentFrames();
        	for(int i=0;i<frames.size(); i++) {
        	    AssemblerDocumentFrame aad=(AssemblerDocumentFrame)frames.get(i);
        	    if(aad.packageFile!=null&&aad.packageFile.getPath().equals(path))
        	    {
        	        this.activate(aad,false);
        	        return;
        	    }
        	}

        }
        
        try {
            AssemblerDocumentFrame adf=createFrame();
            if(frameConfig._nb()!=null) {
                adf._gh(frameConfig._nb());
                // packageFile is set so that later duplicate checks and saveLayout recognise this
                // document.
                adf.packageFile=new File(frameConfig._nb());
            }
            if(frameConfig._fee()!=null) {
                adf.exportFile=new File(frameConfig._fee());
            }
            // Size applies only for a positive width and location only for a positive x, so an x
            // of 0 keeps the default location even when y is set.
            if(frameConfig._lh()>0) adf.setSize(frameConfig._lh(),frameConfig._li());
            if(frameConfig._lj()>0) adf.setLocation(frameConfig._lj(),frameConfig._lk());

            this.addFrame(adf,frameConfig);
            
        } catch(InstantiationException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Each call builds a new combo box with these type names in fixed order; the first entry
     * starts out selected.
     */
    public static JComboBox createDataSourceTypeBox() {
	    JComboBox res=new JComboBox();
	    res.addItem("javax.sql.DataSource");
	    res.addItem("javax.sql.XADataSource");
	    res.addItem("javax.sql.ConnectionPoolDataSource");
	    res.addItem("java.net.URL");
	    res.addItem("javax.mail.Session");
	    res.addItem("javax.jms.QueueConnectionFactory");
	    res.addItem("javax.jms.TopicConnectionFactory");
	    res.addItem("javax.jms.XAQueueConnectionFactory");
	    res.addItem("javax.jms.XATopicConnectionFactory");
	    res.addItem("javax.jms.Queue");
	    res.addItem("javax.jms.Topic");
  	
	    return res;
    }
    /**
     * Each editor wraps its own new combo box, so tables do not share one box.
     */
    public static TableCellEditor createDataSourceTypeEditor() {
	    return new DefaultCellEditor( createDataSourceTypeBox() );
    }

    public static JComboBox createValueTypeBox() {
	    JComboBox res=new JComboBox();
	    res.addItem("java.lang.String");
	    res.addItem("java.lang.Integer");
	    res.addItem("java.lang.Float");
	    res.addItem("java.lang.Double");
	    res.addItem("java.lang.Boolean");

	    return res;
    }
    
    public static TableCellEditor createValueTypeEditor() {
	    return new DefaultCellEditor( createValueTypeBox() );
    }

    public javax.naming.Context getPreContext() {
        return this.preContext;
    }


    /**
     * Touches only desktop frames; tabs and external windows are unaffected.
     */
    public void setFramesVisible(boolean visible) {
        for(int i=0;i<this.desktop.getAllFrames().length;i++) {
            this.desktop.getAllFrames()[i].setVisible(visible);
        }
    }

    /**
     * Frames are shown along with the window but are not hidden when the window is hidden.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if(visible) setFramesVisible(visible);
    }


    public int allocateDocumentID() {
        return nextDocumentID++;
    }

    /**
     * Requires at least one frame; with none, the [0] index throws ArrayIndexOutOfBoundsException.
     */
    public AssemblerDocumentFrame getFirstFrame() {
        if(useInternalFrames) {
            return(AssemblerDocumentFrame)desktop.getAllFrames()[0];
        } else {
            return (AssemblerDocumentFrame)this.tabbedPaneMappings.get(this.tabbedPane.getComponents()[0]);
        }
    }

    /**
     * Only tab titles are updated; desktop and external frames are left unchanged.
     */
    public void setFrameTitle(AssemblerDocumentFrame adf, String title) {
        int index=this.tabbedPane.indexOfComponent(adf.getContentPane());
        if(index>=0) {
            this.tabbedPane.setTitleAt(index, title);
        }
    }

    /**
     * Prints a one-line summary to standard error and appends the full stack trace to error.out in
     * the working directory; write errors are ignored.
     */
    public static final void logError(Throwable t) {
        System.err.println("Error: "+t.getClass().getName()+": "+t.getMessage());
        try {



            java.io.PrintStream ps=new java.io.PrintStream(new java.io.FileOutputStream("error.out",true));
            t.printStackTrace(ps);
            ps.close();
        } catch(java.io.IOException ie) {
        }
    }

    /**
     * Falls back to a built-in text under the title when the "aboutMessage" key is missing; the
     * "title" key itself must exist.
     */
    public void showAbout() {
        String aboutMessage;
        try {
            aboutMessage=resources._cy("aboutMessage");
        } catch(MissingResourceException mre) {
            aboutMessage=resources._cy("title")+"\n"+
                "For the Orion Application Server\n"+
                "http://www.appserver.example\n"+
                "\n"+
                "(c) 2000 Example Software";
        }

        JOptionPane.showMessageDialog(this, aboutMessage, "About "+resources._cy("title"), JOptionPane.INFORMATION_MESSAGE);
    }

    protected abstract FileFilter getFileFilter();

    /**
     * Accepts either a document frame or an Assembler, whose current frame is returned; any other
     * object causes a ClassCastException.
     */
    public static AssemblerDocumentFrame getFrame(Object o) {
        if(o instanceof AssemblerDocumentFrame) return (AssemblerDocumentFrame)o;
        else return ((Assembler)o).getCurrentFrame();
    }
    
    /**
     * Removes the frame from the desktop and from its tab before wrapping it. With no saved width,
     * the window is 400 by 300 and centred; a 1920 by 1080 screen puts it at (760, 390).
     */
    public void externalize(AssemblerDocumentFrame adr,_mq frameConfig) {
        this.desktop.remove(adr);
        int index=this.tabbedPane.indexOfComponent(adr.getContentPane());
        if(index>=0) {
            this.tabbedPane.remove(index);
            tabbedPaneMappings.remove(adr.getContentPane());
        }
        AssemblerExternalFrame aef=new AssemblerExternalFrame(adr);
        adr.setVisible(false);
        // pack runs first and the explicit size below then overrides the packed size.
        aef.pack();
                 
        if(frameConfig!=null&&frameConfig._lh()>0) {
            aef.setSize(frameConfig._lh(), frameConfig._li());
            aef.setLocation(frameConfig._lj(), frameConfig._lk());
        } else {
        
            Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();
            aef.setSize(400,300);
            aef.setLocation((int)(screen.getWidth()/2)-200,(int)(screen.getHeight()/2)-150);
        }
        aef.setVisible(true);
        aef.requestFocus();
        // Registered so getAllDocumentFrames, saveLayout and removeFrame can find the window.
        this.externalWindows.put(adr,aef);
    }

    /**
     * Does nothing for a frame that is not external; otherwise the window is disposed and the
     * frame goes back through addFrame with no config, which puts it in a tab.
     */
    public void internalize(AssemblerDocumentFrame adr) {
        if(adr.externalFrame==null) return;
        
        adr.externalFrame.dispose();
        adr.externalFrame=null;
        externalWindows.remove(adr);
        addFrame(adr,null);
    }

    /**
     * Walks from the node up through its parents and returns the document of the first _mr node
     * whose _lp() is non-null, or null after passing the root.
     */
    public static AssemblerDocumentFrame getFrameOf(TreeNode treeNode) {
        while(treeNode!=null) {
            if(treeNode instanceof _mr) {
                AssemblerDocumentFrame doc=((_mr)treeNode)._lp();
                if(doc!=null) return doc;
            }
            treeNode=treeNode.getParent();
        }
        return null;
    }
     /**
      * Works on a snapshot list and ignores each _ai() result, so one document refusing does not
      * stop the others; unlike saveLayout, it records nothing.
      */
     public void closeAll() {
         java.util.List allFrames=getAllDocumentFrames();
         
         for(int i=0;i<allFrames.size();i++) {
             AssemblerDocumentFrame currentFrame=(AssemblerDocumentFrame)allFrames.get(i);
             currentFrame._ai();
         }
     }
}
