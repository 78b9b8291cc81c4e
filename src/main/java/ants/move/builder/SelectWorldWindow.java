/*
 * Builds an AWT frame with a world list and a place list, both filled from the remote builder.
 * Worlds are fetched once in the constructor. Places are fetched through listPlaces for the first
 * world, and again each time the world selection changes. OK copies both current selections into
 * the item and disposes the frame.
 */
package ants.move.builder;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * Lets the user choose the world and place a link leads to; OK stores them in the link item as
 * its "world" and "place" properties.
 */
public class SelectWorldWindow {
  public Frame window;
  Choice worlds = new Choice();
  Choice places = new Choice();
  Item item;
  MOVEBuilderRemote comp;

  public SelectWorldWindow(Item item, MOVEBuilderRemote comp) {
    this.item = item;
    this.comp = comp;
    window = new Frame("Link destination");
    // Three rows of two cells fill row by row, so the OK button takes the first cell of the last
    // row and the sixth cell stays empty.
    window.setLayout(new GridLayout(3, 2));
    window.add(new Label("World:"));
    window.add(worlds);
    window.add(new Label("Place:"));
    window.add(places);
    Button button = new Button("OK");
    window.add(button);
    try {
      Vector names = comp.getWorlds();
      for (int i = 0; i < names.size(); i++) {
        worlds.addItem((String) names.elementAt(i));
      }
      // An AWT Choice selects its first added item, so this lists the places of the first world.
      // If getWorlds throws, this call is skipped and the place list stays empty.
      listPlaces();
    } catch (Exception e) {
      System.err.println("[MOVEBuilder] - Unable to list the worlds: " + e);
    }
    worlds.addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            listPlaces();
          }
        });
    button.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            b_actionPerformed(e);
          }
        });
    window.setSize(250, 120);
    window.setVisible(true);
  }

  void listPlaces() {
    // Cleared first so the previous world's places do not stay behind; if the remote call then
    // fails, the list is left empty.
    places.removeAll();
    try {
      Vector names = comp.getPlaces(worlds.getSelectedItem());
      for (int i = 0; i < names.size(); i++) {
        places.addItem((String) names.elementAt(i));
      }
    } catch (Exception e) {
      System.err.println("[MOVEBuilder] - Unable to list the places: " + e);
    }
  }

  public void b_actionPerformed(ActionEvent e) {
    item.addProperty("world", worlds.getSelectedItem());
    item.addProperty("place", places.getSelectedItem());
    window.dispose();
  }
}
