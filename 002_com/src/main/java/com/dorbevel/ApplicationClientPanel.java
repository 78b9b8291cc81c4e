/*
 * Edits an application-client archive, with the manifest kept in META-INF/MANIFEST.MF of the
 * archive's naming context. The constructor reads that manifest and fills the Main-Class and
 * Class-Path fields from it. Only when the panel is read-only and a ClientModule is given does it
 * also add auto-start, run-as-user and arguments controls bound to that ClientModule. Edits are
 * committed on focus loss. Manifest fields update the in-memory Manifest, and saveManifest then
 * writes it back into the context. User and argument fields go straight to the settings, with
 * arguments joined here and parsed back by splitArguments.
 */
package com.dorbevel;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes.Name;
import java.util.jar.Manifest;

import javax.naming.NamingException;

public class ApplicationClientPanel extends ItemEditorPanel implements ItemListener
{
  /**
   * Never null once the constructor finishes: it is either parsed from the context or a fresh
   * manifest carrying Manifest-Version 1.0.
   */
  private Manifest manifest;

  private ApplicationClientArchive applicationClient;

  private javax.swing.JTextField mainClassField = new javax.swing.JTextField ();

  private javax.swing.JTextField classpathField = new javax.swing.JTextField ();
  
  private javax.swing.JCheckBox autoStartCheckBox = new javax.swing.JCheckBox ("Auto-start in server");
  
  private ClientModule settings;
  
  private javax.swing.JLabel runAsUserLabel = new javax.swing.JLabel ("Run as user");
  
  private javax.swing.JTextField runAsUserField = new javax.swing.JTextField ();
  
  private javax.swing.JLabel argumentsLabel = new javax.swing.JLabel ("Arguments");
  
  private javax.swing.JTextField argumentsField = new javax.swing.JTextField ();


  public ApplicationClientPanel (ApplicationClientArchive applicationClient, ClientModule settings, boolean readonly)
  {
    super (applicationClient, "Application-Client name", null, "Description", readonly, ! readonly);

    this.applicationClient = applicationClient;
    this.settings = settings;
    
    try 
    {
      // Only a byte[] binding is parsed. Any other object, a failed lookup or a parse error leaves
      // manifest null, which the block below handles.
      Object data = applicationClient.getContext ().lookup ("META-INF/MANIFEST.MF");
      
      if (data instanceof byte[])
        manifest = new Manifest (new ByteArrayInputStream ((byte[])data));
    }
    catch (IOException e) 
    {
    }
    catch (NamingException e) 
    {
    }
    
    if (manifest == null)
    {
      manifest = new Manifest ();
      manifest.getMainAttributes ().put (Name.MANIFEST_VERSION, "1.0");
    }
    
    // The maximum width stays as it was but the height is capped at the preferred height, so the
    // field can widen without growing taller.
    mainClassField.setMaximumSize
      (new Dimension (mainClassField.getMaximumSize ().width, mainClassField.getPreferredSize ().height));
      
    classpathField.setMaximumSize
      (new Dimension (classpathField.getMaximumSize ().width, classpathField.getPreferredSize ().height));
      
    // Attributes are copied only when present, so an absent attribute leaves its field empty.
    if (manifest.getMainAttributes ().getValue (Name.MAIN_CLASS) != null)
      mainClassField.setText (manifest.getMainAttributes ().getValue (Name.MAIN_CLASS));
      
    if (manifest.getMainAttributes ().getValue (Name.CLASS_PATH) != null)
      classpathField.setText (manifest.getMainAttributes ().getValue (Name.CLASS_PATH));
    
    add (new javax.swing.JLabel ("Main Class"));
    add (mainClassField);
    
    add (new javax.swing.JLabel ("Classpath"));
    add (classpathField);
    
    mainClassField.addFocusListener (this);
    classpathField.addFocusListener (this);
    
    // The auto-start, user and arguments controls and their listeners exist only inside this
    // branch. That is why itemStateChanged and the matching focusLost branches can use settings
    // without a null check.
    if (readonly && settings != null)
    {
      boolean autoStart = settings.isAutoStart ();
      
      autoStartCheckBox.setSelected (autoStart);
      
      // The user and arguments controls are enabled only while auto-start is on; itemStateChanged
      // keeps the same rule after each toggle.
      argumentsField.setEnabled (autoStart);
      argumentsLabel.setEnabled (autoStart);
      
      runAsUserField.setEnabled (autoStart);
      runAsUserLabel.setEnabled (autoStart);
      
      runAsUserField.setText (settings.getUser ());
      
      String [] args = settings.getArguments ();
      
      if (args != null)
      {
        // Arguments are joined with single spaces, and an argument containing a space, tab or
        // double quote is wrapped in quotes with inner quotes escaped as \". For example, ["a b",
        // "c"] becomes "a b" c, and x"y becomes "x\"y". In the unquoted branch the replacement
        // changes nothing, since such an argument holds no quote.
        StringBuffer b = new StringBuffer ();
        
        for (int i=0;i<args.length;i++)
        {
          if (i>0) b.append (' ');
          
          if (args[i].indexOf (' ') >= 0
              || args[i].indexOf ('\t') >= 0
              || args[i].indexOf ('"') >= 0)
          {
            b.append ('"').append (
              StringUtils.replaceString
              (args[i], "\"", "\\\"")).
            
              append ('"');
          }
          else b.append (StringUtils.replaceString
            (args[i], "\"", "\\\""));
        }
      
        argumentsField.setText (b.toString ());
      }
      
      autoStartCheckBox.addItemListener (this);
      
      runAsUserField.addFocusListener (this);
      argumentsField.addFocusListener (this);
      
      add (autoStartCheckBox);
      
      add (runAsUserLabel);
      
      add (runAsUserField);
     
      add (argumentsLabel);
      add (argumentsField);
      
      UiUtil.fixFieldHeight (runAsUserField);
      UiUtil.fixFieldHeight (argumentsField);
    }
  }

