/*
 * Puts J2EE modules (web-app, ejb-jar, application-client, connector-archive, coded 1 to 4) into
 * the enterprise archive of the assembler's selected document frame. With create false the action
 * copies an existing module, picked with a file chooser, into the archive; with create true it
 * builds an empty module whose descriptor is saved straight away. Both paths ask whether to use a
 * subdirectory, choose a module name, and obtain the target naming context from getArchiveContext
 * before registering a ModuleEntry with the archive. The selected frame is looked up again on each
 * call, so the action always works on whichever frame is active.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.ClientModule;
import com.dorbevel.ComponentUtils;
import com.dorbevel.ConnectorModule;
import com.dorbevel.ContextUtils;
import com.dorbevel.EjbModule;
import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.ModuleEntry;
import com.dorbevel.WebModule2;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Adds an existing module to, or creates a new module in, the enterprise
 * archive of the selected document frame.
 * Module types: 1 web-app, 2 ejb-jar, 3 application-client, 4 connector-archive.
 */
public class AddModuleAction extends AbstractAction
{
  /**
   * Dispatches on the create flag: the copy branch runs fully inside the if and returns, and only
   * create actions reach the switch that calls a createXxx method.
   */
  public void actionPerformed(ActionEvent ev)
  {
    if (!create)
    {
      try {
        // The filter is chosen by the type field; a type outside 1 to 4 leaves the chooser without
        // a filter.
        JFileChooser chooser = new JFileChooser();
        switch (type)
        {
          case 2: // ejb-jar
            chooser.setFileFilter(new ExtensionFileFilter("EJB-Jar", new String[] {".jar", "ejb-jar.xml"}, true));
            break;

          case 1: // web-app
            chooser.setFileFilter(new ExtensionFileFilter("Web-Application", new String[] {".war", "web.xml"}, true));
            break;

          case 3: // application-client
            chooser.setFileFilter(new ExtensionFileFilter("Application-Client", new String[] {".jar", "application-client.xml"}, true));
            break;

            case 4: // connector-archive
              chooser.setFileFilter(new ExtensionFileFilter("Application-Client", new String[] {".rar", "ra.xml"}, true));
              break;
        }
        // With no document selected there is no archive to add to, so the action does nothing.
        EARAssemblerDocumentFrame frame = (EARAssemblerDocumentFrame)assembler.getSelectedFrame();
        if (frame==null) return;
        // The chooser starts in the frame's package file, or otherwise in the folder that held the
        // last selected module.
        if (frame.getPackageFile()!=null)
        {
          chooser.setCurrentDirectory(frame.getPackageFile());
        }
        else if (ComponentUtils.logDirectory!=null)
        {
          chooser.setCurrentDirectory(ComponentUtils.logDirectory.getParentFile());
        }
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The later call replaces the earlier one, so the chooser offers both files and
        // directories.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (chooser.showOpenDialog(assembler)==JFileChooser.APPROVE_OPTION)
        {
          File 	file = chooser.getSelectedFile();
          // Remembered before the existence check, so the next chooser opens in this file's parent
          // folder even if this file turns out to be missing.
          ComponentUtils.logDirectory = file;
          if (!file.exists()) return;
          Context c = ContextUtils.openContext(file.toURL(), false);
          // anything but "yes" stores the module as an archive entry
          boolean subdirectory = confirmSubdirectory(type)!=JOptionPane.YES_OPTION;
          // The file's own name is the suggested default; cancelling the dialog returns null and
          // aborts without changes.
          Object input = JOptionPane.showInputDialog(assembler, "Enter the name to add the module as", "", JOptionPane.QUESTION_MESSAGE, null, null, file.getName());
          if (input==null) return;
          String moduleName = input.toString();
          if (subdirectory)
          {
            // Example: type 1, name "shop" and subdirectory true gives "shop.war"; a name already
            // ending in ".war" is kept as it is.
            String ext = (type==1)?".war":(type==4?".rar":".jar");
            if (!moduleName.endsWith(ext))
              moduleName += ext;
          }
          // The module's contents are copied into the archive before the module is registered, so
          // the archive already holds the files when the entry is added.
          ContextUtils.copyContents(c,
              getArchiveContext((type==1)?".war":(type==4?".rar":".jar"), moduleName, subdirectory));
          if (type==1)
          {
            frame.getArchive().addModule(new WebModule2(moduleName), false);
          }
          else if (type==2)
          {
            frame.getArchive().addModule(new EjbModule(moduleName), false);
          }
          else if (type==3)
          {
            frame.getArchive().addModule(new ClientModule(moduleName), false);
          }
          else if (type==4)
          {
            frame.getArchive().addModule(new ConnectorModule(moduleName), false);
          }
        }
      }
      catch (IOException x)
      {
        JOptionPane.showMessageDialog(null, x.getMessage(), "IO error creating archive", JOptionPane.ERROR_MESSAGE);
      }
      catch (NamingException x)
      {
        JOptionPane.showMessageDialog(null, x.getMessage(), "IO error creating archive", JOptionPane.ERROR_MESSAGE);
      }
      return;
    }
    // Type 1 creates a web-app, 2 an ejb-jar, 3 an application-client, 4 a connector-archive; any
    // other value does nothing.
    switch (type)
    {
      case 1 : createWebApp();
        break;

      case 2 : createEjbJar();
        break;

      case 3 : createApplicationClient();
        break;

      case 4 : createConnectorArchive();
        break;
    }
  }

