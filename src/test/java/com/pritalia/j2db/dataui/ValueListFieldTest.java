package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;

import com.pritalia.j2db.dataprocessing.DataListModel;
import com.pritalia.j2db.dataprocessing.FoundSet;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A popup field with a value list read from a table (shown: the names, real: the codes) shows the name of the record's code, and a name
 * typed into it puts that name's code in the record.
 */
public class ValueListFieldTest
{
	@Test
	public void typedShownValueGoesToRecordAsRealValue() throws Exception
	{
		final DataUiFixture fixture = new DataUiFixture();
		final JFrame frame = new JFrame();
		try
		{
			final FoundSet foundSet = fixture.fsm.getSharedFoundSet(fixture.table);
			final DataPopupField field = new DataPopupField(null);
			field.setValueList(new DataListModel(fixture.fsm, fixture.table, "name", "code"));
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					field.setDataProviderID("code");
					foundSet.addDisplay(field);
					frame.getContentPane().add(field, BorderLayout.NORTH);
					frame.setSize(300, 100);
					frame.setVisible(true);
				}
			});
			fixture.robot.waitForIdle();
			assertEquals("the record's code 20 shown by its name", "beta", field.getText());

			fixture.click(field, 5, field.getHeight() / 2);
			fixture.robot.keyPress(KeyEvent.VK_CONTROL);
			fixture.robot.keyPress(KeyEvent.VK_A);
			fixture.robot.keyRelease(KeyEvent.VK_A);
			fixture.robot.keyRelease(KeyEvent.VK_CONTROL);
			for (int key : new int[] { KeyEvent.VK_G, KeyEvent.VK_A, KeyEvent.VK_M, KeyEvent.VK_M, KeyEvent.VK_A, KeyEvent.VK_ENTER })
			{
				fixture.robot.keyPress(key);
				fixture.robot.keyRelease(key);
			}
			fixture.robot.waitForIdle();

			assertEquals("gamma's code in the record", 10, ((Number)foundSet.getRecord(0).getValue("code")).intValue());
		}
		finally
		{
			frame.dispose();
			fixture.close();
		}
	}
}
