/*
 * Queues Runnables to run one after another on the event dispatch thread. schedule appends each
 * task to the chain ending at pending and starts it only when the previous task has already
 * finished; otherwise the previous task posts it when done.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.Pair;

import javax.swing.SwingUtilities;

/**
 * Chains runnables so that they are executed one after another on the event dispatch thread.
 */
public class CoalescingInvoker 
{
  CoalescedTask pending;
  
  final RuntimeFlags owner;

  public CoalescingInvoker(RuntimeFlags owner)
  {
    this.owner = owner;
    pending = null;
  }
  
  
  public void schedule(Runnable task)
  {
    boolean startBackgroundTask = false;
    synchronized (this)
    {
      if (this.pending == null)
      {
        pending = new CoalescedTask(this, task);
        startBackgroundTask = true;
        if (FlattenedSolution.flowFlag != 0)
        {
          Pair<CoalescedTask,Boolean> r = pending.append(task);
          pending = r.getLeft();
          startBackgroundTask = r.getRight();
        }
      }
      else
      {
        Pair<CoalescedTask,Boolean> r = pending.append(task);
        pending = r.getLeft();
        startBackgroundTask = r.getRight();
      }
    }
    // On the event dispatch thread the task runs at once; from any other thread it is posted with
    // invokeLater.
    if (startBackgroundTask)
    {
      if (SwingUtilities.isEventDispatchThread())
      {
        pending.run();
        if (FlattenedSolution.flowFlag == 0) return;
      }
      SwingUtilities.invokeLater(pending);
    }
  }
}
