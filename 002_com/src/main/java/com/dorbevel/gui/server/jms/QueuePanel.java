/*
 * Panel that lists the messages of one queue in a table backed by QueueContentTableModel. The
 * constructor fills the model once through loadMessages, which passes interactor._ei() to _ase,
 * and the Refresh button repeats that load on demand. The layout is vertical: title, a "Messages"
 * label, the table and the button row.
 */
package com.dorbevel.gui.server.jms;

import com.dorbevel._lc;
import com.dorbevel.client.assembler.AssemblerPanel;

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

public class QueuePanel extends JPanel implements ActionListener, ListSelectionListener {
    private QueueInteractor interactor;
    private QueueContentTableModel queueModel;
    private JButton refreshButton;

    public QueuePanel(QueueInteractor interactor, String title) throws RemoteException {
        // The model starts with an empty message array, so the table has a valid model even if the
        // first load fails.
        this.queueModel = new QueueContentTableModel(new Message[0]);
        this.refreshButton = _lc._cf("Refresh", AssemblerPanel._au._ce("refresh"));
        this.interactor = interactor;

        JLabel titleLabel = new JLabel(title);

        _lc._ci(titleLabel);
        this.setLayout(new BoxLayout(this, 1));
        this.add(titleLabel);

        // RemoteException extends IOException, so it must be caught first. It is rethrown to the
        // caller, while any other I/O failure is only printed and the panel is built with an empty
        // table.
        try {
            this.loadMessages();
        } catch (RemoteException e) {
            throw e;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        JPanel buttonPanel = new JPanel();

        this.refreshButton.addActionListener(this);
        buttonPanel.add(this.refreshButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        this.add(new JLabel("Messages"));
        this.add(new JScrollPane(new JTable(this.queueModel)));
        this.add(buttonPanel);
        this.refreshButton.setToolTipText("Refreshes the displayed info");
    }

    public void valueChanged(ListSelectionEvent event) {
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == this.refreshButton) {
            try {
                // On failure, the previously loaded messages stay displayed and an error is reported.
                this.queueModel._ase(this.interactor._ei());
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this,
                        "Could not refresh the queue; the messages shown may be out of date.\n" + ioe.getMessage(),
                        "Refresh failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Called from the constructor, so an override in a subclass runs before that subclass's own
     * field initializers.
     */
    protected void loadMessages() throws IOException {
        this.queueModel._ase(this.interactor._ei());
    }
}
