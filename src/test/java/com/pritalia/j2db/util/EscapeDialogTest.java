/*
 * Builds each window on the event thread through invokeAndWait and checks it there. Escape is
 * pressed by dispatching a key event straight to the dialog's root pane. The memory panel is
 * double clicked by dispatching a mouse event. The task pool test waits on a latch, then reads the
 * pool's counters.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The client's small windows under a display: an escape dialog closed by its escape key, the memory panel filled by a
 * double click, the task pool running its tasks through its handler.
 */
public class EscapeDialogTest
{
	@Test
	public void escapeClosesDialogOfFrameAndOfDialog() throws Exception
	{
		// An assertion that fails inside the Runnable is rethrown by invokeAndWait, wrapped in an
		// InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			DialogController controller = new DialogController(frame, "escape", false, new JLabel("escape"));
			JDialog dialog = controller.getDialog();
			// A frame owner yields a FrameEscapeDialog, while the dialog owner used below yields a
			// DialogEscapeDialog whose owner is that dialog.
			assertTrue(dialog instanceof FrameEscapeDialog);
			controller.showDialog();
			assertTrue(dialog.isVisible());
			pressEscape(dialog);
			assertFalse(dialog.isVisible());

			JDialog inner = new DialogController(dialog, "escape_inner", false, new JLabel()).getDialog();
			assertTrue(inner instanceof DialogEscapeDialog);
			assertEquals(dialog, inner.getOwner());
			inner.setVisible(true);
			pressEscape(inner);
			assertFalse(inner.isVisible());
			frame.dispose();
		});
	}

	private static void pressEscape(JDialog dialog)
	{
		// The event goes to the root pane directly, so no window needs keyboard focus for escape
		// to reach the dialog's key binding.
		dialog.getRootPane().dispatchEvent(new KeyEvent(dialog.getRootPane(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	public void doubleClickFillsMemoryPanel() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			ContentPanel panel = new ContentPanel();
			ActionPanel actionPanel = (ActionPanel)panel.getComponent(0);
			assertEquals(null, actionPanel.content);
			// A click count of 2 makes this a double click at point (1, 1) of the panel.
			actionPanel.dispatchEvent(new MouseEvent(actionPanel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
			assertNotNull(actionPanel.content);
			// The text has the form used memory and total memory in kilobytes, for example "1234K
			// / 8192K".
			assertTrue(actionPanel.content.getText(), actionPanel.content.getText().matches("\\d+K / \\d+K"));
			panel.activate();
			assertTrue(actionPanel.isActive());
			panel.deactivate();
			assertFalse(actionPanel.isActive());
		});
	}

	@Test
	public void poolRunsTasksThroughHandler() throws Exception
	{
		TaskThreadPool pool = new TaskThreadPool(2);
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(3);
		pool.addTask(done::countDown);
		// This task throws. The latch counts 3 and the pool gets three counting tasks, so the
		// await only passes if the pool keeps running tasks after one fails.
		pool.addTask(() -> {
			throw new IllegalStateException("escape");
		});
		pool.addTask(done::countDown);
		pool.addTask(done::countDown);
		assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
		// The latch opens inside the last task, before that task returns, so the pause gives the
		// workers time to update their counts before they are read.
		Thread.sleep(100);
		assertEquals(0, pool.getPendingCount());
		assertEquals(0, pool.getActiveCount());
	}
}
