/*
 * Swing action that forwards each firing to saveDocument on its AssemblerFrame with the flag
 * false.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.AssemblerFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class Assembler$3 extends AbstractAction
        {
          public final AssemblerFrame this$0;

          public Assembler$3(AssemblerFrame frame, String s)
          {
            super(s);
            this$0 = frame;
          }

          public void actionPerformed(ActionEvent ev)
          {
            // Assembler$4 calls this same method with true, so the flag is the only difference
            // between the two actions.
            this$0.saveDocument(false);
          }
        }
