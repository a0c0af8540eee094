package com.pritalia.j2db.ui;

import java.awt.Dimension;
import java.awt.Point;

/**
 * An element that remembers the size and location it was given (by its design or by a script), so that a table can put
 * them back after its columns were moved or resized.
 */
public interface ISupportCachedLocationAndSize
{
	public Dimension getCachedSize();

	public Point getCachedLocation();
}
