/*
 * Paints a white, gray-bordered page of the page format's size times the scale. The form image is
 * drawn at the scaled imageable origin.
 */
package com.pritalia.j2db.printing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.print.PageFormat;

import javax.swing.JComponent;

/**
 * Shows a printed page at a scale: the paper, and the form's image at the page's printable area.
 */
public class FormPreviewPanel extends JComponent
{
	private final PageFormat pageFormat;
	private double scale = 1;
	private Image pageImage;

	public FormPreviewPanel(PageFormat pageFormat)
	{
		this.pageFormat = pageFormat;
	}

	public void setPageImage(Image image)
	{
		pageImage = image;
	}

	public Image getPageImage()
	{
		return pageImage;
	}

	public void setScale(double scale)
	{
		this.scale = scale;
		// Revalidating lets an enclosing scroll pane pick up the new size; repainting is left to
		// the caller.
		revalidate();
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Example: a 612 by 792 page at scale 0.5 gives 306 by 396; fractions are truncated.
		return new Dimension((int)(pageFormat.getWidth() * scale), (int)(pageFormat.getHeight() * scale));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Dimension size = getPreferredSize();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, size.width - 1, size.height - 1);
		if (pageImage != null)
		{
			// The image is drawn at its own size times the scale, not stretched to fit the
			// imageable area.
			g.drawImage(pageImage, (int)(pageFormat.getImageableX() * scale), (int)(pageFormat.getImageableY() * scale),
				(int)(pageImage.getWidth(null) * scale), (int)(pageImage.getHeight(null) * scale), null);
		}
	}
}
