/*
 * Provides the main window of a desktop tool that edits documents, shown as tabs, as internal
 * frames on a desktop pane, or in separate undocked windows. Construction runs in a fixed order:
 * the private constructor initializes fields, then the public one builds the container and menu
 * bar, applies the startup config and installs close handling. applyStartupConfig restores locale,
 * look and feel, window geometry and previously open documents from a per-name config file, and
 * saveWindowState writes that file back when exit runs. Two maps track where each document lives,
 * and ComponentUtils.logDirectory holds the last file opened or restored, shared with the open
 * dialog. Subclasses supply the document frame factory and the file filter.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.AssemblerFrameHolder;
import com.dorbevel.AssemblerWindowCloser;
import com.dorbevel.ComponentUtils;
import com.dorbevel.DocumentInfo;
import com.dorbevel.LocalizedResources;
import com.dorbevel.ValueUtils;
import com.dorbevel.gui.LookAndFeelMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.naming.Context;
import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeNode;

public abstract class Assembler extends JFrame {
  /**
   * Shared by all instances and used by createMenuItem as the fallback when the instance resources
   * lack a label.
   */
  public static LocalizedResources classResources = LocalizedResources
      .getInstance("com/dorbevel/client/assembler/Assembler");

  /**
   * Static, so only the first assembler created in the JVM sets the look and feel.
   */
  protected static boolean lookAndFeelApplied = false;

  protected LocalizedResources resources;

  protected XMLAssemblerConfig config;

  private JDesktopPane desktop;

  private int nextDocumentID;

  private Context preContext;

  private String name;

  private JTabbedPane tabbedPane;

  /**
   * Maps each tab's content pane to its document frame, so getSelectedFrame and getFirstFrame can
   * turn the selected tab back into a frame; addDocument, removeDocument and undockDocument keep
   * it in step with tabbedPane.
   */
  private Map tabbedPaneMappings;

  /**
   * Maps a document frame to the AssemblerExternalFrame that shows it while undocked.
   */
  private Map externalWindows;

  /**
   * While false, the constructor puts the tabbed pane in the window and getSelectedFrame reads the
   * selected tab instead of the desktop.
   */
  private boolean useInternalFrames = false;

  /**
   * Set only when the config supplied a positive width, meaning size and position came from the
   * saved state.
   */
  public boolean locationSet;

  /**
   * Steps run in order: locale, config load, look and feel, geometry, saved documents, the path
   * argument, then an empty document as a last resort.
   */
  public void applyStartupConfig(String path) {
    try {
      // Any failure while parsing or setting the locale is swallowed, so startup continues with
      // the default locale.
      String localeName = System.getProperty("com.dorbevel.locale");
      if (localeName != null) {
        Locale.setDefault(ValueUtils.stringToLocale(localeName));
      }
    } catch (Throwable e) {
    }
    try {
      // The config file sits in the working directory and is named after the assembler, so "app"
      // run from /home/u reads /home/u/app.config; saveWindowState writes the same path.
      File configFile = new File(System.getProperty("user.dir") + File.separatorChar + this.name + ".config");
      if (configFile.exists()) {
        this.config.load(configFile.toURL());
      }
    } catch (InstantiationException e) {
    } catch (IOException e) {
    }
    // The saved current file is restored into the shared logDirectory, whose parent becomes the
    // open dialog's starting folder.
    if (this.config.getCurrentFile() != null) {
      ComponentUtils.logDirectory = new File(this.config.getCurrentFile());
    }
    // The look and feel is applied only once, by the first assembler window
    if (!lookAndFeelApplied) {
      try {
        String lookAndFeelName = this.config.getLookAndFeel();
        if (lookAndFeelName == null) {
          // With no saved look and feel, the platform's system look and feel is used.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } else {
          UIManager.setLookAndFeel(lookAndFeelName);
        }
        SwingUtilities.updateComponentTreeUI(this);
      } catch (ClassNotFoundException e) {
      } catch (InstantiationException e) {
      } catch (IllegalAccessException e) {
      } catch (UnsupportedLookAndFeelException e) {
      }
      // Set even when applying the look and feel failed, so later windows do not try again.
      lookAndFeelApplied = true;
    }
    // A width of 0 means no saved geometry, leaving size and location to the caller and
    // locationSet false.
    if (this.config.getWidth() > 0) {
      setSize(this.config.getWidth(), this.config.getHeight());
      setLocation(this.config.getPositionX(), this.config.getPositionY());
      this.locationSet = true;
    }
    // Each saved document is reopened in turn; an IOException for one is skipped so the rest still
    // open.
    Object documentIterator = this.config.getDocuments().iterator();
    while (((Iterator) documentIterator).hasNext()) {
      try {
        openDocumentFromConfig((DocumentInfo) ((Iterator) documentIterator).next());
      } catch (IOException e) {
      }
    }
    // Opened after the saved documents, so if the path is already among them
    // openDocumentFromConfig only focuses that document.
    if (path != null) {
      try {
        openDocument(path);
      } catch (IOException e) {
      }
    }
    // Tests the saved list, not what actually opened, so if every saved document failed to load no
    // empty document is created.
    if ((this.config.getDocuments().isEmpty()) && (path == null))
      openEmptyDocument();
  }

  public void openEmptyDocument() {
    try {
      addDocument(createDocumentFrame(), null);
    } catch (InstantiationException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Collects internal frames that have a file, every tabbed frame with or without a file, and the
   * document of each external window, into a new list that callers may iterate while closing
   * documents.
   */
  public List getOpenFrames() {
    ArrayList frames = new ArrayList();
    JInternalFrame[] internalFrames = this.desktop.getAllFrames();
    for (int i = 0; i < internalFrames.length; i++) {
      AssemblerDocumentFrame frame = (AssemblerDocumentFrame) internalFrames[i];
      if (frame.packageFile != null) {
        frames.add(frame);
      }
    }
    Object document;
    // Iterates a copy of the tab mappings rather than the live map.
    Iterator iterator = new ArrayList(this.tabbedPaneMappings.values())
        .iterator();
    while (iterator.hasNext()) {
      AssemblerDocumentFrame tabbedFrame = (AssemblerDocumentFrame) iterator.next();
      document = tabbedFrame;
      frames.add(document);
    }
    if (this.externalWindows == null) {
      return frames;
    }
    iterator = this.externalWindows.values().iterator();
    while (iterator.hasNext()) {
      AssemblerExternalFrame externalFrame = (AssemblerExternalFrame) iterator.next();
      document = externalFrame.getDocument();
      frames.add(document);
    }
    return frames;
  }

  /**
   * Records each document with a file, then asks it to confirm closing. If any document refuses,
   * the method returns false before anything is stored, so the config file stays as it was. Tabbed
   * documents are stored with zero geometry, and external windows are recorded only while showing.
   */
  public boolean saveWindowState() {
    // Records the current look and feel class so the next startup reapplies it.
    this.config.setLookAndFeel(UIManager.getLookAndFeel().getClass().getName());
    ArrayList states = new ArrayList();
    JInternalFrame[] internalFrames = this.desktop.getAllFrames();
    for (int i = 0; i < internalFrames.length; i++) {
      AssemblerDocumentFrame frame = (AssemblerDocumentFrame) internalFrames[i];
      if (frame.packageFile != null) {
        // The state is gathered before confirmClose, but is discarded if any later document
        // refuses.
        states.add(frame.createState("internal", frame.getX(),
            frame.getY(), frame.getWidth(), frame
                .getHeight()));
      }
      // Saving is abandoned as soon as a document refuses to close
      if (!frame.confirmClose()) {
        return false;
      }
    }
    Object entry;
    Iterator iterator = new ArrayList(this.tabbedPaneMappings.values())
        .iterator();
    while (iterator.hasNext()) {
      entry = (AssemblerDocumentFrame) iterator.next();
      if (((AssemblerDocumentFrame) entry).packageFile != null) {
        states.add(((AssemblerDocumentFrame) entry).createState("tabbed", 0, 0, 0, 0));
      }
      if (!((AssemblerDocumentFrame) entry).confirmClose()) {
        return false;
      }
    }
    if (this.externalWindows != null) {
      // A copy, as confirmClose removes the document's window from the map.
      iterator = new ArrayList(this.externalWindows.values()).iterator();
      while (iterator.hasNext()) {
        entry = (AssemblerExternalFrame) iterator.next();
        if ((((AssemblerExternalFrame) entry).getDocument()).packageFile != null) {
          if (((AssemblerExternalFrame) entry).isShowing()) {
            states.add(((AssemblerExternalFrame) entry).getDocument().createState("external",
                (int) ((AssemblerExternalFrame) entry).getLocation().getX(), (int) ((AssemblerExternalFrame) entry)
                    .getLocation().getY(), ((AssemblerExternalFrame) entry).getWidth(),
                ((AssemblerExternalFrame) entry).getHeight()));
          }
        }
        if (!((AssemblerExternalFrame) entry).getDocument().confirmClose()) {
          return false;
        }
      }
    }
    // Reached only when every document agreed to close.
    this.config.setDocuments(states);
    // getLocationOnScreen needs the window to be showing; otherwise Swing throws
    // IllegalComponentStateException.
    this.config.setPosition((int) getLocationOnScreen().getX(), (int) getLocationOnScreen()
        .getY());
    this.config.setSize((int) getSize().getWidth(), (int) getSize().getHeight());
    if (ComponentUtils.logDirectory != null) {
      this.config.setCurrentFile(ComponentUtils.logDirectory.getPath());
    }
    // Failures while storing are ignored and true is still returned, so exit proceeds.
    try {
      File configFile = new File(System.getProperty("user.dir") + File.separatorChar
          + this.name + ".config");
      this.config.setUrl(configFile.toURL());
      this.config.store();
    } catch (IOException e) {
    } catch (InstantiationException e) {
    }
    return true;
  }

  /**
   * Hook for subclasses; it runs after the File menu is added and before the look-and-feel and
   * Help menus, so menus added here appear between them.
   */
  protected void customizeMenuBar(JMenuBar menuBar) {
  }

  public JMenuBar createMenuBar() {
    JMenu fileMenu = new JMenu(classResources.getString("fileMenu"));
    JMenuItem menuItem = createMenuItem("new", "new", new AbstractAction("new") {
      public final void actionPerformed(ActionEvent event) {
        Assembler.this.newDocument();
      }
    });
    fileMenu.add(menuItem);
    // Open, Save As and both export items are offered only when no pre-context was given; New,
    // Save and the close items always are.
    if (getPreContext() == null) {
      menuItem = ComponentUtils.createMenuItem(this.resources.getString("open"), AssemblerPanel.iconRenderer
          .getPropertyIcon("open"), new AbstractAction(this.resources.getString("open")) {
        public final void actionPerformed(ActionEvent event) {
          Assembler.this.openDocumentDialog();
        }
      });
      fileMenu.add(menuItem);
    }
    fileMenu.add(createMenuItem("save", "save", new SaveAction(this, false)));
    if (getPreContext() == null) {
      fileMenu.add(createMenuItem("saveAs", "saveAs", new SaveAction(this, true)));
      menuItem = ComponentUtils.createMenuItem(this.resources.getString("export"),
          AssemblerPanel.iconRenderer.getPropertyIcon("export"), new AbstractAction(this.resources
              .getString("export")) {
            public final void actionPerformed(ActionEvent event) {
              Assembler.this.exportDocument(false);
            }
          });
      fileMenu.add(menuItem);
      menuItem = ComponentUtils.createMenuItem(this.resources.getString("exportTo"),
          AssemblerPanel.iconRenderer.getPropertyIcon("exportTo"), new AbstractAction(this.resources
              .getString("exportTo")) {
            public final void actionPerformed(ActionEvent event) {
              Assembler.this.exportDocument(true);
            }
          });
      fileMenu.add(menuItem);
    }
    fileMenu.add(createMenuItem("undockDocument", null, new ExternalizeFrameAction(this)));
    fileMenu.add(createMenuItem("closeDocument", "close", new CloseDocumentAction(this)));
    fileMenu.add(createMenuItem("closeAll", "close", new AbstractAction("Close All") {
      public final void actionPerformed(ActionEvent event) {
        Assembler.this.closeAllDocuments();
      }
    }));
    fileMenu.add(createMenuItem("exit", "close", new AbstractAction("Exit") {
      public final void actionPerformed(ActionEvent event) {
        Assembler.this.exit();
      }
    }));
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(fileMenu);
    customizeMenuBar(menuBar);
    // lnf.properties is read from the working directory; if missing, null is passed, and on a read
    // error the warning is printed and the possibly empty or partly filled Properties is still
    // passed.
    Properties lookAndFeelProperties = null;
    File propertiesFile = new File("lnf.properties");
    FileInputStream propertiesStream;
    if (propertiesFile.exists()) {
      try {
        lookAndFeelProperties = new Properties();
        propertiesStream = new FileInputStream(propertiesFile);
        try {
          lookAndFeelProperties.load(propertiesStream);
        } finally {
          // Closed in finally so the stream is released even when load fails.
          propertiesStream.close();
        }
      } catch (IOException e) {
        System.err.println("Warning, error reading lnf.properties: " + e.getMessage());
      }
    }
    menuBar.add(new LookAndFeelMenu(classResources.getString("lookAndFeel"), this, lookAndFeelProperties));
    JMenu helpMenu = new JMenu("Help");
    // The action gets no name; the visible label comes from createMenuItem's lookup of "about".
    menuItem = createMenuItem("about", "info", new AbstractAction(null) {
      public final void actionPerformed(ActionEvent event) {
        Assembler.this.showAboutDialog();
      }
    });
    helpMenu.add(menuItem);
    menuBar.add(helpMenu);
    return menuBar;
  }

  /**
   * With neither resource bundle holding "closeAll", the label becomes "CloseAll".
   */
  public JMenuItem createMenuItem(String label, String iconName, AbstractAction action) {
    // The label is looked up in the instance resources, then the class resources, else capitalized as is
    try {
      label = this.resources.getString(label);
    } catch (MissingResourceException e) {
      try {
        label = classResources.getString(label);
      } catch (MissingResourceException e1) {
        label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
      }
    }
    // A null icon name produces an item without an icon.
    return ComponentUtils.createMenuItem(label, iconName == null ? null
        : AssemblerPanel.iconRenderer.getPropertyIcon(iconName), action);
  }

  public void newDocument() {
    try {
      addDocument(createDocumentFrame(), null);
    } catch (InstantiationException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * A null layout, or a gui type other than "internal" or "external" such as the saved "tabbed",
   * puts the document in a tab; the other two types go to the desktop first.
   */
  public void addDocument(AssemblerDocumentFrame frame, DocumentInfo layout) {
    if ((layout == null)
        || ((!layout.getGuiType().equals("internal")) && (!layout
            .getGuiType().equals("external")))) {
      this.tabbedPaneMappings.put(frame.getContentPane(), frame);
      this.tabbedPane.add(frame.getTitle(), frame.getContentPane());
      this.tabbedPane.setSelectedComponent(frame.getContentPane());
    } else {
      this.desktop.add(frame);
      if ((layout != null) && (layout.getWidth() > 0)) {
        frame.setBounds(layout.getXPos(), layout.getYPos(),
            layout.getWidth(), layout.getHeight());
      } else {
        // Internal frames without a saved width get default bounds of 400 by 500 at (10, 20).
        frame.setBounds(10, 20, 400, 500);
      }
      // Frames added before the window shows are made visible later by the setVisible override.
      if (isShowing()) {
        frame.setVisible(true);
      }
      try {
        // A veto on selection is ignored; the frame stays added but unselected.
        frame.setSelected(true);
      } catch (PropertyVetoException e) {
      }
    }
    // External documents pass through the desktop first; undockDocument then removes them from it
    // and opens their own window.
    if ((layout != null) && (layout.getGuiType().equals("external")))
      undockDocument(frame, layout);
  }

  /**
   * Removes the frame from whichever container holds it, disposing its external window if one is
   * registered, then disposes the frame itself.
   */
  void removeDocument(AssemblerDocumentFrame frame) {
    int index = this.tabbedPane.indexOfComponent(frame.getContentPane());
    if (index >= 0) {
      this.tabbedPane.remove(index);
      this.tabbedPaneMappings.remove(frame.getContentPane());
    }
    AssemblerExternalFrame externalFrame = (AssemblerExternalFrame) this.externalWindows
        .remove(frame);
    if (externalFrame != null)
      externalFrame.dispose();
    frame.dispose();
  }

  /**
   * Called from the Exit menu item; saveWindowState both stores the layout and asks each document
   * to close.
   */
  public void exit() {
    // A document that refuses to close keeps the assembler open.
    if (!saveWindowState())
      return;
    dispose();
    // Balances the ComponentUtils.retain() call made in the private constructor.
    ComponentUtils.release(0);
  }

  /**
   * Returns the selected internal frame, or the frame mapped to the selected tab, or null when
   * there is none.
   */
  public AssemblerDocumentFrame getSelectedFrame() {
    if (this.useInternalFrames) {
      JInternalFrame[] internalFrames = this.desktop.getAllFrames();
      for (int i = 0; i < internalFrames.length; i++) {
        AssemblerDocumentFrame frame = (AssemblerDocumentFrame) internalFrames[i];
        if (frame.isSelected())
          return frame;
      }
      return null;
    }
    Component selectedComponent = this.tabbedPane.getSelectedComponent();
    if (selectedComponent != null) {
      return (AssemblerDocumentFrame) this.tabbedPaneMappings.get(selectedComponent);
    }
    return null;
  }

  public void exportDocument(boolean chooseTarget) {
    AssemblerDocumentFrame frame = getSelectedFrame();
    if (frame != null)
      frame.exportDocument(chooseTarget);
  }

  /**
   * Callers report an InstantiationException from this factory in an error dialog.
   */
  public abstract AssemblerDocumentFrame createDocumentFrame() throws InstantiationException;

  public void openDocumentDialog() {
    try {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileFilter(createFileFilter());
      // The next line replaces FILES_ONLY with FILES_AND_DIRECTORIES.
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      if (ComponentUtils.logDirectory != null)
        chooser.setCurrentDirectory(ComponentUtils.logDirectory.getParentFile());
      int result = chooser.showOpenDialog(this);
      // Cancel or an error returns without changing currentFile.
      if (result != JFileChooser.APPROVE_OPTION)
        return;
      File selectedFile = chooser.getSelectedFile();
      // Stores the chosen file itself, not its folder; the next dialog opens in its parent and
      // saveWindowState saves it as the current file.
      ComponentUtils.logDirectory = selectedFile;
      openDocument(selectedFile.getPath());
    } catch (IOException e) {
      // A null exception message is shown as an empty string.
      JOptionPane.showMessageDialog(this, e.getMessage() == null ? ""
          : e.getMessage(), classResources.getString("loadError"), JOptionPane.ERROR_MESSAGE, null);
    }
  }

  /**
   * Wraps a bare path in a DocumentInfo so it follows the same duplicate check and opening path as
   * saved documents.
   */
  public void openDocument(String path) throws IOException {
    DocumentInfo layout = new DocumentInfo();
    layout.setPath(path);
    openDocumentFromConfig(layout);
  }

  /**
   * An undocked document gets its window focused; a tabbed one has its tab selected, and
   * focusWindow also focuses the assembler; otherwise the frame itself is asked for focus.
   */
  public void focusDocument(AssemblerDocumentFrame frame, boolean focusWindow) {
    if (frame.externalFrame != null) {
      frame.externalFrame.requestFocus();
      return;
    }
    int index = this.tabbedPane.indexOfComponent(frame.getContentPane());
    if ((index >= 0) && (index < this.tabbedPane.getComponentCount())) {
      this.tabbedPane.setSelectedIndex(index);
      if (focusWindow)
        requestFocus();
    } else {
      frame.requestFocus();
    }
  }

  /**
   * Paths are compared as plain strings against packageFile, so "docs/a.ear" and "./docs/a.ear"
   * count as different documents.
   */
  public void openDocumentFromConfig(DocumentInfo layout) throws IOException {
    List openFrames;
    int i;
    AssemblerDocumentFrame frame;
    // A document that is already open is only brought to the front
    if (layout.getPath() != null) {
      String path = layout.getPath();
      openFrames = getOpenFrames();
      for (i = 0; i < openFrames.size(); i++) {
        frame = (AssemblerDocumentFrame) openFrames
            .get(i);
        if ((frame.packageFile == null)
            || (!frame.packageFile.getPath().equals(path)))
          continue;
        focusDocument(frame, false);
        return;
      }
    }
    try {
      frame = createDocumentFrame();
      if (layout.getPath() != null) {
        // openPackage runs before packageFile is set. An IOException leaves the new frame unattached
        // and propagates to the caller.
        frame.openPackage(layout.getPath());
        frame.packageFile = new File(layout.getPath());
      }
      // The export target is restored so later exports can reuse it without prompting.
      if (layout.getExportPath() != null)
        frame.exportFile = new File(layout
            .getExportPath());
      if (layout.getWidth() > 0) {
        frame.setSize(layout.getWidth(), layout
            .getHeight());
      }
      // An x position of 0 is treated as unset, so a document saved at (0, 50) keeps its default
      // location.
      if (layout.getXPos() > 0)
        frame.setLocation(layout.getXPos(), layout.getYPos());
      addDocument(frame, layout);
    } catch (InstantiationException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Fixed list of resource type names in display order; the first one added becomes the initial
   * selection.
   */
  public static JComboBox createResourceClassCombo() {
    JComboBox comboBox = new JComboBox();
    comboBox.addItem("javax.sql.DataSource");
    comboBox.addItem("javax.sql.XADataSource");
    comboBox.addItem("javax.sql.ConnectionPoolDataSource");
    comboBox.addItem("java.net.URL");
    comboBox.addItem("javax.mail.Session");
    comboBox.addItem("javax.jms.QueueConnectionFactory");
    comboBox.addItem("javax.jms.TopicConnectionFactory");
    comboBox.addItem("javax.jms.XAQueueConnectionFactory");
    comboBox.addItem("javax.jms.XATopicConnectionFactory");
    comboBox.addItem("javax.jms.Queue");
    comboBox.addItem("javax.jms.Topic");
    return comboBox;
  }

  public static TableCellEditor createResourceClassEditor() {
    // Each call builds its own combo box, so editors never share one component.
    return new DefaultCellEditor(createResourceClassCombo());
  }

  public static JComboBox createValueTypeCombo() {
    JComboBox comboBox = new JComboBox();
    comboBox.addItem("java.lang.String");
    comboBox.addItem("java.lang.Integer");
    comboBox.addItem("java.lang.Float");
    comboBox.addItem("java.lang.Double");
    comboBox.addItem("java.lang.Boolean");
    return comboBox;
  }

  public static TableCellEditor createValueTypeEditor() {
    return new DefaultCellEditor(createValueTypeCombo());
  }

  public Context getPreContext() {
    return this.preContext;
  }

  /**
   * Applied to each internal frame on the desktop; tabbed and undocked documents are not affected.
   */
  public void setAllFramesVisible(boolean visible) {
    for (int i = 0; i < this.desktop.getAllFrames().length; i++)
      this.desktop.getAllFrames()[i].setVisible(visible);
  }

  /**
   * Frames are shown along with the window but not hidden with it, since only true is passed on.
   */
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (visible)
      setAllFramesVisible(visible);
  }

  /**
   * Post-increment starting from 1, so the first call returns 1 and the next 2.
   */
  public int nextDocumentId() {
    return this.nextDocumentID++;
  }

  /**
   * Expects at least one open document; with none, indexing element 0 throws
   * ArrayIndexOutOfBoundsException.
   */
  public AssemblerDocumentFrame getFirstFrame() {
    if (this.useInternalFrames)
      return (AssemblerDocumentFrame) this.desktop.getAllFrames()[0];
    return (AssemblerDocumentFrame) this.tabbedPaneMappings.get(this.tabbedPane
        .getComponents()[0]);
  }

  /**
   * Only tabs carry a title here; a document that is not in a tab is left unchanged.
   */
  public void setDocumentTitle(AssemblerDocumentFrame frame, String title) {
    int index = this.tabbedPane.indexOfComponent(frame.getContentPane());
    if (index >= 0)
      this.tabbedPane.setTitleAt(index, title);
  }

  /**
   * Prints a one-line summary to standard error, then appends the full stack trace to error.out in
   * the working directory; failures writing that file are ignored.
   */
  public static final void logError(Throwable error) {
    System.err.println("Error: " + error.getClass().getName() + ": "
        + error.getMessage());
    try {
      PrintStream errorStream = new PrintStream(new FileOutputStream("error.out", true));
      error.printStackTrace(errorStream);
      errorStream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Uses the aboutMessage resource if present, otherwise a fixed text built around the title.
   */
  public void showAboutDialog() {
    String message;
    try {
      message = this.resources.getString("aboutMessage");
    } catch (MissingResourceException e) {
      message = this.resources.getString("title")
          + "\nFor the Orion Application Server\nhttp://www.vendor.example\n\n(c) 2000 Example Vendor";
    }
    JOptionPane.showMessageDialog(this, message, "About " + this.resources.getString("title"), JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Accepts either a document frame or an Assembler, whose selected frame is returned; any other
   * source causes a ClassCastException.
   */
  public static AssemblerDocumentFrame toDocumentFrame(Object source) {
    if ((source instanceof AssemblerDocumentFrame))
      return (AssemblerDocumentFrame) source;
    return ((Assembler) source).getSelectedFrame();
  }

  /**
   * Takes the frame out of the desktop and its tab, hides it and wraps it in a new external
   * window.
   */
  public void undockDocument(AssemblerDocumentFrame frame, DocumentInfo layout) {
    this.desktop.remove(frame);
    int index = this.tabbedPane.indexOfComponent(frame.getContentPane());
    if (index >= 0) {
      this.tabbedPane.remove(index);
      this.tabbedPaneMappings.remove(frame.getContentPane());
    }
    AssemblerExternalFrame externalFrame = new AssemblerExternalFrame(frame);
    frame.setVisible(false);
    externalFrame.pack();
    if ((layout != null) && (layout.getWidth() > 0)) {
      externalFrame.setSize(layout.getWidth(), layout.getHeight());
      externalFrame.setLocation(layout.getXPos(), layout.getYPos());
    } else {
      // Without a saved size, the window is 400 by 300 and centred, so on a 1920 by 1080 screen it
      // lands at (760, 390).
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      externalFrame.setSize(400, 300);
      externalFrame.setLocation((int) (screenSize.getWidth() / 2.0D) - 200, (int) (screenSize
          .getHeight() / 2.0D) - 150);
    }
    externalFrame.setVisible(true);
    externalFrame.requestFocus();
    // Registered so getOpenFrames, saveWindowState and removeDocument can find the window by its
    // document.
    this.externalWindows.put(frame, externalFrame);
  }

  /**
   * Does nothing for a document that is not undocked; otherwise disposes its window and returns it
   * to a tab.
   */
  public void dockDocument(AssemblerDocumentFrame frame) {
    if (frame.externalFrame == null)
      return;
    frame.externalFrame.dispose();
    frame.externalFrame = null;
    this.externalWindows.remove(frame);
    addDocument(frame, null);
  }

  /**
   * Walks up the tree to the first AssemblerFrameHolder that has a frame, returning null once past
   * the root.
   */
  public static AssemblerDocumentFrame getFrameOfNode(TreeNode node) {
    while (node != null) {
      if ((node instanceof AssemblerFrameHolder)) {
        AssemblerDocumentFrame frame = ((AssemblerFrameHolder) node)
            .getFrame();
        if (frame != null)
          return frame;
      }
      node = node.getParent();
    }
    return null;
  }

  /**
   * Each document is asked to close on its own; a refusal leaves that one open while the rest
   * continue.
   */
  public void closeAllDocuments() {
    List openFrames = getOpenFrames();
    for (int i = 0; i < openFrames.size(); i++) {
      ((AssemblerDocumentFrame) openFrames.get(i)).confirmClose();
    }
  }

  protected abstract FileFilter createFileFilter();

  /**
   * Runs first in the private constructor, so the maps, config and tabbed pane exist before
   * anything uses them.
   */
  private final void initFields() {
    this.config = new XMLAssemblerConfig();
    this.nextDocumentID = 1;
    this.tabbedPane = new JTabbedPane();
    this.tabbedPaneMappings = new HashMap();
    this.externalWindows = new HashMap();
  }

  public Assembler(String name, LocalizedResources resources, String path,
      Context preContext) {
    this(name, resources);
    // Must be set before createMenuBar, which reads getPreContext to decide which file items to
    // add.
    this.preContext = preContext;
    // The desktop is created even in tab mode because getOpenFrames, saveWindowState and
    // setAllFramesVisible all read it.
    this.desktop = new JDesktopPane();
    if (this.useInternalFrames)
      getContentPane().add(this.desktop);
    else
      getContentPane().add(this.tabbedPane);
    JPanel backgroundPanel = new JPanel();
    backgroundPanel.setBackground(Color.orange);
    backgroundPanel.setSize(1000, 1000);
    this.desktop.setBackground(Color.white);
    this.desktop.setLayer(backgroundPanel, JLayeredPane.DRAG_LAYER.intValue());
    setJMenuBar(createMenuBar());
    // Runs after the menu bar exists, so the look and feel update also reaches the menus.
    applyStartupConfig(path);
    // exit() decides whether the window closes, so a cancelled close leaves it showing.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new AssemblerWindowCloser(this));
  }

  private Assembler(String name, LocalizedResources resources) {
    initFields();
    setTitle(resources.getString("title"));
    // Paired with ComponentUtils.release(0) in exit.
    ComponentUtils.retain();
    this.name = name;
    this.resources = resources;
  }
}
