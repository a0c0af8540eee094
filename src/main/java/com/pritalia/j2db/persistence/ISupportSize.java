package com.pritalia.j2db.persistence;

import java.awt.Dimension;

/**
 * An element with a size (a part's size is the form's width and the y where the part ends).
 */
public interface ISupportSize
{
	public Dimension getSize();

	public void setSize(Dimension size);
}
