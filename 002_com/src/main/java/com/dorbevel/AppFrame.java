/*
 * Main application window that holds document frames either as tabs in a tabbed pane or as
 * internal frames on a desktop pane, and can move a frame into its own DocumentWindow. The
 * constructors build the menu bar and then call initialize. initialize restores the locale, look
 * and feel, window bounds and previously open documents from a per-configuration file in the
 * working directory. Newly created frames go through placeFrame, which chooses the container from
 * the DocumentInfo gui type. On exit, saveLayout records each frame's state and asks it to confirm
 * closing before the configuration is written back.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.Assembler$1;
import com.dorbevel.client.assembler.Assembler$2;
import com.dorbevel.client.assembler.Assembler$3;
import com.dorbevel.client.assembler.Assembler$4;
import com.dorbevel.client.assembler.Assembler$5;
import com.dorbevel.client.assembler.Assembler$6;
import com.dorbevel.client.assembler.Assembler$7;
import com.dorbevel.client.assembler.CloseDocumentAction;
import com.dorbevel.client.assembler.ExternalizeFrameAction;
import com.dorbevel.client.assembler.SaveAction;
import com.dorbevel.util.ObjectUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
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

/**
 * Subclasses supply the file filter and the concrete DocumentFrame type; placing, tracking and
 * persisting frames is handled here.
 */
public abstract class AppFrame extends JFrame {
   /**
    * Created by the public constructor even when tabs are shown, because listFrames, saveLayout
    * and externalizeFrame query or change it unconditionally.
    */
   private JDesktopPane desktop;
   /**
    * Per-application messages, looked up before the shared assemblerResources in createMenuItem.
    */
   protected LocalizedMessages resources;
   public static LocalizedMessages assemblerResources;
   /**
    * Next id handed out by nextFrameId, starting at 1.
    */
   private int frameIndex = 1;
   private JTabbedPane tabbedPane = new JTabbedPane();
   /**
    * Maps a tab's component, which is the frame's content pane, back to its DocumentFrame, since
    * the tabbed pane holds only the content pane.
    */
   private Map tabContents = new HashMap();
   protected GuiAssemblerConfig config = new GuiAssemblerConfig();
   /**
    * Maps a DocumentFrame to the DocumentWindow that externalizeFrame moved it into; the entry is
    * removed when the frame is docked or removed.
    */
   private Map externalWindows = new HashMap();
   /**
    * Base name of the settings file read in initialize and written in saveLayout, as this name
    * plus .config in the user.dir directory.
    */
   private String configName;
   /**
    * Static, so the configured look and feel is applied once per JVM rather than once per window;
    * it is set even when applying the look and feel threw.
    */
   protected static boolean lookAndFeelApplied;
   /**
    * True once initialize has applied a saved width, height and position.
    */
   public boolean hasSavedBounds;
   private Context jndiContext;
   /**
    * When true, the desktop pane is the window content and frame lookups use it; otherwise the
    * tabbed pane is used.
    */
   private boolean useDesktop;
   /**
    * Set by saveLayout when a document refuses to close; exit reads it to keep the window open.
    */
   private boolean layoutCancelled;
   static {
      // Loaded once at class initialization, so static methods and every instance can use the
      // shared messages before any constructor runs.
      assemblerResources = LocalizedMessages.load("com/dorbevel/client/assembler/Assembler");
   }