  /**
   * Each state change of the checkbox is written to settings at once, and the four dependent
   * controls are enabled or disabled to match.
   */
  public void itemStateChanged (ItemEvent e)
  {
    if (e.getSource () == autoStartCheckBox)
    {
      boolean autoStart = autoStartCheckBox.isSelected ();
      
      settings.setAutoStart (autoStart);
      
      argumentsField.setEnabled (autoStart);
      argumentsLabel.setEnabled (autoStart);
      
      runAsUserField.setEnabled (autoStart);
      runAsUserLabel.setEnabled (autoStart);
      
    }
  }

  public void focusLost (FocusEvent e)
  {
    Object o = e.getSource ();
    
    // A manifest attribute is written and saved only when the field text differs from the stored
    // value. Because equals against null is false, an empty field over an absent attribute still
    // stores an empty value and saves.
    if (o == mainClassField && ! mainClassField.getText ().equals
      (manifest.getMainAttributes ().getValue (Name.MAIN_CLASS)))
    {
      manifest.getMainAttributes ().put (Name.MAIN_CLASS, mainClassField.getText ());
      saveManifest ();
    }
    else if (o == classpathField && ! classpathField.getText ().equals 
      (manifest.getMainAttributes ().getValue (Name.CLASS_PATH)))
    {
      manifest.getMainAttributes ().put (Name.CLASS_PATH, classpathField.getText ());
      saveManifest ();
    }
    else if (o == runAsUserField)
      settings.setUser (runAsUserField.getText ().trim ());
    else if (o == argumentsField)
      settings.setArguments (splitArguments (argumentsField.getText ()));
    else super.focusLost (e);
  }
  
