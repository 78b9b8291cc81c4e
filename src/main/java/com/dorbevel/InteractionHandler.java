/*
 * Turns error-handler callbacks into modal Swing dialogs and reports whether processing should
 * continue.
 */
package com.dorbevel;

import com.dorbevel.util.ErrorHandler;

import java.awt.Component;

import javax.swing.JOptionPane;

public class InteractionHandler implements ErrorHandler, Runnable
{
  private Component parent;
  private String message;
  private int severity;
  private boolean result;

  /**
   * Each message gets a fresh handler, so this instance's fields are never overwritten. run
   * executes on the calling thread and its result is returned directly.
   */
  public boolean handleEvent(String msg,int severity)
  { InteractionHandler h=new InteractionHandler(parent, msg, severity);
    h.run();
    return h.result;
  }

  public void run()
  { // severity 3 is critical, 2 is an error, anything else a warning
    if (severity==3)
    { JOptionPane.showMessageDialog(parent, message,
                                    "Critical error", JOptionPane.ERROR_MESSAGE);
      result=false;
    }
    else
    { result=
        (JOptionPane.showConfirmDialog(parent, message+". Continue?",
                                      severity==2?"Error":"Warning",
                                      JOptionPane.YES_NO_OPTION,
                                      severity==2
                                        ? JOptionPane.ERROR_MESSAGE
                                        : JOptionPane.WARNING_MESSAGE)==0);
    }
  }

  public InteractionHandler(Component parent)
  { this.parent=parent;
  }

  public InteractionHandler(Component parent,String message,int severity)
  { this.parent=parent;
    this.message=message;
    this.severity=severity;
  }
}
