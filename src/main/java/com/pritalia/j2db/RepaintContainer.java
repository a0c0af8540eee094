package com.pritalia.j2db;

/**
 * A panel that is repainted whole when a value shown in one of its components was loaded (the form panel: its other elements may show it too).
 */
public interface RepaintContainer
{
	public void repaint();
}
