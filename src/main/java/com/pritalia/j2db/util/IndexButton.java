/*
 * Compact numbered button that reports its fixed index to registered IntCallback listeners when
 * clicked. The constructor registers the button as its own ActionListener, and actionPerformed
 * forwards the index to each listener in the order they were added.
 */
package com.pritalia.j2db.util;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;

class IndexButton extends JButton implements ActionListener {

	private final int index;
	private Vector listeners;

	public IndexButton(int index) {
    super(new Integer(index).toString());
    this.index = index;
	Insets margin = new Insets(0,0,0,0);
	this.setMargin(margin);
	this.setPreferredSize(new Dimension(40,22));
	addActionListener(this);
  }

	public void actionPerformed(ActionEvent e) {
    // The list is null until the first addListener, so clicks before then notify no one.
    if (listeners != null) for (int i = 0; i < listeners.size(); i++) ((IntCallback)listeners.elementAt(i)).accept(index);
  }

  public void addListener(IntCallback listener) {
    // The list is created lazily; resetListeners replaces it with an empty one.
    if (listeners == null) listeners = new Vector(1,1);
    listeners.addElement(listener);
  }

  public void removeListener(IntCallback listener) {
    if (listeners != null) listeners.removeElement(listener);
  }

  public void resetListeners() {
    listeners = new Vector(1,1);
  }
}
