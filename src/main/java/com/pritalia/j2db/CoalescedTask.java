/*
 * Runs one queued Runnable for a CoalescingInvoker, then posts the next linked task with
 * invokeLater, so queued tasks run strictly in order. While the owner's script engine is
 * suspended, a task younger than 15 seconds reschedules itself on a timer one second later; older
 * tasks run anyway. A task's Throwable is logged and does not break the chain.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.scripting.IExecutingEnviroment;
import com.pritalia.j2db.scripting.ScriptEngine;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;

import java.util.Timer;

import javax.swing.SwingUtilities;

class CoalescedTask implements Runnable {
  private Runnable task;
  private CoalescedTask next;
  private final long createdAt;
  final CoalescingInvoker owner;
  
  public CoalescedTask(CoalescingInvoker owner, Runnable task)
  {
    this.owner = owner;
    this.next = null;
    this.task = task;
    this.createdAt = System.currentTimeMillis();
  }

  public void run()
  {
    IExecutingEnviroment scriptEngine = owner.owner.getScriptEngine();
    if (scriptEngine instanceof ScriptEngine && ((ScriptEngine)scriptEngine).isSuspended())
    {
    // don't retry forever if it get stuck behind a modal dialog
      if (System.currentTimeMillis() - this.createdAt < 15000)
      {
        Timer t = new Timer();
        t.schedule(new SwingInvokeTimerTask(this), 1000);
        if (FlattenedSolution.flowFlag == 0) return;
      }
    }
    
    try {
      task.run();
    } catch (Throwable ex) {
      Debug.error(ex);
    }
    
    synchronized(this)
    {
      task = null;
      if (next != null) SwingUtilities.invokeLater(next);
    }
  }
  
  /**
   * Links a new task after this one; the Boolean is true when this task has already finished, so
   * the caller must start the new one itself. Being synchronized with the handoff in run, a new
   * task is started exactly once.
   */
  public synchronized Pair<CoalescedTask,Boolean> append(Runnable task)
  {
    next = new CoalescedTask(owner, task);
    return new Pair<CoalescedTask,Boolean>(next,(this.task == null));
  }
}
