/*
 * Represents one HTTP application in the server tree as a directory node over the application
 * administrator's file context, labelled by its name. Its popup menu offers start, stop,
 * configure, reassemble and remove, and each action receives this node. The node can also open the
 * web application assembler over the same file context, and a fixed-size properties frame built
 * around HttpApplicationConfigPanel. openAssembler and dispose show remote failures to the user,
 * while showPropertiesFrame only prints them.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.webappassembler.WebAppAssembler;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.gui.server.http.HttpApplicationConfigPanel;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.http.StartHttpApplicationAction;
import com.dorbevel.gui.server.http.StopHttpApplicationAction;
import com.dorbevel.gui.server.http.ConfigureHttpApplicationAction;
import com.dorbevel.gui.server.http.ReassembleHttpApplicationAction;
import com.dorbevel.naming.ContextContainer;

import java.awt.Image;
import java.awt.Toolkit;
import java.rmi.RemoteException;

import javax.naming.NamingException;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class HttpApplicationTreeNode extends ContextDirectoryNode implements Disposable, BeanItem
{
    protected String name;
    protected HttpApplicationInteractor interactor;

    public String toString()
    {
        return name;
    }

    public JPopupMenu createPopupMenu(Object[] objects)
    {
        // Titled with toString, which is the application name. A separator divides start and stop
        // from configure, reassemble and remove.
        JPopupMenu rc = new JPopupMenu(toString());
        StartHttpApplicationAction startMi = new StartHttpApplicationAction(this, "Start");

        StopHttpApplicationAction stopMi = new StopHttpApplicationAction(this, "Stop");

        ConfigureHttpApplicationAction propMi = new ConfigureHttpApplicationAction(this, "Configure");

        ReassembleHttpApplicationAction reMi = new ReassembleHttpApplicationAction(this, "Reassemble");

        rc.add(startMi);
        rc.add(stopMi);
        rc.addSeparator();
        rc.add(propMi);
        rc.add(reMi);
        rc.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"),
                new RemoveAction("Remove", this)));
        return rc;
    }


    /**
     * Overridable hook for the properties frame's content, given this node's interactor.
     */
    protected JPanel createConfigPanel() throws RemoteException, InstantiationException
    {
        return new HttpApplicationConfigPanel(interactor);
    }

    public void openAssembler()
    {
        try {
            // The assembler is created with a null owner and gets an adapter over the
            // administrator's file context. A remote failure is reported to the user in a dialog.
            WebAppAssembler assembler = new WebAppAssembler(null, name,
                    new FileContextAdapter(interactor.getAdministrator().getFileContext()));
            assembler.setVisible(true);
        } catch (RemoteException rex) {
            rex.printStackTrace();
            ComponentUtils.showError(rex, ComponentUtils.findParentComponent(this));
        }
    }

    /**
     * After pack, the frame is sized from its preferred size plus its insets. A preferred size of
     * 300 by 200 with insets of 4 left, 4 right, 24 top and 4 bottom gives 308 by 228. The frame
     * is then made unresizable.
     */
    public void showPropertiesFrame()
    {
        try {
            JFrame propertiesFrame = new JFrame("HTTP properties");
            JPanel configPanel = createConfigPanel();
            propertiesFrame.setContentPane(configPanel);
            Toolkit tk = Toolkit.getDefaultToolkit();
            Image image = tk.getImage(getClass().getClassLoader().getResource("icons/webservice.gif"));
            propertiesFrame.setIconImage(image);
            propertiesFrame.pack();
            double width = propertiesFrame.getPreferredSize().getWidth() + propertiesFrame.getInsets().right +
                    propertiesFrame.getInsets().left;
            double height = propertiesFrame.getPreferredSize().getHeight() + propertiesFrame.getInsets().top +
                    propertiesFrame.getInsets().bottom;
            propertiesFrame.setSize((int)width, (int)height);
            propertiesFrame.show();
            propertiesFrame.setResizable(false);
            propertiesFrame.setVisible(true);
        } catch (RemoteException rex) {
            rex.printStackTrace();
        } catch (InstantiationException iex) {
            iex.printStackTrace();
        }
    }

    public void dispose()
    {
        try {
            interactor.deploy();
        } catch (Exception ex) {
            // Errors are shown in a dialog placed relative to this node's parent component.
            ComponentUtils.showError(ex, ComponentUtils.findParentComponent(this));
        }
    }

    public String getNodeType()
    {
        return "httpApplication";
    }

    public HttpApplicationInteractor getInteractor()
    {
        return interactor;
    }

    public HttpApplicationTreeNode(TreeModelListener listener, TreeNode parent, String newName, HttpApplicationInteractor i) throws NamingException,
            RemoteException
    {
        // The interactor is used before the fields are set, so it must not be null. A remote or
        // naming failure from the file context aborts construction.
        super(listener, parent, new ContextContainer(new FileContextAdapter(i.getAdministrator().getFileContext())), null);
        name = newName;
        interactor = i;
    }
}
