/*
 * Lays out a printable form with a wide yellow title and a "name" field and previews it for two
 * records: one with a name, one with an empty name. The first page must be as wide as the
 * imageable width, with the title cut short of the page edge. The second page is shorter because
 * its empty field collapses. After each page, the components must be back at their screen bounds.
 */
package com.pritalia.j2db.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataprocessing.IFoundSet;
import com.pritalia.j2db.dataprocessing.IRecord;
import com.pritalia.j2db.dataui.DataField;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The print preview of a form shown in a window: a page per record, an empty field collapsed, a field wider than the
 * page narrowed to it, and the form given back its screen layout after each page.
 */
public class PrintPreviewTest
{
	@Test
	public void showsPagePerRecordLaidOutForPrint() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			PrintablePanel panel = new PrintablePanel(4);
			JLabel title = new JLabel("preview_title");
			title.setOpaque(true);
			title.setBackground(Color.YELLOW);
			// The title is 1000 pixels wide, wider than the imageable width of a default
			// PageFormat.
			panel.add(title, new Rectangle(0, 0, 1000, 20), 0x10);
			DataField name = new DataField(null);
			name.setDataProviderID("name");
			panel.add(name, new Rectangle(0, 30, 100, 20), 0x80 | 0x20);
			PageFormat pageFormat = new PageFormat();
			int pageWidth = (int)pageFormat.getImageableWidth();

			// One page per record: "preview_a" fills the field, while the empty string gives the
			// field nothing to show.
			PrintPreview preview = new PrintPreview(panel, Arrays.asList(record("preview_a"), record("")), pageFormat, 0.5);
			JFrame frame = new JFrame();
			frame.getContentPane().add(preview);
			frame.setSize(400, 500);
			frame.setVisible(true);

			BufferedImage first = (BufferedImage)preview.getPreviewPanel().getPageImage();
			assertEquals(pageWidth, first.getWidth());
			// With the name filled the page is 54 pixels high; the empty-name page is 24, so the
			// field's row costs 30 pixels.
			assertEquals(54, first.getHeight());
			assertEquals(Color.YELLOW.getRGB(), first.getRGB(pageWidth - 10, 10));
			// Yellow 10 pixels from the right edge but not 2 pixels from it shows the title
			// narrowed to end before the page edge.
			assertTrue(Color.YELLOW.getRGB() != first.getRGB(pageWidth - 2, 10));
			// Drawing the page must not leave the title at its print bounds.
			assertEquals(new Rectangle(0, 0, 1000, 20), title.getBounds());
			assertTrue(name.isVisible());

			preview.showPage(1);
			BufferedImage second = (BufferedImage)preview.getPreviewPanel().getPageImage();
			assertEquals(1, preview.getPageIndex());
			assertEquals(24, second.getHeight());
			// After the second page, the field is back at its screen bounds and visible, even
			// though it was collapsed on the page.
			assertEquals(new Rectangle(0, 30, 100, 20), name.getBounds());
			assertTrue(name.isVisible());
			frame.dispose();
		});
	}

	/**
	 * A record backed by a map, read and written by data provider id. It has no parent or related
	 * found sets, so the preview can only use its values.
	 */
	private static IRecord record(String name)
	{
		final Map<String, Object> values = new HashMap<String, Object>();
		values.put("name", name);
		return new IRecord()
		{
			public Object getValue(String dataProviderID)
			{
				return values.get(dataProviderID);
			}

			public Object setValue(String dataProviderID, Object value)
			{
				return values.put(dataProviderID, value);
			}

			public FoundSet getParentFoundSet()
			{
				return null;
			}

			public IFoundSet getRelatedFoundSet(String relationName, List sortColumns)
			{
				return null;
			}
		};
	}
}
