/*
 * Routes the window's closing request to the exit call of the Assembler handed to the constructor.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.Assembler;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/*
* Class for closing the Assembler Window.
*
*/
public final class AssemblerWindowCloser extends WindowAdapter {
    final Assembler assembler;

    /**
     * Only the closing request is handled; every other window event keeps the empty behaviour
     * inherited from WindowAdapter.
     */
    public final void windowClosing(WindowEvent event) {
        this.assembler.exit();
    }

    public AssemblerWindowCloser(Assembler assembler) {
        this.assembler = assembler;
    }
}
