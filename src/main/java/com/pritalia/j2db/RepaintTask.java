/*
 * Repaints the UI component of the form held by the given FocusRequestTask2.
 */
package com.pritalia.j2db;

import java.awt.Component;

class RepaintTask implements Runnable {
  final FocusRequestTask2 task;

  RepaintTask(FocusRequestTask2 task)
  {
    this.task = task;
  }
  
  public void run()
  {
    ((Component)task.form.getFormUI()).repaint();
  }
}
