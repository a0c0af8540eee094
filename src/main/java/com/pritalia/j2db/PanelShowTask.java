/*
 * Runnable that adds a FloatingPanel, built from the image URL in args[0] and the auto-hide value
 * in args[3], to the main frame's modal layer at the given size.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.Utils;

import java.net.URL;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

class PanelShowTask implements Runnable {
  final ClientContext owner;
  final Object[] args;
  final int width;
  final int height;
  
  PanelShowTask(ClientContext owner, Object[] args, int width, int height)
  {
    this.owner = owner;
    this.args = args;
    this.width = width;
    this.height = height;
  }
  
  public void run()
  {
    URL imgUrl = (URL) args[0];
    int autoHide = Utils.getAsInteger(args[3]);
    
    JPanel tip = 
        new FloatingPanel(owner.client, imgUrl, autoHide);
    tip.setSize(width, height);
    // Places the panel 30 pixels inside the frame's right edge and 60 pixels from the top.
    tip.setLocation(owner.client.mainFrame.getWidth() - tip.getWidth() - 30, 60);
    owner.client.mainFrame.getRootPane().getLayeredPane().add(tip, JLayeredPane.MODAL_LAYER); 
  }
}
