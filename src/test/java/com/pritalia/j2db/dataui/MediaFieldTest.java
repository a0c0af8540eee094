/*
 * Creates a table of its own, its name suffixed with the process id like the fixture's tables,
 * with a bytea photo and a varchar link. The first row holds a 400×200 PNG and the URL of a 30×10
 * PNG temp file; the second holds three bytes that are no image and no link. Two CommandTarget
 * fields bound to those columns become displays of the shared foundset, and the test polls their
 * labels' icons before and after selecting the second record. finally deletes the temp file and
 * drops the extra table before closing the fixture.
 */
package com.pritalia.j2db.dataui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Table;

import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Media fields bound to a record show the image in its column, from its bytes (scaled down to the field when its options say so) or from
 * the file its URL names; bytes that are no image show the fallback icon.
 */
public class MediaFieldTest
{
	@Test
	public void showsRecordsImageOrFallback() throws Exception
	{
		DataUiFixture fixture = new DataUiFixture();
		String name = "t_media_" + ProcessHandle.current().pid();
		JFrame frame = new JFrame();
		File file = File.createTempFile("media", ".png");
		try
		{
			Files.write(file.toPath(), png(30, 10));
			fixture.connection.createStatement().execute("create table " + name + " (id integer primary key, photo bytea, link varchar(200))");
			PreparedStatement insert = fixture.connection.prepareStatement("insert into " + name + " values (?, ?, ?)");
			insert.setInt(1, 1);
			// 400×200 is a 2:1 image, so a scaled copy that keeps its aspect is half as high as it
			// is wide.
			insert.setBytes(2, png(400, 200));
			insert.setString(3, file.toURI().toURL().toString());
			insert.executeUpdate();
			insert.setInt(1, 2);
			// Three bytes that are no PNG, for the fallback case.
			insert.setBytes(2, new byte[] { 1, 2, 3 });
			insert.setString(3, null);
			insert.executeUpdate();
			// Metadata for the extra table, with photo declared BINARY for the bytea column.
			Table table = new Table(DataUiFixture.SERVER, name, true, Table.TABLE, null, null);
			Column id = new Column(table, "id", Types.INTEGER, 0, 0, true);
			id.setDatabasePK(true);
			table.addColumn(id);
			table.addColumn(new Column(table, "photo", Types.BINARY, 0, 0, true));
			table.addColumn(new Column(table, "link", Types.VARCHAR, 200, 0, true));
			FoundSet foundSet = fixture.fsm.getSharedFoundSet(table);

			J2DBClient client = new J2DBClient();
			CommandTarget photo = new CommandTarget(client);
			CommandTarget link = new CommandTarget(client);
			SwingUtilities.invokeAndWait(() -> {
				photo.setDataProviderID("photo");
				// The two option flags are combined with a bitwise or.
				photo.setMediaOptions(CommandTarget.MEDIA_REDUCE | CommandTarget.MEDIA_KEEP_ASPECT);
				link.setDataProviderID("link");
				frame.getContentPane().setLayout(new GridLayout(1, 2));
				frame.getContentPane().add(photo);
				frame.getContentPane().add(link);
				frame.setSize(400, 150);
				frame.setVisible(true);
				// Added as displays after the frame is visible, in the same event-thread task, so
				// the fields have their size when the images are first set.
				foundSet.addDisplay(photo);
				foundSet.addDisplay(link);
			});
			Icon scaled = waitForIcon(photo);
			// The 400-wide frame split into two grid columns gives each field about 200 pixels, so
			// the 400-wide image must come out narrower than that.
			assertTrue("scaled down to the field", scaled instanceof ScalableImageIcon && scaled.getIconWidth() < 200);
			// A tolerance of 1 allows for rounding, e.g. width 195 gives an expected height of 97
			// against a real 97 or 98.
			assertEquals("keeping its aspect", scaled.getIconWidth() / 2, scaled.getIconHeight(), 1);
			// The linked file's image is shown at its own width of 30.
			assertEquals(30, waitForIcon(link).getIconWidth());

			SwingUtilities.invokeAndWait(() -> foundSet.setSelectedIndex(1));
			// Polls until both labels change, up to 50 × 100 ms; the photo's icon is compared by
			// identity with the shared fallback icon.
			for (int i = 0; i < 50 && (photo.label.getIcon() != CommandTarget.localizedImageIcon || link.label.getIcon() != null); i++)
			{
				Thread.sleep(100);
			}
			assertSame("bytes that are no image", CommandTarget.localizedImageIcon, photo.label.getIcon());
			assertNull("no value, no image", link.label.getIcon());
		}
		finally
		{
			frame.dispose();
			file.delete();
			fixture.connection.createStatement().execute("drop table if exists " + name);
			fixture.close();
		}
	}

	private static byte[] png(int width, int height) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black; only its size matters here.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
		return bytes.toByteArray();
	}

	private static Icon waitForIcon(CommandTarget field) throws Exception
	{
		// Polls up to 50 × 100 ms for an icon; returns null if none comes, and the final read is
		// made on the event thread.
		for (int i = 0; i < 50 && field.label.getIcon() == null; i++)
		{
			Thread.sleep(100);
		}
		Icon[] icon = new Icon[1];
		SwingUtilities.invokeAndWait(() -> icon[0] = field.label.getIcon());
		return icon[0];
	}
}