  /**
   * Serialises the manifest, makes sure a META-INF subcontext exists, rebinds the bytes as
   * META-INF/MANIFEST.MF and flushes the context. Naming or I/O failures are printed and shown in
   * an error dialog, and the in-memory manifest keeps the edit either way.
   */
  protected void saveManifest ()
  {
    try 
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream ();
      manifest.write (out);
      
      /*
        If the written manifest is nearly empty, write the
        main attributes by hand in front of it
      */
      
      if (out.toByteArray ().length < 8)
      {
        // The output is rebuilt from scratch: non-blank Main-Class and Class-Path lines taken from
        // the fields come first, followed by the manifest's own output.
        out = new ByteArrayOutputStream ();
        PrintWriter w = new PrintWriter 
          (new OutputStreamWriter (out), true);
            
        if (mainClassField.getText ().trim ().length () > 0)
          w.write (Name.MAIN_CLASS.toString ()  +
            ": " + mainClassField.getText () + 
            "\n");
            
        if (classpathField.getText ().trim ().length () > 0)
          w.write (Name.CLASS_PATH.toString () + 
              ": " + classpathField.getText () + 
              "\n");
            
        // The writer buffers through an OutputStreamWriter, so it must be flushed before
        // manifest.write appends directly to the same stream. Otherwise the field lines would land
        // after the manifest bytes.
        w.flush ();
          
        manifest.write (out);
      }
          
      try
      {
        // The lookup only tests whether META-INF exists. A NamingException is taken to mean it
        // does not, and it is created so the rebind below has a parent.
        applicationClient.getContext ().lookup ("META-INF");
      }
      catch (NamingException e)
      {
        applicationClient.getContext ().createSubcontext ("META-INF");
      }
      
      // rebind replaces any existing MANIFEST.MF binding instead of failing when one is already
      // there.
      applicationClient.getContext ().rebind ("META-INF/MANIFEST.MF", out.toByteArray ());
      ContextUtils.flushContext (applicationClient.getContext ());
    }
    catch (NamingException ne) 
    {
      ne.printStackTrace ();
      
      javax.swing.JOptionPane.showMessageDialog
        (this, 
         ne.getMessage (),
         "IO Error",
         javax.swing.JOptionPane.ERROR_MESSAGE);
    }
    catch (IOException e) 
    {
      e.printStackTrace ();
      
      javax.swing.JOptionPane.showMessageDialog
        (this, 
         e.getMessage (),
         "IO Error",
         javax.swing.JOptionPane.ERROR_MESSAGE);
    }
  }
  
  // Splits a command line into arguments, honouring double quotes
  public static String [] splitArguments (String command)
  {
    List result = new ArrayList ();
    
    // pos walks the command once. Each pass of the outer loop skips blanks, then reads either a
    // quoted token or a bare token.
    int pos = 0;
    int lastPos = 0;
    
    // Example: a "b c" d\"e yields a, b c and d"e. The bare token d\"e is unescaped by
    // unescapeArgument.
    while (pos < command.length ())
    {
      while (pos < command.length ()
        && (command.charAt (pos) == ' '
        || command.charAt (pos) == '\t')) pos ++;
        
      if (pos < command.length ()
        && command.charAt (pos) == '"')
      {
        // A quoted token ends at the first quote not preceded by a backslash. If there is no
        // closing quote it runs to the end of the string, and the pos++ below pushes pos past the
        // length, which ends the loop. So "x yields x.
        pos ++;
        int start = pos;
        
        while (pos < command.length ()
          && (command.charAt (pos) != '"'
          || command.charAt (pos - 1) == '\\'))
          pos++;
        
        result.add (unescapeArgument 
          (command.substring (start, pos))); 
              
        // Steps over the closing quote. A pair of quotes with nothing between them yields an empty
        // argument.
        pos ++;
      }
      else
      {
        int start = pos;
        while (pos < command.length ()
          && command.charAt (pos) != ' '
          && command.charAt (pos) != '\t')
          pos++;
        
        // Trailing blanks leave start equal to pos, so no empty argument is added. For "a " the
        // result is just a.
        if (pos > start)
          result.add (unescapeArgument 
          (command.substring (start, pos)));
      }      
    }
      
    return (String[])result.toArray (
      new String [result.size ()]);
  }

  /**
   * Reverses the escaping done when arguments are joined, turning each \" back into a plain quote.
   */
  public static String unescapeArgument (String arg)
  {
    return StringUtils.replaceString (arg, "\\\"", "\"");
  }

}
