package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.fig.Fig;

import java.awt.event.MouseEvent;

/**
 * Base of the modes that create a fig: the press creates it, a drag spans it from the press point, the release ends it.
 */
public abstract class ModeFigBase extends ModeBase
{
	protected Fig feedback;
	protected int pressX, pressY;

	public ModeFigBase(Editor e)
	{
		super(e);
	}

	public abstract Fig createFig(MouseEvent me, int x, int y);

	/**
	 * Set the point the fig is spanned from.
	 */
	protected void reset(int x, int y)
	{
		pressX = x;
		pressY = y;
	}

	@Override
	public void mousePressed(MouseEvent me)
	{
		if (me.isConsumed()) return;
		int x = me.getX(), y = me.getY();
		feedback = createFig(me, x, y);
		reset(x, y);
		editor.repaintFig(feedback);
		me.consume();
	}

	@Override
	public void mouseDragged(MouseEvent me)
	{
		if (me.isConsumed() || feedback == null) return;
		int x = me.getX(), y = me.getY();
		editor.repaintFig(feedback);
		feedback.setBounds(Math.min(x, pressX), Math.min(y, pressY), Math.abs(x - pressX), Math.abs(y - pressY));
		editor.repaintFig(feedback);
		me.consume();
	}

	@Override
	public void mouseReleased(MouseEvent me)
	{
		if (me.isConsumed() || feedback == null) return;
		editor.repaintFig(feedback);
		feedback = null;
		me.consume();
	}
}
