/*
 * Drives the media import dialog with a memory repository holding two solutions. Importing a file
 * adds a media with the file's name and bytes to the client's open solution. Importing that media
 * into the other solution adds a copy with a new id. Escape hides the dialog and marks it
 * cancelled each time, but leaves the imported media in place. Imports run through invokeLater
 * while the test thread polls the dialog's media model.
 */
package com.pritalia.j2db.property;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.FlattenedSolution;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.MemoryRepository;
import com.pritalia.j2db.persistence.Media;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.util.UUID;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The media import dialog: a file read into a new media of the open solution while the dialog shows it, a media copied
 * into a solution, and the dialog cancelled by its escape key.
 */
public class MediaImportDialogTest
{
	@Test
	public void importsFileAndMediaThenEscapeCancels() throws Exception
	{
		MemoryRepository repository = new MemoryRepository();
		// Created through the inherited repository methods; the stub's own lookups would return
		// null.
		final Solution active = (Solution)repository.createNewRootObject("media_active", IRepository.SOLUTIONS, 1, UUID.randomUUID());
		Solution other = (Solution)repository.createNewRootObject("media_other", IRepository.SOLUTIONS, 2, UUID.randomUUID());
		File file = File.createTempFile("media", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });

		J2DBClient client = new J2DBClient()
		{
			{
				// The instance initializer sets the client's open solution, which the file import
				// writes into.
				solution = active;
			}
		};
		// A one-element array, so the lambdas can assign the dialog.
		final MediaImportDialog[] dialog = new MediaImportDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new MediaImportDialog(client, new JDialog(new JFrame())));
		// invokeLater, not invokeAndWait, so the test thread can poll and press escape while the
		// dialog is showing.
		SwingUtilities.invokeLater(() -> dialog[0].importFiles(new File[] { file }));
		waitForMedia(dialog[0], 1);
		pressEscape(MediaImportDialog.getDialog(dialog[0]));
		// Cancelling the dialog does not undo the import already made.
		assertTrue(dialog[0].isUserCanceled());
		List<Media> medias = medias(active);
		assertEquals(1, medias.size());
		assertEquals(file.getName(), medias.get(0).getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, medias.get(0).getMediaData());

		SwingUtilities.invokeLater(() -> {
			try
			{
				// The array of size 1 fits the single media.
				dialog[0].importMedias(new FlattenedSolution(other), medias.toArray(new Media[1]));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// The model is not reset between imports, so it now holds 2 entries: the file's media and
		// the copy.
		waitForMedia(dialog[0], 2);
		pressEscape(MediaImportDialog.getDialog(dialog[0]));
		List<Media> copied = medias(other);
		assertEquals(1, copied.size());
		assertEquals(file.getName(), copied.get(0).getName());
		// The copy gets its own id while keeping the name and bytes.
		assertFalse(copied.get(0).getID() == medias.get(0).getID());
		assertArrayEquals(new byte[] { 1, 2, 3 }, copied.get(0).getMediaData());
	}

	private static void waitForMedia(MediaImportDialog dialog, int count) throws Exception
	{
		// Polls at most 100 times 50 ms, about 5 seconds, until the model holds count entries and
		// the dialog is visible.
		for (int i = 0; i < 100 && (dialog.getMediaModel().getSize() < count || !MediaImportDialog.getDialog(dialog).isVisible()); i++)
			Thread.sleep(50);
		// An empty task on the event thread lets queued events run before the count is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(count, dialog.getMediaModel().getSize());
	}

	private static void pressEscape(JDialog dialog) throws Exception
	{
		// Sends Escape to the root pane, where the dialog's key binding is expected to hide it.
		SwingUtilities.invokeAndWait(() -> dialog.getRootPane().dispatchEvent(
			new KeyEvent(dialog.getRootPane(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
		// Checked in a second event-thread task, after the key press has been handled.
		SwingUtilities.invokeAndWait(() -> assertFalse(dialog.isVisible()));
	}

	private static List<Media> medias(Solution solution)
	{
		List<Media> list = new ArrayList<Media>();
		// getMedias returns an iterator, so its items are copied into a list for size and index
		// checks.
		for (Iterator<Media> it = solution.getMedias(false); it.hasNext();)
			list.add(it.next());
		return list;
	}
}
