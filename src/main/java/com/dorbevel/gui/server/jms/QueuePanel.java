/*
 * Shows one queue's messages: a heading with the given name, a table backed by
 * QueueContentTableModel and a refresh button. Messages are loaded once in the constructor and
 * again on each refresh click. Each load replaces the model's whole array with the result of
 * QueueInteractor.readMessages.
 */
package com.dorbevel.gui.server.jms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.jms.Message;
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

public class QueuePanel extends JPanel implements ActionListener,
  ListSelectionListener
{
  private QueueInteractor interactor;
  private QueueContentTableModel queueModel;
  private JButton refreshButton;

  public void valueChanged(ListSelectionEvent e)
  {
  }

  /**
   * IOException also covers RemoteException. A failure is shown in a dialog and the old rows stay.
   */
  public void actionPerformed(final ActionEvent e)
  {
    if (e.getSource() == refreshButton)
      try
      {
        queueModel.setMessages(interactor.readMessages());
      }
      catch (IOException e1)
      {
        JOptionPane.showMessageDialog(this, e1.getMessage(), "Communication Error", JOptionPane.ERROR_MESSAGE);
      }
  }

  protected void loadMessages() throws IOException
  {
    // The constructor uses this method; it rethrows nothing itself.
    queueModel.setMessages(interactor.readMessages());
  }

  private final void initComponents()
  {
    // An empty array keeps the table model valid before the first load.
    queueModel = new QueueContentTableModel(new Message[0]);
    refreshButton = com.dorbevel.ComponentUtils.createButton("Refresh",
      com.dorbevel.client.assembler.AssemblerPanel.iconRenderer.getPropertyIcon("refresh"));
  }

  public QueuePanel(final QueueInteractor interactor, final String name)
    throws RemoteException
  {
    initComponents();

    this.interactor = interactor;

    final JLabel aboutLabel = new JLabel(name);

    com.dorbevel.ComponentUtils.makeHeadingFont(aboutLabel);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(aboutLabel);

    // RemoteException is a subclass of IOException, so its catch must come first. Communication
    // errors make the constructor fail, while other IOExceptions, such as bad message data, are
    // printed and the panel opens with an empty table.
    try
    {
      loadMessages();
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    final JPanel buttonPanel = new JPanel();

    // Registered once here; actionPerformed checks the source against this button.
    refreshButton.addActionListener(this);

    buttonPanel.add(refreshButton);

    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

    add(new JLabel("Messages"));
    add(new JScrollPane(new JTable(queueModel)));
    add(buttonPanel);

    refreshButton.setToolTipText("Refreshes the displayed info");
  }
}