   public JMenuBar createMenuBar() {
      JMenu fileMenu = new JMenu(assemblerResources.getString("fileMenu"));
      fileMenu.add(this.createMenuItem("new", "new", new Assembler$1(this, "new")));
      // Open, Save As and both export entries are offered only when no JNDI context was passed to
      // the constructor; Save, undock, close and exit are always present.
      if(this.getContext() == null) {
         fileMenu.add(UiUtil.createMenuItem(this.resources.getString("open"), DetailTreePanel.iconSet.getIcon("open"), new Assembler$2(this, this.resources.getString("open"))));
      }

      fileMenu.add(this.createMenuItem("save", "save", new SaveAction(this, false)));
      if(this.getContext() == null) {
         fileMenu.add(this.createMenuItem("saveAs", "saveAs", new SaveAction(this, true)));
         fileMenu.add(UiUtil.createMenuItem(this.resources.getString("export"), DetailTreePanel.iconSet.getIcon("export"), new Assembler$3(this, this.resources.getString("export"))));
         fileMenu.add(UiUtil.createMenuItem(this.resources.getString("exportTo"), DetailTreePanel.iconSet.getIcon("exportTo"), new Assembler$4(this, this.resources.getString("exportTo"))));
      }

      fileMenu.add(this.createMenuItem("undockDocument", null, new ExternalizeFrameAction(this)));
      fileMenu.add(this.createMenuItem("closeDocument", "close", new CloseDocumentAction(this)));
      fileMenu.add(this.createMenuItem("closeAll", "close", new Assembler$5(this, "Close All")));
      fileMenu.add(this.createMenuItem("exit", "close", new Assembler$6(this, "Exit")));
      JMenuBar menuBar = new JMenuBar();
      menuBar.add(fileMenu);
      // The hook runs after File is added, so subclass menus land between File and the
      // look-and-feel menu.
      this.customizeMenuBar(menuBar);
      // lnf.properties is read relative to the working directory; a missing file passes null to
      // LookAndFeelMenu, and a read error prints a warning and passes whatever was loaded before
      // the failure.
      File lnfFile = new File("lnf.properties");
      Properties lnfProperties = null;
      if(lnfFile.exists()) {
         try {
            lnfProperties = new Properties();
            FileInputStream in = new FileInputStream(lnfFile);
            try {
               lnfProperties.load(in);
            } finally {
               in.close();
            }
         } catch (IOException e) {
            System.err.println(new StringBuffer().append("Warning, error reading lnf.properties: ").append(e.getMessage()).toString());
         }
      }

      menuBar.add(new LookAndFeelMenu(assemblerResources.getString("lookAndFeel"), this, lnfProperties));
      JMenu helpMenu = new JMenu("Help");
      helpMenu.add(this.createMenuItem("about", "info", new Assembler$7(this, null)));
      menuBar.add(helpMenu);
      return menuBar;
   }

   /**
    * Hook for subclasses; does nothing here.
    */
   protected void customizeMenuBar(JMenuBar menuBar) {
   }

