/*
 * Shows and edits the application-client settings of one archive: the manifest's Main-Class and
 * Class-Path, and, when system attributes are editable and a ClientModule is given, its auto-start
 * user and arguments. The constructor reads META-INF/MANIFEST.MF from the archive's naming context
 * into a Manifest that this panel then owns. When a text field loses focus, focusLost copies
 * manifest values into that Manifest and writes it back through saveManifest, while auto-start
 * values go straight to the ClientModule. parseArguments and the constructor's quoting loop
 * convert between the argument array and one editable line, in opposite directions.
 */
package com.dorbevel.client.clientassembler;

import com.dorbevel.ClientModule;
import com.dorbevel.ComponentUtils;
import com.dorbevel.ContextUtils;
import com.dorbevel.StringUtils;
import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.deployment.ApplicationClientArchive;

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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ApplicationClientPanel extends DescribablePanel
    implements ItemListener {
  /**
   * Never null after the constructor: it is either parsed from the archive or created empty with
   * Manifest-Version 1.0.
   */
  private Manifest manifest;
  private ApplicationClientArchive archive;
  /**
   * May be null; in that case the auto-start fields get no listeners and are never added, so the
   * branches that use def are not reached.
   */
  private ClientModule def;

  private JTextField mainClassTextField;
  private JTextField classpathTextField;

  private JCheckBox autoStartBox;
  private JLabel autoStartUsernameLabel;
  private JTextField autoStartUsernameField;
  private JLabel autoStartArgumentsLabel;
  private JTextField autoStartArgumentsField;

  /**
   * Main-Class and Class-Path are written only when the field text differs from the stored
   * attribute, so a plain focus change does not rewrite the archive. The user name is trimmed
   * before it is stored. Focus events from any other component go to the superclass handler.
   */
  public void focusLost(FocusEvent event) {
    Object sent = event.getSource();

    if (sent == this.mainClassTextField &&
        !mainClassTextField.getText().equals(manifest.getMainAttributes().getValue(Name.MAIN_CLASS))) {
      manifest.getMainAttributes().put(Name.MAIN_CLASS, this.mainClassTextField.getText());
      saveManifest();
    } else if (sent == this.classpathTextField &&
               !classpathTextField.getText().equals(manifest.getMainAttributes().getValue(Name.CLASS_PATH))) {
      manifest.getMainAttributes().put(Name.CLASS_PATH, this.classpathTextField.getText());
      saveManifest();
    } else if (sent == this.autoStartUsernameField) {
      def.setUser(autoStartUsernameField.getText().trim());
    } else if (sent == this.autoStartArgumentsField) {
      def.setArguments(parseArguments(autoStartArgumentsField.getText()));
    } else {
      super.focusLost(event);
    }
  }

  /**
   * Serializes the Manifest, makes sure the META-INF subcontext exists, rebinds the bytes as
   * META-INF/MANIFEST.MF and flushes the context. Naming and I/O failures are shown in an error
   * dialog and are not rethrown.
   */
  protected void saveManifest() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      this.manifest.write(baos);

      // If the manifest wasn't valid...
      if (baos.toByteArray().length < 8) {
        baos = new ByteArrayOutputStream();

        PrintWriter out
            = new PrintWriter(new OutputStreamWriter(baos), true);

        if (this.mainClassTextField.getText().trim().length() > 0) {
          out.write(Name.MAIN_CLASS.toString() + ": "
              + this.mainClassTextField.getText() + '\n');
        }

        if (this.classpathTextField.getText().trim().length() > 0) {
          out.write(Name.CLASS_PATH.toString() + ": "
              + this.classpathTextField.getText() + '\n');
        }

        out.flush();
        this.manifest.write(baos);
      }

      try {
        // A failed lookup is taken to mean the directory is missing, so it is created before the
        // rebind below.
        this.archive.getContext().lookup("META-INF");
      } catch (NamingException e) {
        this.archive.getContext().createSubcontext("META-INF");
      }

      this.archive.getContext().rebind("META-INF/MANIFEST.MF", baos.toByteArray());
      ContextUtils.flushContext(this.archive.getContext());
    } catch (NamingException e) {
      JOptionPane.showMessageDialog(
          this,
          e.getMessage(),
          "IO Error",
          JOptionPane.ERROR_MESSAGE);
    } catch (IOException e) {
      JOptionPane.showMessageDialog(
          this,
          e.getMessage(),
          "IO Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Stores the checkbox state in def and enables or disables the four auto-start widgets to match
   * it.
   */
  public void itemStateChanged(ItemEvent ie) {
    if (ie.getSource() == autoStartBox) {
      boolean enable = autoStartBox.isSelected();
      def.setAutoStart(enable);
      autoStartArgumentsField.setEnabled(enable);
      autoStartArgumentsLabel.setEnabled(enable);
      autoStartUsernameField.setEnabled(enable);
      autoStartUsernameLabel.setEnabled(enable);
    }
  }

  /**
   * Splits one line into arguments at spaces and tabs. A double-quoted run is kept as one
   * argument, and a quote after a backslash does not end it. For example, `a "b c" d` gives ["a",
   * "b c", "d"]. An unclosed quote takes the rest of the line. Empty or blank input gives an empty
   * array.
   */
  public static String[]parseArguments(String arg) {
    List arguments = new ArrayList();

    for (int i = 0; i < arg.length(); ) {

      // Skip all whitespace
      for (; i < arg.length() && (arg.charAt(i) == ' ' || arg.charAt(i) == '\t'); i++) {
      }

      if (i >= arg.length()) {
        break;
      }

      if (arg.charAt(i) == '\"') {
        i++; // skip "
        int start = i;

        // Stops at the first quote that does not follow a backslash, or at the end of the string.
        for (; i < arg.length() && (arg.charAt(i) != '\"' || arg.charAt(i - 1) == '\\'); i++) {
        }

        arguments.add(unescapeQuotes(arg.substring(start, i)));
        // Steps past the closing quote. If the quote was missing, this moves i past the end, which
        // also ends the outer loop.
        i++; // skip "
      } else {
        int start = i;

        for (; i < arg.length() && (arg.charAt(i) != ' ' && arg.charAt(i) != '\t'); i++) {
        }

        if (i > start) {
          arguments.add(unescapeQuotes(arg.substring(start, i)));
        }
      }
    }

    return (String[]) arguments.toArray(new String[arguments.size()]);
  }

  /**
   * Turns each backslash-quote pair into a plain quote. This undoes the escaping the constructor
   * uses when it builds the argument line.
   */
  public static String unescapeQuotes(String string) {
    return StringUtils.replaceString(string, "\\\"", "\"");
  }

  private final void initComponents() {
    this.mainClassTextField = new JTextField();
    this.classpathTextField = new JTextField();
    this.autoStartBox = new JCheckBox("Auto-start in server");
    this.autoStartUsernameLabel = new JLabel("Run as user");
    this.autoStartUsernameField = new JTextField();
    this.autoStartArgumentsLabel = new JLabel("Arguments");
    this.autoStartArgumentsField = new JTextField();
  }

  public ApplicationClientPanel(ApplicationClientArchive arg, ClientModule def, boolean editSystemAttributes) {
    // The two boolean flags passed to the superclass are complementary and both come from
    // editSystemAttributes.
    super(arg, "Application-Client name", null, "Description",
        editSystemAttributes, !editSystemAttributes);

    initComponents();

    // NOTE: def can be null
    this.archive = arg;
    this.def = def;

    // A missing entry, an entry that is not a byte array, or bytes that fail to parse all leave
    // manifest null. The fallback below then handles that case.
    try {
      Object entry = this.archive.getContext().lookup("META-INF/MANIFEST.MF");

      if (entry instanceof byte[]) {
        this.manifest = new Manifest(new ByteArrayInputStream((byte[]) entry));
      }
    } catch (IOException e) {
    } catch (NamingException e) {
    }

    if (this.manifest == null) {
      this.manifest = new Manifest();
      this.manifest.getMainAttributes().put(Name.MANIFEST_VERSION, "1.0");
    }

    // Caps each field's maximum height at its preferred height so the layout can widen it but not
    // stretch it vertically.
    this.mainClassTextField.setMaximumSize(new Dimension(this.mainClassTextField.getMaximumSize().width, this.mainClassTextField.getPreferredSize().height));
    this.classpathTextField.setMaximumSize(new Dimension(this.classpathTextField.getMaximumSize().width, this.classpathTextField.getPreferredSize().height));

    if (this.manifest.getMainAttributes().getValue(Name.MAIN_CLASS)
        != null) {
      this.mainClassTextField.setText(this.manifest.getMainAttributes()
          .getValue(Name.MAIN_CLASS));
    }

    if (this.manifest.getMainAttributes().getValue(Name.CLASS_PATH)
        != null) {
      this.classpathTextField.setText(this.manifest.getMainAttributes()
          .getValue(Name.CLASS_PATH));
    }

    this.add(new JLabel("Main Class"));
    this.add(this.mainClassTextField);
    this.add(new JLabel("Classpath"));
    this.add(this.classpathTextField);

    this.mainClassTextField.addFocusListener(this);
    this.classpathTextField.addFocusListener(this);

    // The auto-start controls are built only in system-attribute mode and only when a ClientModule
    // is present.
    if (editSystemAttributes && def != null) {
      boolean enable = def.isAutoStart();
      this.autoStartBox.setSelected(enable);
      this.autoStartArgumentsField.setEnabled(enable);
      this.autoStartArgumentsLabel.setEnabled(enable);
      this.autoStartUsernameField.setEnabled(enable);
      this.autoStartUsernameLabel.setEnabled(enable);
      this.autoStartUsernameField.setText(def.getUser());

      String[] arguments = def.getArguments();

      if (arguments != null) {
        StringBuffer sb = new StringBuffer();

        // Rebuilds the editable line in the format parseArguments reads. Arguments are separated
        // by one space, any argument containing a space, tab or quote is wrapped in quotes, and
        // embedded quotes become \". For example, ["a b", "x"] becomes `"a b" x`, and `say"hi`
        // becomes `"say\"hi"`, which parses back to the original value.
        for (int i = 0; i < arguments.length; i++) {
          if (i > 0) {
            sb.append(" ");
          }

          if (arguments[i].indexOf(' ') >= 0 ||
              arguments[i].indexOf('\t') >= 0 ||
              arguments[i].indexOf('\"') >= 0) {
            sb.append("\"");
            sb.append(StringUtils.replaceString(arguments[i], "\"", "\\\""));
            sb.append("\"");
          } else {
            sb.append(StringUtils.replaceString(arguments[i], "\"", "\\\""));
          }
        }

        this.autoStartArgumentsField.setText(sb.toString());
      }

      this.autoStartBox.addItemListener(this);

      this.autoStartUsernameField.addFocusListener(this);
      this.autoStartArgumentsField.addFocusListener(this);
      this.add(this.autoStartBox);
      this.add(this.autoStartUsernameLabel);
      this.add(this.autoStartUsernameField);
      this.add(this.autoStartArgumentsLabel);
      this.add(this.autoStartArgumentsField);
      ComponentUtils.limitHeight(this.autoStartUsernameField);
      ComponentUtils.limitHeight(this.autoStartArgumentsField);
    }
  }
}
