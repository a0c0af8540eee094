/*
 * Drives two data fields in a real frame with the robot, so typed keys land in the shared
 * foundset's first record. The edit record list's stopEditing then writes them to PostgreSQL,
 * which the test checks by reading the row back through the fixture's own JDBC connection. A
 * second test sets an over-long value straight on a record and expects the refused save to leave
 * the record, the edit list and the database as they were. Each test builds its own fixture and
 * closes it in finally.
 */
package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataprocessing.IRecordInternal;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A value typed into a data field goes, on Enter, to the selected record, and stopping the editing saves it in the database; a save
 * the database refuses leaves the record edited.
 */
public class DataFieldCommitTest
{
	@Test
	public void typedValueGoesToRecordAndDatabase() throws Exception
	{
		final DataUiFixture fixture = new DataUiFixture();
		final JFrame frame = new JFrame();
		try
		{
			final FoundSet foundSet = fixture.fsm.getSharedFoundSet(fixture.table);
			final DataField field = new DataField(null);
			final DataField codeField = new DataField(null);
			// Components are built and shown on the event thread, and invokeAndWait blocks until
			// then, so the robot finds the frame on screen.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					field.setDataProviderID("name");
					foundSet.addDisplay(field);
					frame.getContentPane().add(field, BorderLayout.NORTH);
					codeField.setDataProviderID("code");
					foundSet.addDisplay(codeField);
					frame.getContentPane().add(codeField, BorderLayout.SOUTH);
					frame.setSize(300, 100);
					frame.setVisible(true);
				}
			});
			// Lets the foundset's display updates settle before the field's text is read; the
			// first record's name is expected to be the fixture's 'beta'.
			fixture.robot.waitForIdle();
			assertEquals("the first record's value shown", "beta", field.getText());

			// Enter ends the typing; the asserts below show the value reaches the record but not
			// yet the database.
			replaceText(fixture, field, KeyEvent.VK_D, KeyEvent.VK_E, KeyEvent.VK_L, KeyEvent.VK_T, KeyEvent.VK_A, KeyEvent.VK_ENTER);

			assertEquals("typed value in the record", "delta", foundSet.getRecord(0).getValue("name"));
			assertEquals("not saved before the editing stops", "beta", fixture.nameInDatabase(1));
			fixture.fsm.getEditRecordList().stopEditing(false);
			assertFalse(fixture.fsm.getEditRecordList().isEditing());
			assertEquals("saved through the data server", "delta", fixture.nameInDatabase(1));

			// a number field emptied gives no value, which is saved as NULL
			replaceText(fixture, codeField, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_ENTER);
			// The record holds null, not an empty string, for the emptied integer column.
			assertEquals(null, foundSet.getRecord(0).getValue("code"));
			// stopEditing returns true when the save succeeds; the second test expects false for a
			// refused one.
			assertTrue("saved", fixture.fsm.getEditRecordList().stopEditing(false));
			assertEquals(null, fixture.codeInDatabase(1));
		}
		finally
		{
			frame.dispose();
			fixture.close();
		}
	}

	/**
	 * Clicks into the field, selects its text and types the keys over it.
	 */
	private static void replaceText(DataUiFixture fixture, DataField field, int... keys) throws Exception
	{
		// The click at x = 5, half the height, gives the field focus; Ctrl+A then selects its
		// text, so the keys replace it instead of being added to it.
		fixture.click(field, 5, field.getHeight() / 2);
		fixture.robot.keyPress(KeyEvent.VK_CONTROL);
		fixture.robot.keyPress(KeyEvent.VK_A);
		fixture.robot.keyRelease(KeyEvent.VK_A);
		fixture.robot.keyRelease(KeyEvent.VK_CONTROL);
		for (int key : keys)
		{
			fixture.robot.keyPress(key);
			fixture.robot.keyRelease(key);
		}
		fixture.robot.waitForIdle();
	}

	@Test
	public void failedSaveKeepsRecordEdited() throws Exception
	{
		DataUiFixture fixture = new DataUiFixture();
		try
		{
			FoundSet foundSet = fixture.fsm.getSharedFoundSet(fixture.table);
			IRecordInternal record = foundSet.getRecord(0);
			StringBuilder tooLong = new StringBuilder();
			// Appends until the length is 51, one more than the varchar(50) of the name column, so
			// PostgreSQL refuses the update.
			while (tooLong.length() <= 50)
			{
				tooLong.append("x");
			}
			record.setValue("name", tooLong.toString());

			assertFalse("the database refuses the value", fixture.fsm.getEditRecordList().stopEditing(false));
			// Both the record and the edit list must still be editing, so a later stopEditing can
			// try the save again.
			assertTrue("still edited, to be saved again", record.isEditing() && fixture.fsm.getEditRecordList().isEditing());
			assertEquals(tooLong.toString(), record.getValue("name"));
			assertEquals("beta", fixture.nameInDatabase(1));
		}
		finally
		{
			fixture.close();
		}
	}
}