   /**
    * Restores state in a fixed order: locale from the com.dorbevel.locale system property, the
    * configuration file, the chooser's home file, look and feel, window bounds, then documents.
    * Failures in each step are swallowed, so start-up continues with defaults.
    */
   public void initialize(String fileName) {
      String property;
      try {
         property = System.getProperty("com.dorbevel.locale");
         if(property != null) {
            Locale.setDefault(ObjectUtils.toLocale(property));
         }
      } catch (Throwable e) {
         ;
      }

      try {
         // Same path that saveLayout writes; for a configName of app this is app.config in the
         // working directory.
         File configFile = new File(new StringBuffer().append(System.getProperty("user.dir")).append(File.separatorChar).append(this.configName).append(".config").toString());
         if(configFile.exists()) {
            this.config.load(configFile.toURL());
         }
      } catch (InstantiationException e) {
         ;
      } catch (IOException e) {
         ;
      }

      // Seeds the shared chooser location; openFileChooser starts in the parent directory of this
      // file.
      if(this.config.getCurrentFile() != null) {
         UiUtil.homeDir = new File(this.config.getCurrentFile());
      }

      if(!lookAndFeelApplied) {
         try {
            property = this.config.getLookAndFeel();
            if(property == null) {
               // With no saved look and feel, the platform's system look and feel is used.
               UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else {
               UIManager.setLookAndFeel(property);
            }

            // Re-styles components that already exist, including the menu bar set before
            // initialize runs.
            SwingUtilities.updateComponentTreeUI(this);
         } catch (ClassNotFoundException e) {
            ;
         } catch (InstantiationException e) {
            ;
         } catch (IllegalAccessException e) {
            ;
         } catch (UnsupportedLookAndFeelException e) {
            ;
         }

         lookAndFeelApplied = true;
      }

      // A saved width of zero or less means no saved bounds, so the window keeps its current size
      // and position.
      if(this.config.getWidth() > 0) {
         this.setSize(this.config.getWidth(), this.config.getHeight());
         this.setLocation(this.config.getXPos(), this.config.getYPos());
         this.hasSavedBounds = true;
      }

      Iterator documents = this.config.getDocuments().iterator();

      // Documents that fail to open with an IOException are skipped silently.
      while(documents.hasNext()) {
         try {
            this.openDocument((DocumentInfo)documents.next());
         } catch (IOException e) {
            ;
         }
      }

      if(fileName != null) {
         try {
            this.openFile(fileName);
         } catch (IOException e) {
            ;
         }
      }

      // An empty default document opens only when the configuration lists no documents and no file
      // name was given. If every listed document fails to load, no default is created.
      if(this.config.getDocuments().isEmpty() && fileName == null) {
         this.openDefaultDocument();
      }

   }

   /**
    * Returns the value and then increments it: the first call yields 1, the next yields 2.
    */
   public int nextFrameId() {
      return this.frameIndex++;
   }

   /**
    * Prints a one-line summary to standard error and appends the full stack trace to error.out in
    * the working directory; write failures are ignored.
    */
   public static final void logError(Throwable error) {
      System.err.println(new StringBuffer().append("Error: ").append(error.getClass().getName()).append(": ").append(error.getMessage()).toString());

      try {
         PrintStream out = new PrintStream(new FileOutputStream("error.out", true));
         error.printStackTrace(out);
         out.close();
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Detaches the frame from every container it may be in, meaning its tab with the content-pane
    * mapping and its external window, before disposing the frame itself.
    */
   void removeFrame(DocumentFrame frame) {
      int index = this.tabbedPane.indexOfComponent(frame.getContentPane());
      if(index >= 0) {
         this.tabbedPane.remove(index);
         this.tabContents.remove(frame.getContentPane());
      }

      Window window = (DocumentWindow)this.externalWindows.remove(frame);
      if(window != null) {
         window.dispose();
      }

      frame.dispose();
   }

   /**
    * Shows an open dialog filtered by the subclass filter and opens the chosen path. An
    * IOException from opening is shown in a load error dialog.
    */
   public void openFileChooser() {
      try {
         JFileChooser chooser = new JFileChooser();
         chooser.setFileFilter(this.getFileFilter());
         chooser.setFileSelectionMode(0);
         // The later call takes effect, so both files and directories are selectable.
         chooser.setFileSelectionMode(2);
         if(UiUtil.homeDir != null) {
            chooser.setCurrentDirectory(UiUtil.homeDir.getParentFile());
         }

         // Any result other than APPROVE_OPTION (0), such as cancel or error, returns without
         // change.
         if(chooser.showOpenDialog(this) != 0) {
            return;
         }

         File selectedFile = chooser.getSelectedFile();
         // The chosen file becomes the shared home, so the next dialog starts in its parent
         // directory.
         UiUtil.homeDir = selectedFile;
         this.openFile(selectedFile.getPath());
      } catch (IOException e) {
         JOptionPane.showMessageDialog(this, e.getMessage() == null?"":e.getMessage(), assemblerResources.getString("loadError"), 0, null);
      }

   }

   /**
    * Wraps a bare path in a DocumentInfo with no gui type or bounds, so the new frame goes into a
    * tab.
    */
   public void openFile(String path) throws IOException {
      DocumentInfo info = new DocumentInfo();
      info.setPath(path);
      this.openDocument(info);
   }

   /**
    * Otherwise a frame is created, loaded, given its file, export file and bounds, then placed. A
    * configuration problem from createFrame is shown in a dialog, while an IOException from
    * loading propagates and the frame is not placed.
    */
   public void openDocument(DocumentInfo info) throws IOException {
      if(info.getPath() != null) {
         String path = info.getPath();
         List frames = this.listFrames();

         // Bring an already open document to the front instead of opening it twice.
         for(int i = 0; i < frames.size(); ++i) {
            DocumentFrame frame = (DocumentFrame)frames.get(i);
            if(frame.file != null && frame.file.getPath().equals(path)) {
               this.activateFrame(frame, false);
               return;
            }
         }
      }

      try {
         DocumentFrame frame = this.createFrame();
         if(info.getPath() != null) {
            frame.openFile(info.getPath());
            // Assigned only after openFile returns normally, so the duplicate check above matches
            // only documents that loaded.
            frame.file = new File(info.getPath());
         }

         if(info.getExportPath() != null) {
            frame.exportFile = new File(info.getExportPath());
         }

         if(info.getWidth() > 0) {
            frame.setSize(info.getWidth(), info.getHeight());
         }

         // Location is applied only for a positive x, so a saved x of 0 keeps the default location
         // even when y is set.
         if(info.getXPos() > 0) {
            frame.setLocation(info.getXPos(), info.getYPos());
         }

         this.placeFrame(frame, info);
      } catch (InstantiationException e) {
         JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", 0);
      }

   }

   /**
    * Resolves the label key in the application messages, then in the shared assembler messages,
    * and otherwise capitalizes the key itself, so closeAll becomes CloseAll. A null icon name
    * gives an item without an icon.
    */
   public JMenuItem createMenuItem(String text, String iconName, AbstractAction action) {
      try {
         text = this.resources.getString(text);
      } catch (MissingResourceException e) {
         try {
            text = assemblerResources.getString(text);
         } catch (MissingResourceException e1) {
            text = new StringBuffer().append(Character.toUpperCase(text.charAt(0))).append(text.substring(1)).toString();
         }
      }

      return UiUtil.createMenuItem(text, iconName == null?null:DetailTreePanel.iconSet.getIcon(iconName), action);
   }

   /**
    * A DocumentFrame is returned as is; an AppFrame yields its selected frame, which may be null;
    * any other source fails the cast.
    */
   public static DocumentFrame toFrame(Object source) {
      if(source instanceof DocumentFrame) {
         return (DocumentFrame)source;
      } else {
         DocumentFrame frame = ((AppFrame)source).getSelectedFrame();
         return frame;
      }
   }

   /**
    * Null info places the new frame in a tab.
    */
   public void openDefaultDocument() {
      try {
         this.placeFrame(this.createFrame(), null);
      } catch (InstantiationException e) {
         JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", 0);
      }

   }

   /**
    * Expects at least one frame; with none, reading element 0 throws.
    */
   public DocumentFrame getFirstFrame() {
      if(this.useDesktop) {
         return (DocumentFrame)this.desktop.getAllFrames()[0];
      } else {
         DocumentFrame frame = (DocumentFrame)this.tabContents.get(this.tabbedPane.getComponents()[0]);
         return frame;
      }
   }

   /**
    * Removes the frame from the desktop and from its tab, wraps it in a DocumentWindow and records
    * that window so listFrames, saveLayout and dockFrame can find it. Saved bounds in info are
    * reused when the saved width is positive.
    */
   public void externalizeFrame(DocumentFrame frame, DocumentInfo info) {
      this.desktop.remove(frame);
      int index = this.tabbedPane.indexOfComponent(frame.getContentPane());
      if(index >= 0) {
         this.tabbedPane.remove(index);
         this.tabContents.remove(frame.getContentPane());
      }

      DocumentWindow window = new DocumentWindow(frame);
      frame.setVisible(false);
      window.pack();
      Dimension screenSize;
      if(info != null && info.getWidth() > 0) {
         window.setSize(info.getWidth(), info.getHeight());
         window.setLocation(info.getXPos(), info.getYPos());
      } else {
         // Center a default-sized window on the screen.
         screenSize = Toolkit.getDefaultToolkit().getScreenSize();
         window.setSize(400, 300);
         // On a 1920 by 1080 screen the top-left corner lands at 760, 390.
         window.setLocation((int)(screenSize.getWidth() / 2.0D) - 200, (int)(screenSize.getHeight() / 2.0D) - 150);
      }

      window.setVisible(true);
      window.requestFocus();
      this.externalWindows.put(frame, window);
   }

   /**
    * Only tabbed frames have a tab title to update; desktop and external frames are left
    * unchanged.
    */
   public void setFrameTitle(DocumentFrame frame, String title) {
      int index = this.tabbedPane.indexOfComponent(frame.getContentPane());
      if(index >= 0) {
         this.tabbedPane.setTitleAt(index, title);
      }

   }

   /**
    * Calls confirmClose on every listed document and ignores the answers, so a refusal does not
    * stop the loop.
    */
   public void saveAllDocuments() {
      List frames = this.listFrames();

      for(int i = 0; i < frames.size(); ++i) {
         DocumentFrame frame = (DocumentFrame)frames.get(i);
         frame.confirmClose();
      }

   }

   /**
    * In desktop mode returns the first selected internal frame; in tab mode maps the selected
    * tab's content pane back through tabContents. Returns null when nothing is selected.
    */
   public DocumentFrame getSelectedFrame() {
      if(this.useDesktop) {
         JInternalFrame[] frames = this.desktop.getAllFrames();

         for(int i = 0; i < frames.length; ++i) {
            DocumentFrame frame = (DocumentFrame)frames[i];
            if(frame.isSelected()) {
               return frame;
            }
         }

         return null;
      } else {
         Component selected = this.tabbedPane.getSelectedComponent();
         return selected != null?(DocumentFrame)this.tabContents.get(selected):null;
      }
   }

   /**
    * An external frame has its window focused. A tabbed frame has its tab selected, and this
    * window is focused too when focusWindow is true. Any other frame requests focus itself.
    */
   public void activateFrame(DocumentFrame frame, boolean focusWindow) {
      if(frame.window != null) {
         frame.window.requestFocus();
      } else {
         int index = this.tabbedPane.indexOfComponent(frame.getContentPane());
         if(index >= 0 && index < this.tabbedPane.getComponentCount()) {
            this.tabbedPane.setSelectedIndex(index);
            if(focusWindow) {
               this.requestFocus();
            }
         } else {
            frame.requestFocus();
         }
      }

   }

   /**
    * Passes the flag to exportWithDialog on the selected frame; with no selection nothing happens.
    */
   public void applyToSelectedFrame(boolean flag) {
      DocumentFrame frame = this.getSelectedFrame();
      if(frame != null) {
         frame.exportWithDialog(flag);
      }

   }

   /**
    * Only desktop frames are affected; tabs and external windows are untouched.
    */
   public void setAllFramesVisible(boolean visible) {
      for(int i = 0; i < this.desktop.getAllFrames().length; ++i) {
         this.desktop.getAllFrames()[i].setVisible(visible);
      }

   }

   /**
    * If any document refused to close, the window stays open. Otherwise it is disposed, and
    * release balances the UiUtil.acquire made in the private constructor.
    */
   public void exit() {
      this.saveLayout();
      if(this.layoutCancelled) {
         return;
      }
      this.dispose();
      UiUtil.release(0);
   }

   /**
    * Steps run in the order later ones need: fields from the private constructor, the content
    * container, the menu bar, then initialize, which may open documents into those containers.
    */
   public AppFrame(String configName, LocalizedMessages messages, String fileName, Context context) {
      this(configName, messages);
      this.jndiContext = context;
      this.desktop = new JDesktopPane();
      if(this.useDesktop) {
         this.getContentPane().add(this.desktop);
      } else {
         this.getContentPane().add(this.tabbedPane);
      }

      JPanel panel = new JPanel();
      panel.setBackground(Color.orange);
      panel.setSize(1000, 1000);
      this.desktop.setBackground(Color.white);
      this.desktop.setLayer(panel, JLayeredPane.DRAG_LAYER.intValue());
      this.setJMenuBar(this.createMenuBar());
      this.initialize(fileName);
      // exit() decides whether the window closes, so a cancelled close leaves it showing.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      this.addWindowListener(new WindowCloseListener(this));
   }

   /**
    * Takes the window title from the messages' title key, so that key must exist.
    */
   private AppFrame(String configName, LocalizedMessages messages) {
      this.setTitle(messages.getString("title"));
      UiUtil.acquire();
      this.configName = configName;
      this.resources = messages;
   }

   /**
    * Only externalized frames have a window. Docking disposes that window, drops the mapping and
    * puts the frame back into a tab, since null info is passed.
    */
   public void dockFrame(DocumentFrame frame) {
      if(frame.window == null) {
         return;
      }

      frame.window.dispose();
      frame.window = null;
      this.externalWindows.remove(frame);
      this.placeFrame(frame, null);
   }

   /**
    * Walks from the node up through its parents and returns the first non-null root frame of an
    * ArchiveNodeProvider; returns null if none is found.
    */
   public static DocumentFrame findFrame(TreeNode node) {
      while(node != null) {
         if(node instanceof ArchiveNodeProvider) {
            DocumentFrame frame = ((ArchiveNodeProvider)node).getRootNode();
            if(frame != null) {
               return frame;
            }
         }

         node = node.getParent();
      }

      return null;
   }

   /**
    * When shown, also shows desktop frames, because placeFrame makes an internal frame visible
    * only if this window is already showing.
    */
   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if(visible) {
         this.setAllFramesVisible(visible);
      }

   }

   /**
    * Builds a new box on every call, so each editor from createDataSourceCellEditor owns its own
    * combo box.
    */
   public static JComboBox createDataSourceComboBox() {
      JComboBox box = new JComboBox();
      box.addItem("javax.sql.DataSource");
      box.addItem("javax.sql.XADataSource");
      box.addItem("javax.sql.ConnectionPoolDataSource");
      box.addItem("java.net.URL");
      box.addItem("javax.mail.Session");
      box.addItem("javax.jms.QueueConnectionFactory");
      box.addItem("javax.jms.TopicConnectionFactory");
      box.addItem("javax.jms.XAQueueConnectionFactory");
      box.addItem("javax.jms.XATopicConnectionFactory");
      box.addItem("javax.jms.Queue");
      box.addItem("javax.jms.Topic");
      return box;
   }

   public static TableCellEditor createDataSourceCellEditor() {
      return new DefaultCellEditor(createDataSourceComboBox());
   }

   /**
    * The box is not made editable, so users can only pick one of these class names.
    */
   public static JComboBox createTypeComboBox() {
      JComboBox box = new JComboBox();
      box.addItem("java.lang.String");
      box.addItem("java.lang.Integer");
      box.addItem("java.lang.Float");
      box.addItem("java.lang.Double");
      box.addItem("java.lang.Boolean");
      return box;
   }

   public static TableCellEditor createTypeCellEditor() {
      return new DefaultCellEditor(createTypeComboBox());
   }

   /**
    * Uses the aboutMessage key when present, otherwise a fixed text built around the title key.
    */
   public void showAboutDialog() {
      String message;
      try {
         message = this.resources.getString("aboutMessage");
      } catch (MissingResourceException e) {
         message = new StringBuffer().append(this.resources.getString("title")).append("\nFor the Orion Application Server\nhttp://www.appserver.example\n\n(c) 2000 Example Corp").toString();
      }

      JOptionPane.showMessageDialog(this, message, new StringBuffer().append("About ").append(this.resources.getString("title")).toString(), 1);
   }

   /**
    * Gathers documents from all three containers in order: desktop frames that have a file, every
    * tabbed frame, then the document of every external window.
    */
   public List listFrames() {
      ArrayList frames = new ArrayList();
      JInternalFrame[] internalFrames = this.desktop.getAllFrames();

      for(int i = 0; i < internalFrames.length; ++i) {
         DocumentFrame frame = (DocumentFrame)internalFrames[i];
         if(frame.file != null) {
            frames.add(frame);
         }
      }

      List values = new ArrayList<Object>(this.tabContents.values());

      for(Iterator iterator = values.iterator(); iterator.hasNext(); ) {
         DocumentFrame frame = (DocumentFrame)iterator.next();
         frames.add(frame);
      }

      if(this.externalWindows != null) {
         values = new ArrayList<Object>(this.externalWindows.values());

         for(int i = 0; i < values.size(); ++i) {
            DocumentWindow window = (DocumentWindow)values.get(i);
            frames.add(window.getDocument());
         }
      }

      return frames;
   }

   /**
    * Documents are visited in the order desktop, tabs, external windows. Internal frames keep
    * their bounds, tabbed ones get zero bounds, and an external one is recorded only while its
    * window is showing.
    */
   public void saveLayout() {
      this.layoutCancelled = false;
      this.config.setLookAndFeel(UIManager.getLookAndFeel().getClass().getName());
      ArrayList states = new ArrayList();
      JInternalFrame[] internalFrames = this.desktop.getAllFrames();

      // Stops without saving as soon as a document refuses to close.
      for(int i = 0; i < internalFrames.length; ++i) {
         DocumentFrame frame = (DocumentFrame)internalFrames[i];
         if(frame.file != null) {
            states.add(frame.createFrameState("internal", frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight()));
         }

         if(!frame.confirmClose()) {
            this.layoutCancelled = true;
            return;
         }
      }

      List values = new ArrayList<Object>(this.tabContents.values());

      for(Iterator iterator = values.iterator(); iterator.hasNext(); ) {
         DocumentFrame frame = (DocumentFrame)iterator.next();
         if(frame.file != null) {
            // Zero bounds suffice because placeFrame puts a non-internal, non-external state into
            // a tab and ignores bounds.
            states.add(frame.createFrameState("tabbed", 0, 0, 0, 0));
         }

         if(!frame.confirmClose()) {
            this.layoutCancelled = true;
            return;
         }
      }

      if(this.externalWindows != null) {
         values = new ArrayList<Object>(this.externalWindows.values());

         for(int i = 0; i < values.size(); ++i) {
            DocumentWindow window = (DocumentWindow)values.get(i);
            if(((DocumentFrame)window.getDocument()).file != null && window.isShowing()) {
               states.add(window.getDocument().createFrameState("external", (int)window.getLocation().getX(), (int)window.getLocation().getY(), window.getWidth(), window.getHeight()));
            }

            if(!((DocumentFrame)window.getDocument()).confirmClose()) {
               this.layoutCancelled = true;
               return;
            }
         }
      }

      // The list replaces the previously stored documents; getLocationOnScreen requires this
      // window to be showing at this point.
      this.config.setDocuments(states);
      this.config.setPosition((int)this.getLocationOnScreen().getX(), (int)this.getLocationOnScreen().getY());
      this.config.setSize((int)this.getSize().getWidth(), (int)this.getSize().getHeight());
      if(UiUtil.homeDir != null) {
         this.config.setCurrentFile(UiUtil.homeDir.getPath());
      }

      // Errors writing the configuration are ignored, so exit still proceeds.
      try {
         this.config.setConfigUrl((new File(new StringBuffer().append(System.getProperty("user.dir")).append(File.separatorChar).append(this.configName).append(".config").toString())).toURL());
         this.config.store();
      } catch (InstantiationException e) {
         ;
      } catch (IOException e) {
         ;
      }

   }

   /**
    * An internal or external gui type goes on the desktop, with saved bounds or a default of 10,
    * 20, 400 by 500. Any other type, or null info, becomes a newly selected tab keyed by its
    * content pane. External frames are then moved to their own window using the same info.
    */
   public void placeFrame(DocumentFrame frame, DocumentInfo info) {
      if(info != null && (info.getGuiType().equals("internal") || info.getGuiType().equals("external"))) {
         this.desktop.add(frame);
         if(info != null && info.getWidth() > 0) {
            frame.setBounds(info.getXPos(), info.getYPos(), info.getWidth(), info.getHeight());
         } else {
            frame.setBounds(10, 20, 400, 500);
         }

         // If this window is not yet showing, visibility waits for setVisible.
         if(this.isShowing()) {
            frame.setVisible(true);
         }

         try {
            frame.setSelected(true);
         } catch (PropertyVetoException e) {
            ;
         }
      } else {
         this.tabContents.put(frame.getContentPane(), frame);
         this.tabbedPane.add(frame.getTitle(), frame.getContentPane());
         this.tabbedPane.setSelectedComponent(frame.getContentPane());
      }

      if(info != null && info.getGuiType().equals("external")) {
         this.externalizeFrame(frame, info);
      }

   }

   /**
    * Same placement as openDefaultDocument: a new tab.
    */
   public void createNewFrame() {
      try {
         this.placeFrame(this.createFrame(), null);
      } catch (InstantiationException e) {
         JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", 0);
      }

   }

   /**
    * Filter used by openFileChooser.
    */
   protected abstract FileFilter getFileFilter();

   /**
    * Supplies the concrete document frame; callers here report an InstantiationException as a
    * configuration error.
    */
   public abstract DocumentFrame createFrame() throws InstantiationException;

   /**
    * Null when constructed without a context, which is also when the open, save-as and export menu
    * items are offered.
    */
   public Context getContext() {
      return this.jndiContext;
   }
}
