/*
 * Text editor for one binding in a context container, with Save and Reset buttons. show records
 * the container, name and value class and fills the text area; only byte arrays and strings become
 * editable and saveable. Reset looks the name up again and redisplays it. Save rebinds the text
 * under the same name, as bytes when the shown value was a byte array and as a String otherwise.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.naming.ContextContainer;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ContextTextViewPanel extends JPanel implements ActionListener {

    private ContextContainer context;

    private String name;

    private Class type;

    private JTextArea textArea;

    private JButton saveButton;

    private JButton refreshButton;

    public void show(final ContextContainer ctx,
		     final String aName,
		     final Object value){
	context = ctx;
	name    = aName;
	type    = value.getClass();
	
	Object result = value;

	// Bytes are decoded with the platform default charset, the same charset getBytes uses when
	// saving.
	if (value instanceof byte[])
	    result = new String((byte[])value);

	textArea.setText(result.toString());

	saveButton.setEnabled(((value instanceof byte[]) || (value instanceof String)));
	textArea.setEditable(((value instanceof byte[]) || (value instanceof String)));
    }

    public void actionPerformed(final java.awt.event.ActionEvent e){
	try {
	    if (e.getSource() == refreshButton)
		show(context, name, context.lookupBinding(name));
	    else if (e.getSource() == saveButton) {
		// byteArrayClass caches the byte[] class, resolved through loadClass on first use.
		// Comparing it with the stored type decides whether the text is saved as bytes.
		Object result = (type == (byteArrayClass == null ? (byteArrayClass = loadClass("[B", true)) : byteArrayClass)) ? (Object)textArea.getText().getBytes() : (Object)textArea.getText();

		context.rebindObject(name, result);
	    }
	}
	catch (javax.naming.NamingException ex){
	    // A failed reset clears the text and disables save, so the cleared text is not saved; a
	    // failed save keeps the user's edits.
	    if (e.getSource() == refreshButton) {
		textArea.setText("");
		saveButton.setEnabled(false);
	    }

	    JOptionPane.showMessageDialog(this,
					  ex.getMessage(),
					  "Naming error",
					  JOptionPane.ERROR_MESSAGE);
	}
    }

    static Class byteArrayClass;
    /**
     * Resolves a class by its runtime name with Class.forName; with c false it returns the array's
     * component type instead. A missing class surfaces as NoClassDefFoundError carrying the
     * original message.
     */
    static Class loadClass(java.lang.String class_,boolean c) {
              java.lang.Class result;
              try {
                result = java.lang.Class.forName(class_);
                      if (!c) {
                                  result = result.getComponentType();
                                        }
                      return result;
                        } catch (java.lang.ClassNotFoundException t) {
                              java.lang.String m = t.getMessage();
                                    throw new java.lang.NoClassDefFoundError(m);
                                        }
           }

    private final void initComponents() {
      textArea = new JTextArea();
      saveButton = ComponentUtils.createButton("Save",AssemblerPanel.iconRenderer.getPropertyIcon("save"));
      refreshButton = ComponentUtils.createButton("Reset",AssemblerPanel.iconRenderer.getPropertyIcon("refresh"));
    }

    public ContextTextViewPanel() {
	initComponents();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
 	JPanel panel = new JPanel();
 	panel.add(saveButton);
 	panel.add(refreshButton);

 	refreshButton.addActionListener(this);
 	saveButton.addActionListener(this);

 	panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
 	textArea.setPreferredSize(new Dimension(10000, 10000));
 	add(new JScrollPane(textArea));	
 	add(panel);
    }

}
