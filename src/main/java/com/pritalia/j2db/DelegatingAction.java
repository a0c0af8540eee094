/*
 * Swing action that forwards every actionPerformed event unchanged to its ActionHandler's
 * handleAction.
 */
package com.pritalia.j2db;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DelegatingAction extends AbstractAction {
  final ActionHandler target;

  DelegatingAction(ActionHandler target)
  {
    this.target = target;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    target.handleAction(e);
  }
}