  /**
   * The menu label given to the constructor also serves as the action's string form.
   */
  public String toString()
  {
    return name;
  }

  public void createWebApp()
  {
    createModule(1);
  }

  /**
   * Builds a new, empty module of the given type: asks for storage mode and name, creates a server
   * component bound to the module context, writes its configuration, then registers the module
   * with the archive.
   */
  public void createModule(int moduleType)
  {
    EARAssemblerDocumentFrame frame = (EARAssemblerDocumentFrame)assembler.getSelectedFrame();
    if (frame==null) return;
    String typeName = moduleTypeName(moduleType);
    // Web-apps get ".war", connectors ".rar"; every other type uses ".jar".
    String extension = (moduleType==1)?".war":(moduleType==4?".rar":".jar");

    try
    {
      EnterpriseArchive 	archive = frame.getArchive();
      int confirm = confirmSubdirectory(moduleType);
      // Unlike the copy branch, closing the dialog here cancels creation instead of counting as a
      // "no" answer.
      if (confirm!=JOptionPane.YES_OPTION && confirm!=JOptionPane.NO_OPTION) return;
      // answering "no" stores the module as an archive entry
      boolean subdirectory = confirm==JOptionPane.NO_OPTION;

      // Cancelling returns null and stops; an empty name is accepted as given.
      String moduleName = JOptionPane.showInputDialog(null, "What should the " + typeName + " be named?", "What should the " + typeName + " be named?", JOptionPane.QUESTION_MESSAGE);
      if (moduleName==null) return;
      if (subdirectory && !moduleName.endsWith(extension))
        moduleName = moduleName + extension;
      Context		moduleContext = getArchiveContext(extension, moduleName, subdirectory);
      ServerComponent 	component;
      ModuleEntry 	module;

      // Each branch pairs a deployment component, which writes the module's descriptor, with the
      // ModuleEntry that lists the module in the archive.
      if (moduleType==1)
      {
        component = new HttpApplicationDescriptor(archive, moduleName, null, null, subdirectory);
        module = new WebModule2(moduleName);
      }
      else if (moduleType==3)
      {
        component = new ApplicationClientArchive(moduleName, moduleContext, getClass().getClassLoader());
	component.setPath(moduleName);
        module = new ClientModule(moduleName);
      }
      else if (moduleType==2)
      {
        component = new EJBPackage(null, moduleContext, null, getClass().getClassLoader(), null, false);
        module = new EjbModule(moduleName);
      }
      else if (moduleType==4)
      {
        ConnectorArchive connectorComponent = new ConnectorArchive(archive, null);
        connectorComponent.setContext(moduleContext);
        component = connectorComponent;
        module = new ConnectorModule(moduleName);
      }
      else
      {
        // Only 1 to 4 are supported; any other code fails before anything is written.
        throw new InternalError("Unknown module type: " + moduleType);
      }
      // The context is set on every component here, including the web-app descriptor, which
      // receives no context in its constructor.
      component.setContext(moduleContext);
      // Saving writes the new module's configuration into moduleContext before the module is
      // registered with the archive.
      component.saveConfig(false);
      frame.getArchive().addModule(module, false);
    }
    catch (IOException x)
    {
      JOptionPane.showMessageDialog(null, x.getMessage(), "IO error creating archive", JOptionPane.ERROR_MESSAGE);
    }
    catch (NamingException x)
    {
      JOptionPane.showMessageDialog(null, x.getMessage(), "IO error creating archive", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void createEjbJar()
  {
    createModule(2);
  }

  public void createConnectorArchive()
  {
    createModule(4);
  }

  public void createApplicationClient()
  {
    createModule(3);
  }

  /**
   * Returns the JOptionPane result: YES_OPTION, NO_OPTION, or CLOSED_OPTION when the dialog is
   * dismissed; callers treat the closed case differently.
   */
  public static int confirmSubdirectory(int moduleType)
  {
    String moduleName = moduleTypeName(moduleType);
    return JOptionPane.showConfirmDialog(null, "Create subdirectory?\n" + "Answering no creates a standard (per the J2EE spec)\n" +
                                         "archive, answering yes creates a subdirectory\n" +
                                         "which is an Orion-specific feature\n" +
                                         "but that can ease development.", "", JOptionPane.YES_NO_OPTION);
  }

  /**
   * Example: 1 gives "web-app", 2 "ejb-jar", 4 "connector-archive", and 3 or any other number
   * gives "application-client".
   */
  public static String moduleTypeName(int moduleType)
  {
    return (moduleType==1)?"web-app"
      :(moduleType==2)?"ejb-jar"
        :(moduleType == 4)?"connector-archive":"application-client";
  }

  /**
   * @param extension the extension (as in ".war" or ".jar").
   * @param subdirectoryName the module name; the extension is appended if
   * missing when <code>subdirectoryFlag</code> is true.
   * @param subdirectoryFlag true if the module is stored as an archive entry
   * bound in the application context, false if it is a subcontext of the
   * application context.
   * Returns null if no document frame is selected.
   */
  public Context getArchiveContext(String extension, String subdirectoryName, boolean subdirectoryFlag)
    throws NamingException, IOException
  {
    EARAssemblerDocumentFrame frame = (EARAssemblerDocumentFrame)assembler.getSelectedFrame();
    if (frame==null) return null;
    // The extension check repeats what the callers already do, so a name passed in as "shop.war"
    // stays "shop.war" and is not extended twice.
    if (subdirectoryFlag)
    {
      if (!subdirectoryName.endsWith(extension))
      {
        subdirectoryName += extension;
      }
      Context baseContext = frame.getArchive().getContext();
      try
      {
        // An empty byte array is bound under the module name as the archive entry; if the bind
        // fails, for example because the name is already bound, the failure is ignored and the
        // call goes on.
        baseContext.bind(subdirectoryName, new byte[] {});
      } catch (NamingException x) {

      }
      // The returned context is a memory archive wrapped around that named entry in the
      // application context.
      return new MemoryArchiveContext(baseContext, subdirectoryName, null,0,0,true);
    }
    else
    {
      try {
        // An existing subcontext of that name is reused, so copying into it merges with what is
        // already there.
        return (Context)frame.getArchive().getContext().lookup(subdirectoryName);
      }
      catch (NameNotFoundException x) {

         // A missing name, or a binding that is not a Context, leads to a new subcontext being
         // created under that name.
         return frame.getArchive().getContext().createSubcontext(subdirectoryName);
      }
      catch (ClassCastException x) {

          return frame.getArchive().getContext().createSubcontext(subdirectoryName);
       }
    }
  }

  /**
   * Module type code, 1 to 4 as listed in the class comment.
   */
  private int type;
  private String name;
  private EARAssembler assembler;
  /**
   * True for the Create menu items, which build empty modules; false for the Add items, which copy
   * existing ones.
   */
  private boolean create;

  public AddModuleAction(int type, String name, EARAssembler assembler, boolean create)
  {
    // The name is passed to AbstractAction as the action's display name and also kept for
    // toString.
    super(name);
    this.create = create;
    this.assembler = assembler;
    this.type = type;
    this.name = name;
  }
}
