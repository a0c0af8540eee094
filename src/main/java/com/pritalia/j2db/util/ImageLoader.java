package com.pritalia.j2db.util;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Makes icons of image bytes (the formats ImageIO reads), scaled when asked.
 */
public class ImageLoader
{
	/**
	 * @return the image in the bytes as an icon, scaled to width and height when both are above 0 (within them, keeping its aspect,
	 *         with keepAspect); null when the bytes hold no image
	 */
	public static ImageIcon getIcon(byte[] data, int width, int height, boolean keepAspect)
	{
		BufferedImage image = read(data);
		if (image == null) return null;
		if (width <= 0 || height <= 0 || (width == image.getWidth() && height == image.getHeight())) return new ImageIcon(image);
		if (keepAspect)
		{
			double scale = Math.min(width / (double)image.getWidth(), height / (double)image.getHeight());
			width = Math.max(1, (int)(image.getWidth() * scale));
			height = Math.max(1, (int)(image.getHeight() * scale));
		}
		return new ImageIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	/**
	 * @return the size of the image in the bytes, 0 by 0 when they hold none
	 */
	public static Dimension getSize(byte[] data)
	{
		BufferedImage image = read(data);
		return image == null ? new Dimension() : new Dimension(image.getWidth(), image.getHeight());
	}

	private static BufferedImage read(byte[] data)
	{
		if (data == null || data.length == 0) return null;
		try
		{
			return ImageIO.read(new ByteArrayInputStream(data));
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
