/*
 * Contract for writing the content of a given rectangular region to a Writer, which may fail with
 * IOException.
 */
package com.pritalia.j2db.dataui;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;

public interface RegionWriter
{
	public void write(Writer writer, Rectangle region) throws IOException;
}
