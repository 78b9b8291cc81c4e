/*
 * Swing action that forwards each firing to saveDocument on its AssemblerFrame with the flag true.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.AssemblerFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class Assembler$4 extends AbstractAction
        {
          public final AssemblerFrame this$0;

          public Assembler$4(AssemblerFrame frame, String s)
          {
            super(s);
            this$0 = frame;
          }

          public void actionPerformed(ActionEvent ev)
          {
            // Assembler$3 passes false to the same method, so the two actions differ only in this
            // argument.
            this$0.saveDocument(true);
          }
        }
