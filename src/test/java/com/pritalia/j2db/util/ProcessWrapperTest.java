package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A program run in the process panel: the line entered in its input field reaches the program, and the program's
 * output is shown in the panel.
 */
public class ProcessWrapperTest
{
	@Test
	public void enteredLineReachesProgramAndOutputIsShown() throws Exception
	{
		ProcessWrapper wrapper = new ProcessWrapper();
		wrapper.start("head", "-n", "1");
		SwingUtilities.invokeAndWait(() -> {
			wrapper.getInputField().setText("quince");
			wrapper.getInputField().postActionEvent();
		});
		assertEquals(0, wrapper.waitFor());
		assertEquals("quince\n", wrapper.getOutput());
		SwingUtilities.invokeAndWait(() -> assertEquals("quince\n", wrapper.getOutputArea().getText()));
	}
}
