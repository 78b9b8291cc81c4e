/*
 * Shows a TagLibraryArchive as an assembler tree whose root node leads to a TaglibPanel editor.
 * _gf rebuilds the tree model and the editor for a given archive, and _kk and _gk rely on the root
 * node and the editor it creates.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel._ms;
import com.dorbevel._ow;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

public class TaglibAssemblerPanel extends AssemblerPanel {

    protected TagLibraryArchive tagLibraryArchive;
    protected JPanel taglibPanel;

    public TaglibAssemblerPanel(TagLibraryArchive apps, boolean deployment) {
        super(deployment);
        tagLibraryArchive = apps;
        _aa();
    } //TaglibAssemblerPanel

    public void _gf(TagLibraryArchive apps)
        throws InstantiationException
    {
        tagLibraryArchive = apps;
        // The listener is created before the new model exists and is only connected to it through
        // _db after the model is set on the tree.
        _ms treeListener = new _ms(tree);
        rootNode = new _ow(null, treeListener, apps, apps._gm());
        treeModel = new DefaultTreeModel(rootNode);
        tree.setModel(treeModel);
        treeListener._db(treeModel);
        tree.revalidate();
        taglibPanel = new TaglibPanel( apps, false );
        _kl(taglibPanel, null);
    }

    @Override
    public JComponent _kk(Object pNode) {
        // Every node of the root type maps to the single editor made in _gf; other nodes go to the
        // superclass.
        if(pNode instanceof _ow) {
            return taglibPanel;
        } else {
            return super._kk(pNode);
        }
    }

    public void _gk(Context ctx) {
        ((_ow) rootNode)._gk(ctx);
    }

}
