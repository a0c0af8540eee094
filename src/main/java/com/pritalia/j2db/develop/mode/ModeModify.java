package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.cmd.CommandManager;
import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.ResizeHandle;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.selection.SelectionSet;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Moving the mouse while pressed will move or resize the selected
 * figs, depending on the handle found at the press position.
 */
public class ModeModify extends ModeBase
{
	public static final int MIN_DELTA = 4; // move threshold in pixels
	public static final int NO_CONSTRAINT = 0; // used for the constraint flag
	public static final int HORIZONTAL_CONSTRAINT = 1;
	public static final int VERTICAL_CONSTRAINT = 2;

	protected Point pressPoint;
	protected int lastX = 1000, lastY = 1000; // last snap coords
	protected int pressX, pressY; // press coords
	protected boolean moved;
	protected ResizeHandle handle = new ResizeHandle(-1); // current move or resize handle
	protected int constraint = NO_CONSTRAINT; // shift-drag movement limits
	protected Rectangle feedbackRect = null;

	private static Point snapPt = new Point(0, 0); // used for snapping to grid
	private boolean doubleClick = false;

	private HashMap initialStates; // hashmap of all selected fig's states

	public ModeModify(Editor e)
	{
		super(e);
		pressPoint = new Point(0, 0);
	}
	
	@Override
	public String getName()
	{
		return messages[0];
	}

