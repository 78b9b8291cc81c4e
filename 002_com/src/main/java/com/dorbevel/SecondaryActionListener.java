/*
 * Forwards each action event to the host's secondary action, ignoring the event itself.
 */
package com.dorbevel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SecondaryActionListener implements ActionListener
{
  final ActionHost owner;

  SecondaryActionListener(ActionHost owner){
    this.owner = owner;
  }
  
  public void actionPerformed(ActionEvent event){
    owner.performSecondary();
  }
}
