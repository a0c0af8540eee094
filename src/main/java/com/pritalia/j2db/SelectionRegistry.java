package com.pritalia.j2db;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

/**
 * The components selected in each form in design mode, with the positions of their resize handles (which follow the
 * components' bounds); one selection per selection overlay.
 */
public class SelectionRegistry
{
	private final Map<SelectionOverlay, Map<JComponent, int[][]>> selections = new WeakHashMap<SelectionOverlay, Map<JComponent, int[][]>>();

	/**
	 * The selection of the overlay, to change.
	 */
	public synchronized Map<JComponent, int[][]> getMutableSelection(SelectionOverlay overlay)
	{
		return selections.computeIfAbsent(overlay, o -> new LinkedHashMap<JComponent, int[][]>());
	}

	/**
	 * The selection of the overlay, to read.
	 */
	public Map<JComponent, int[][]> getSelection(SelectionOverlay overlay)
	{
		return Collections.unmodifiableMap(getMutableSelection(overlay));
	}

	/**
	 * The selected components of the overlay whose bounds are followed, with their handles.
	 */
	public Map<JComponent, int[][]> getBoundsMap(SelectionOverlay overlay)
	{
		return getSelection(overlay);
	}
}