	/**
	 * Moves or resizes the figs in the selection, depending on the
	 * handle found when the mouse was pressed.
	 */
	@Override
	public void mouseDragged(MouseEvent me)
	{
		if (me.isConsumed()) return;
		int x = me.getX(), y = me.getY();

		// don't allow drag into negative x or y
		if (x < 0 || y < 0)
		{
			me.consume();
			return;
		}
		// check to prevent if initial threshold for move has not been crossed
		if (!isBeyondThreshold(x, y))
		{
			me.consume(); // this event has no effect
			return;
		}

		SelectionSet selection = getController().getSelection();
		if (selection.isLocked())
		{
			editor.getDesigner().setStatusText(messages[3],null);
			me.consume(); // ensure event is locked
			return;
		}
		if (doubleClick)
		{
			doubleClick = false;
		}

		int targetX, targetY, dx, dy;
		synchronized (snapPt)
		{
			snapPt.setLocation(x, y);
			getController().snapToGrid(snapPt);
			targetX = snapPt.x;
			targetY = snapPt.y;
		}
		dx = targetX - lastX;
		dy = targetY - lastY;

		// if shift-dragging and contraint is still off then
		// determine what the constraint should be from the
		// direction of movement at present
		if (me.isShiftDown() && constraint == NO_CONSTRAINT)
		{
			if (dx != 0)
			{
				constraint = HORIZONTAL_CONSTRAINT;
				editor.getDesigner().setStatusText(messages[2], null);
			}
			if (dy != 0)
			{
				constraint = VERTICAL_CONSTRAINT;
				editor.getDesigner().setStatusText(messages[1], null);
			}
		}
		if (constraint == HORIZONTAL_CONSTRAINT)
		{
			dy = 0;
			targetY = pressPoint.y;
		} // no vertical movement
		if (constraint == VERTICAL_CONSTRAINT)
		{
			dx = 0;
			targetX = pressPoint.x;
		} // no horizontal movement
		if (dx == 0 && dy == 0)
		{
			me.consume();
			return; // no signficant change - leave
		}

		// prepare for changes
		selection.beginChange();

		// handle movement case first
		if (handle.type == -1)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			// constraints can effect drag
			if (!prepareMove(dx, dy, selection, me))
			{
				selection.endChange();
				me.consume(); // end with one last repaint
				return;
			}
			selection.moveBy(dx, dy);
			lastX = targetX;
			lastY = targetY;
			if (ModeBase.multiSelect == 0)
			{
				selection.endChange();
				me.consume();
				return;
			}
		}
		if (handle.type >= 0)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			selection.resizeTo(targetX, targetY, pressPoint.x, pressPoint.y, handle);
			lastX = targetX;
			lastY = targetY;
		}
		selection.endChange();
		me.consume(); // prevent multiple fig moves
	}

	@Override
	public void mousePressed(MouseEvent me)
	{
		int scroll = ModeBase.multiSelect;

		if (me.isConsumed())
		{
			return;
		}
		doubleClick = me.getClickCount() == 2;
		int x = me.getX(), y = me.getY();

		resetState(); // ensure all flags are turned off
		SelectionSet selection = getController().getSelection();
		if (selection.count() == 0) clearFeedback();
		if (selection.isLocked())
		{
			editor.getDesigner().setStatusText(messages[3], null);
			me.consume(); // ensure event is locked
			return;
		}

		// if there is a click/press event then synchronize the list
		// of selected fig's to the current press point
		pressPoint.x = x;
		pressPoint.y = y;

		selection.selectAt(new Rectangle(x - 4, y - 4, 8, 8), handle);

		// find handle that should be active based on cursor position
		if (handle.type == -1)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)); // move hand
			if (scroll != 0)
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			}
		}
		else
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		}
		editor.getDesigner().setStatusText(handle.statusText, null);

		// snap coordinates to current grid
		synchronized (snapPt)
		{
			snapPt.setLocation(x, y);
			getController().snapToGrid(snapPt);
			lastX = pressX = snapPt.x;
			lastY = pressY = snapPt.y;
		}

		// backup current figs state for undo hashmap
		// this hashmap maps fig to it's state
		initialStates = new HashMap();
		Enumeration e = selection.getFigs().elements();
		while (e.hasMoreElements())
		{
			Fig f = (Fig) e.nextElement();
			initialStates.put(f, f.saveState());
			if (scroll != 0)
			{
				break; //only one
			}
		}
	}


	@Override
	public void mouseReleased(MouseEvent me)
	{
		if (me.isConsumed()) return;

		// clear out any feedback artifacts
		clearFeedback();

		me.consume();
		// Add the initial state into the UNDO command
		((CommandManager) getController().getDesigner().getCmdManager()).execute(new UndoCommand(initialStates));
		initialStates = null;
		SelectionSet selection = getController().getSelection();
		if(selection.getSelectedFigs().size()==1)
		{
			selection.refresh();
		}
	}

	@Override
	public void resetState()
	{
		moved = false;
		constraint = NO_CONSTRAINT;
		super.resetState();
	}

	@Override
	public void clearFeedback()
	{
		super.clearFeedback();
		getController().getSelection().clearGuides(); // additional cleanup step
		if (feedbackRect != null)
		{
			editor.repaintFeedback(feedbackRect);
			feedbackRect = null;
		}
	}

	@Override
	public void paintFeedback(Graphics g)
	{
		super.paintFeedback(g);
		if (feedbackRect != null)
		{
			g.setColor(editor.getDesigner().getPreferences().getFeedbackColor());
			g.drawRect(feedbackRect.x - 1, feedbackRect.y - 1, feedbackRect.width + 1, feedbackRect.height + 1);
			g.drawRect(feedbackRect.x - 2, feedbackRect.y - 2, feedbackRect.width + 3, feedbackRect.height + 3);
		}
	}

	/**
	 * Marks the mode as moved once the pointer left the press area.
	 */
	protected boolean isBeyondThreshold(int x, int y)
	{
		if (x > pressX + MIN_DELTA || x < pressX - MIN_DELTA || y > pressY + MIN_DELTA || y < pressY - MIN_DELTA)
		{
			moved = true;
		}
		return moved;
	}

	/**
	 * Clears the feedback rectangle and resets the state of the selected figs before a move.
	 *
	 * @param dx the differential move in x direction
	 * @param dy the differential move in y direction
	 * @param selection the current selection
	 * @param me the current move event
	 * @return true if the move may go ahead
	 */
	protected boolean prepareMove(int dx, int dy, SelectionSet selection, MouseEvent me)
	{
		int scroll = ModeBase.multiSelect;

		if (feedbackRect != null) editor.repaintFeedback(feedbackRect);
		feedbackRect = null;

		Enumeration e = selection.getFigs().elements();
		while (e.hasMoreElements())
		{
			Fig f = (Fig) e.nextElement();
			f.resetState();
			if(scroll != 0)
				break;
		}
		return true;
	}
	
	private static final String[] messages;

	static {
		String[] str=new String[]{"","","",""};
		messages=new String[str.length];
		for (int j=0;j<str.length;j++) {
			char[] a=str[j].toCharArray();
			for (int i=0;i<a.length;i++) {
				switch(i%5) {
					case 0: a[i]=(char)(a[i]^9);break;
					case 1: a[i]=(char)(a[i]^123);break;
					case 2: a[i]=(char)(a[i]^9);break;
					case 3: a[i]=(char)(a[i]^32);break;
					default: a[i]=(char)(a[i]^34);break;
				}
			}
			messages[j]=new String(a).intern();
		}
	}
}
