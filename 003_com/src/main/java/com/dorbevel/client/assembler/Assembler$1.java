/*
 * Swing action that, when fired, calls createNewDocument on the AssemblerFrame it was given at
 * construction.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.AssemblerFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class Assembler$1 extends AbstractAction
        {
          public final AssemblerFrame this$0;

          public Assembler$1(AssemblerFrame frame, String s)
          {
            // AbstractAction stores this string as the action's name, which buttons and menu items
            // show as their label.
            super(s);
            this$0 = frame;
          }

          public void actionPerformed(ActionEvent ev)
          {
            this$0.createNewDocument();
          }
        }
