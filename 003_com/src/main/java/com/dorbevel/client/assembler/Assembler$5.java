/*
 * Swing action that, when fired, calls showHelp on the AssemblerFrame supplied at construction.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.AssemblerFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class Assembler$5 extends AbstractAction
        {
          public final AssemblerFrame this$0;

          public Assembler$5(AssemblerFrame frame, String s)
          {
            // The string becomes the action's name through AbstractAction, so components bound to
            // this action show it as their text.
            super(s);
            this$0 = frame;
          }

          public void actionPerformed(ActionEvent ev)
          {
            this$0.showHelp();
          }
        }
