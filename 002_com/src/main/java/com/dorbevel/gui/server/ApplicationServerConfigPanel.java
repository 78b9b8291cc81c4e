/*
 * Edits a server's classpath entries, log paths and log mail addresses in two settings tabs. The
 * constructor loads each list over the interactor and keeps it next to a copy, and the tables edit
 * only the copies. _me sends back each list whose copy no longer equals the loaded original. If
 * any list was sent, it then calls store once.
 */
package com.dorbevel.gui.server;

import com.dorbevel.gui.ListTableModel;
import com.dorbevel.gui.TabbedSettingsPanel;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ApplicationServerConfigPanel extends TabbedSettingsPanel
{
  protected ApplicationServerInteractor interactor;

  protected List libraryPaths, modifiedLibraryPaths;
  protected List logPaths, modifiedLogPaths;
  protected List logMails, modifiedLogMails;

  /**
   * The lists are fetched through remote calls, so a RemoteException here ends construction before
   * any tab is added.
   */
  public ApplicationServerConfigPanel(JFrame frame, ApplicationServerInteractor interactor) throws RemoteException
  {
    super(frame);
    this.interactor = interactor;

    libraryPaths = interactor._cq().getDefaultApplication().getLibraryPaths();
    modifiedLibraryPaths = new ArrayList(libraryPaths);

    logPaths = interactor._cq().getLogPaths();
    modifiedLogPaths = new ArrayList(logPaths);

    logMails = interactor._cq().getLogMails();
    modifiedLogMails = new ArrayList(logMails);

    _kob("Classpath", createScrollPane(new ListTableModel(modifiedLibraryPaths, "Classpaths", false), 200, 400));
    _kob("Logging", createLoggingPanel());
  }

  public JPanel createLoggingPanel()
  {
    JPanel panel = new JPanel();
    // The grid gives two rows of equal height, with log paths on top and mail addresses below.
    panel.setLayout(new GridLayout(2, 1));

    JScrollPane scrollPane = createScrollPane(new ListTableModel(modifiedLogPaths, "Paths", false), 200, 200);
    panel.add(scrollPane);

    scrollPane = createScrollPane(new ListTableModel(modifiedLogMails, "Mail addresses", false), 200, 200);
    panel.add(scrollPane);

    panel.setMinimumSize(new Dimension(20, 20));
    return panel;
  }

  /**
   * Static so it can size a scroll pane for any table model; here the panes are 200 wide and 400
   * or 200 tall.
   */
  public static JScrollPane createScrollPane(TableModel model, int width, int height)
  {
    JScrollPane scrollPane = new JScrollPane(new JTable(model));
    scrollPane.setPreferredSize(new Dimension(width, height));
    return scrollPane;
  }

  /**
   * If only a mail address was added, just setLogMails and store run. The loaded originals are not
   * replaced, so a later call compares against the values read at construction. An IOException,
   * which includes RemoteException, shows its message, and setters already called are not undone.
   */
  public void _me()
  {
    boolean modified = false;

    try
    {
      if (!modifiedLibraryPaths.equals(libraryPaths))
      {
        interactor._cq().getDefaultApplication().setLibraryPaths(modifiedLibraryPaths);
        modified = true;
      }
      if (!modifiedLogPaths.equals(logPaths))
      {
        interactor._cq().setLogPaths(modifiedLogPaths);
        modified = true;
      }
      if (!modifiedLogMails.equals(logMails))
      {
        interactor._cq().setLogMails(modifiedLogMails);
        modified = true;
      }

      if (modified)
        interactor._cq().store();
    }
    catch (IOException e)
    {
      JOptionPane.showMessageDialog(frame, e.getMessage());
    }
  }
}
