/*
 * Forwards each action event to the host's primary action, ignoring the event itself.
 */
package com.dorbevel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrimaryActionListener implements ActionListener
{
  final ActionHost owner;

  PrimaryActionListener(ActionHost owner){
    this.owner = owner;
  }
  
  public void actionPerformed(ActionEvent event){
    owner.performPrimary();
  }
}
