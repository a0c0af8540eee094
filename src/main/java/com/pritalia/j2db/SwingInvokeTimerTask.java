package com.pritalia.j2db;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Runs the task on the Swing event thread when the timer fires.
 **/
class SwingInvokeTimerTask extends TimerTask {
	SwingInvokeTimerTask(CoalescedTask task)
	{
		this.task = task;
	}

	@Override
	public void run() { //begin public void run()
        SwingUtilities.invokeLater( this.task );
    } //end public void run()
	
	//Members
	final CoalescedTask task;
} //end class SwingInvokeTimerTask
