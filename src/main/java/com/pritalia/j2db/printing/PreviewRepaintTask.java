/*
 * Wraps one repaint call so it can be passed wherever a Runnable is expected.
 */
package com.pritalia.j2db.printing;

// Repaints the preview panel.
class PreviewRepaintTask implements Runnable
{
	PreviewRepaintTask(FormPreviewPanel panel)
	{
		this.panel = panel;
	}

	public void run()
	{
		panel.repaint();
	}
	
	final FormPreviewPanel panel;
}
