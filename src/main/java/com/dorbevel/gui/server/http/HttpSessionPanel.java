/*
 * Detail view of one HTTP session: caption, creation, last-access and user labels, and an editable
 * attribute table backed by HttpSessionAttributeTableModel. showSession fills every label, reloads
 * the model, and enables or disables the controls depending on whether session info is present.
 * The Refresh, Add and Remove buttons each call the administrator, fetch the session again and
 * pass it back through showSession. After each successful change the display therefore shows the
 * server's copy. The Remove button also follows table selection through valueChanged.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.BasicPropertyPanel;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HttpSessionPanel
  extends JPanel
  implements ActionListener, ListSelectionListener {

  private HttpApplicationInteractor interactor;
  private HttpSessionRuntimeInfo info;
  private String id;

  private JLabel caption = new JLabel();
  private JLabel createdLabel = new JLabel();
  private JLabel lastAccessedLabel = new JLabel();
  private JLabel userLabel = new JLabel();

  private HttpSessionAttributeTableModel attributesModel;
  private JTable attributesTable;

  private JButton refreshButton = ComponentUtils.createButton("Refresh", AssemblerPanel.iconRenderer.getPropertyIcon("refresh")),
    addAttributeButton = new JButton("Add"),
    deleteAttributeButton = ComponentUtils.createButton("Remove", AssemblerPanel.iconRenderer.getPropertyIcon("remove"));

  /**
   * id and info are handled separately: a non-null id with null info shows the id in the caption
   * but blanks the fields and disables all controls.
   */
  public void showSession(String id, HttpSessionRuntimeInfo info) {
    this.id = id;
    this.info = info;

    if (id == null) {
      caption.setText("<No session selected>");
    } else {
      caption.setText("Session " + id);
    }

    // Timestamps are shown with Date.toString, which uses the client's default time zone; a
    // missing username shows as an empty string.
    createdLabel.setText("Created: " + (info == null ? "" : new Date(info.getCreated()).toString()));
    lastAccessedLabel.setText("Last accessed: " + (info == null ? "" : new Date(info.getLastAccessed()).toString()));
    userLabel.setText("User: " + (info == null ? "" : (info.getUsername() == null ? "" : info.getUsername())));

    // Needs attributesModel to exist already, which is why the constructor creates it before its
    // first showSession call.
    attributesModel.loadSession(id, info == null ? null : info.getAttributes());

    addAttributeButton.setEnabled(info != null);
    deleteAttributeButton.setEnabled(info != null);
    refreshButton.setEnabled(info != null);
    setEnabled(info != null);
    attributesTable.setEnabled(info != null);
  }

  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getSource() == refreshButton) {
        showSession(id, interactor.getAdministrator().getSession(id));
      } else
      if (e.getSource() == addAttributeButton) {
        // A null entry from the dialog skips both the server call and the reload.
        Map.Entry newAttribute = BasicPropertyPanel.showEntryDialog(this, true);

        if (newAttribute != null) {
          interactor.getAdministrator().setSessionAttribute(id, newAttribute.getKey().toString(), newAttribute.getValue());
          showSession(id, interactor.getAdministrator().getSession(id));
        }
      } else
      if (e.getSource() == deleteAttributeButton) {
        // The selected row is checked against the model's current row count, so an out-of-range or
        // empty selection sends nothing.
        if (attributesTable.getSelectedRow() >= 0 &&
            attributesTable.getSelectedRow() < attributesModel.getRowCount()) {
          // Sends null as the new value for the selected attribute name, then fetches the session
          // again to display the result.
          interactor.getAdministrator().setSessionAttribute(
            id,
            attributesModel.getValueAt(attributesTable.getSelectedRow(), 0).toString(),
            null
          );
          showSession(id, interactor.getAdministrator().getSession(id));
        }
      }
    } catch (RemoteException e1) {
      JOptionPane.showMessageDialog(this, e1.getMessage(), "Communication error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void valueChanged(ListSelectionEvent e) {
    // Remove is enabled only while a row within the model's current range is selected.
    deleteAttributeButton.setEnabled(
      attributesTable.getSelectedRow() >= 0 &&
      attributesTable.getSelectedRow() < attributesModel.getRowCount()
    );
  }

  public HttpSessionPanel(HttpApplicationInteractor interactor, String id)
    throws RemoteException {

    this.interactor = interactor;
    this.id = id;
    // The model and table must exist before the showSession call below, which loads the model and
    // calls setEnabled on the table.
    this.attributesModel = new HttpSessionAttributeTableModel(interactor);
    attributesTable = new JTable(attributesModel);
    attributesTable.getSelectionModel().addListSelectionListener(this);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    ComponentUtils.makeHeadingFont(caption);

    // With a null id no remote call is made, and the panel starts empty and disabled.
    showSession(id, id == null ? null : interactor.getAdministrator().getSession(id));

    add(caption);
    add(createdLabel);
    add(lastAccessedLabel);
    add(userLabel);
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(refreshButton);
    refreshButton.addActionListener(this);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    add(buttonPanel);

    JPanel attributePanel = new JPanel();
    attributePanel.setBorder(BorderFactory.createTitledBorder("Attributes"));
    attributePanel.setLayout(new BoxLayout(attributePanel, BoxLayout.Y_AXIS));
    attributePanel.add(new JScrollPane(attributesTable));

    JPanel buttonPanel2 = new JPanel();
    buttonPanel2.add(addAttributeButton);
    buttonPanel2.add(deleteAttributeButton);

    addAttributeButton.addActionListener(this);
    deleteAttributeButton.addActionListener(this);

    // These run after showSession, so Add is set from info again here. Remove is set from the
    // selection just below.
    addAttributeButton.setEnabled(info != null);
    deleteAttributeButton.setEnabled(false);

    buttonPanel2.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    attributePanel.add(buttonPanel2);
    add(attributePanel);

    // The event argument is never read, so passing null just sets Remove from the current, empty
    // selection.
    valueChanged(null);

    refreshButton.setToolTipText("Refreshes the displayed info");
    addAttributeButton.setToolTipText("Adds an attribute to the selected session");
    deleteAttributeButton.setToolTipText("Deletes the currently selected attribute");
  }
}
