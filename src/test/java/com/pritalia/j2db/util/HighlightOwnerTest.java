/*
 * Highlights every place of a search text in the area and paints the area into an image. Pixels
 * are then read at the text positions to tell highlighted places from plain ones.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A text area marking the places of a searched text: each place gets a border drawn by the highlight painter.
 */
public class HighlightOwnerTest
{
	@Test
	public void marksEachPlaceWithBorder() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				HighlightOwner area = new HighlightOwner(Color.RED);
				area.setText("pear abc PEAR");
				area.setSize(300, 50);
				// Both "pear" and "PEAR" count, so matching ignores case. A text with no match
				// gives 0.
				assertEquals(2, area.highlightAll("pear"));
				assertEquals(0, area.highlightAll("plum"));
				assertEquals(2, area.highlightAll("PEAR"));

				BufferedImage image = new BufferedImage(300, 50, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				area.paint(g);
				g.dispose();
				// In "pear abc PEAR", offset 9 is the P of the second PEAR. The pixel one row
				// below its top is the red border.
				Rectangle second = area.modelToView(9);
				assertEquals(Color.RED.getRGB(), image.getRGB(second.x, second.y + 1));
				// Offset 6 is the b of "abc", which is not highlighted, so the pixel there keeps
				// the area's background colour.
				Rectangle between = area.modelToView(6);
				assertEquals(area.getBackground().getRGB(), image.getRGB(between.x, between.y + 1));
			}
			catch (Exception e)
			{
				// A Runnable cannot throw checked exceptions, such as those from modelToView, so
				// they are wrapped to fail the test.
				throw new RuntimeException(e);
			}
		});
	}
}
