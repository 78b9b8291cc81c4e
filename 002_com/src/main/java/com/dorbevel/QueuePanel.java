/*
 * Shows the messages of one queue in a table under a caption, with a Refresh button that fetches
 * them again from the interactor. The constructor performs the first load before the table is
 * added.
 */
package com.dorbevel;

import com.dorbevel.gui.server.jms.QueueContentTableModel;
import com.dorbevel.gui.server.jms.QueueInteractor;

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

public class QueuePanel extends JPanel implements ActionListener, ListSelectionListener
{
  private QueueInteractor interactor;
  /**
   * Starts with an empty array, so the table has a model before the first load.
   */
  private QueueContentTableModel messageModel
    = new QueueContentTableModel(new Message[0]);
  private JButton refreshButton
    = UiUtil.createButton("Refresh",
                          DetailTreePanel.iconSet.getIcon("refresh"));

  /**
   * Selection changes are ignored.
   */
  public void valueChanged(ListSelectionEvent e)
  {
  }

  public QueuePanel(QueueInteractor s, String caption) throws RemoteException
  {
    interactor = s;
    JLabel lbl = new JLabel(caption);
    UiUtil.setHeadingFont(lbl);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(lbl);
    try
    {
      loadMessages();
    }
    catch (RemoteException ex)
    {
      // Must come before the IOException catch, since RemoteException is a subclass of it. A
      // connection failure aborts construction, while other IO failures are only printed and the
      // panel is built with no messages.
      throw ex;
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    JPanel refreshPanel = new JPanel();
    refreshButton.addActionListener(this);
    refreshPanel.add(refreshButton);
    refreshPanel.setBorder(BorderFactory.createEmptyBorder(3, 3,3, 3));
    add(new JLabel("Messages"));
    add(new JScrollPane(new JTable(messageModel)));
    add(refreshPanel);
    refreshButton.setToolTipText("Refreshes the displayed info");
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == refreshButton)
    {
      try
      {
        // Any IOException here, RemoteException included, is reported in a dialog, and the table
        // keeps the messages from the last successful load.
        messageModel.setMessages(interactor.getMessages());
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(this, "Could not refresh the messages: " + ex.getMessage(),
                                      "Refresh failed", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Replaces the table contents with the queue's current messages; a failed fetch throws before
   * the model is touched.
   */
  protected void loadMessages() throws IOException
  {
    // fetch the messages from the server
    Message[] messages = interactor.getMessages();
    messageModel.setMessages(messages);
  }
}
