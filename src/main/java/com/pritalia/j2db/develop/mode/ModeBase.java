package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A mode of the form designer: it receives the editor's mouse events while it is active.
 */
public abstract class ModeBase implements MouseListener, MouseMotionListener
{
	// read by the modes: when not 0, a drag acts on one fig only and scrolls past both borders
	public static int multiSelect = 0;

	protected final Editor editor;

	public ModeBase(Editor e)
	{
		editor = e;
	}

	public abstract String getName();

	public boolean isDragEnabled()
	{
		return true;
	}

	protected Editor getController()
	{
		return editor;
	}

	/**
	 * Shows the cursor over the form canvas.
	 */
	protected void setCursor(Cursor cursor)
	{
		Component c = editor.getSelectedComponent();
		if (c != null) c.setCursor(cursor);
	}

	/**
	 * Turns the mode's flags off before a new press; the base mode has none.
	 */
	public void resetState()
	{
	}

	/**
	 * Removes the feedback the mode drew; the base mode draws none.
	 */
	public void clearFeedback()
	{
	}

	/**
	 * Paints the mode's feedback over the canvas; the base mode has none.
	 */
	public void paintFeedback(Graphics g)
	{
	}

	public void mousePressed(MouseEvent me)
	{
	}

	public void mouseReleased(MouseEvent me)
	{
	}

	public void mouseClicked(MouseEvent me)
	{
	}

	public void mouseEntered(MouseEvent me)
	{
	}

	public void mouseExited(MouseEvent me)
	{
	}

	public void mouseDragged(MouseEvent me)
	{
	}

	public void mouseMoved(MouseEvent me)
	{
	}
}
