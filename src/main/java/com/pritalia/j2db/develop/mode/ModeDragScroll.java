package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.develop.Editor;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * When the mouse is pressed and alt is held down the frmForm window
 * will be scrolled.  Or the editor window can be scrolled by moving
 * the mouse beyond the current view.  Stop scrolling by either moving
 * inside the bounds or releasing the mouse button.
 */
public class ModeDragScroll extends ModeBase implements ActionListener
{

	private static final int AUTOSCROLL_DELAY = 200; // initial delay in milleseconds
	private static final int MIN_AUTOSCROLL_DELAY = 50; // minimum delay in milliseconds
	private static final int AUTOSCROLL_FACTOR = 10;

	// state of the system
	private boolean scrolling = false;
	private Rectangle viewRect;
	private Rectangle scrollDelta = new Rectangle();
	private Point dragOrigin = new Point();
	private int offsetX = 0;
	private int offsetY = 0;
	private JComponent target = null;
	private JViewport viewport = null;
	private Cursor savedCursor = null;
	private Dimension extent = null;

	private Timer scrollTimer; // fire events based on delta
	private boolean altDown = false;

	public ModeDragScroll(Editor e)
	{
		super(e);
		scrollTimer = new Timer(AUTOSCROLL_DELAY, this);
	}

	@Override
	public boolean isDragEnabled()
	{
		return false;
	}

	@Override
	public String getName()
	{
		return NAME;
	}


	@Override
	public void mousePressed(MouseEvent me)
	{
		altDown = me.isAltDown();

		if ((target = (JComponent)editor.getSelectedComponent()) == null)
		{
			return; // no tab component selected
		}
		if (target != null && target.getParent() instanceof JViewport)
		{
			viewport = (JViewport)target.getParent();
		}

		// save pertinent info
		extent = target.getSize();
		int x = me.getX(), y = me.getY();
		viewRect = viewport.getViewRect();
		scrollDelta.width = viewRect.width;
		scrollDelta.height = viewRect.height;
		scrollDelta.x = viewRect.x;
		scrollDelta.y = viewRect.y;
		dragOrigin.x = x;
		dragOrigin.y = y;
		offsetX = 0;
		offsetY = 0;

		if (altDown)
		{ // if button press then turn on window dragging modes
			savedCursor = target.getCursor();
			target.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		scrollTimer.stop(); // make sure timer has stopped and mode is off
		scrolling = false;
		if (altDown) me.consume(); // mark the event as consumed
	}

	@Override
	public void mouseDragged(MouseEvent me)
	{
		int scroll = ModeBase.multiSelect;

		int x = me.getX(), y = me.getY();
		lastX = x;
		lastY = y;

		if (viewRect == null) return; // not pressed before dragged

		if (x >= viewRect.x && y >= viewRect.y && x <= viewRect.x + viewRect.width && y <= viewRect.y + viewRect.height)
		{

			// easy case, inside the bounds so just watch for mouse
			// moves and scroll with those

			scrolling = false;
			scrollTimer.stop(); // just in case this was set before

			if (altDown)
			{
				// recalculate viewPort dimensions
				int newX = x - offsetX;
				int newY = y - offsetY;
				scrollDelta.x = dragOrigin.x - newX;
				scrollDelta.y = dragOrigin.y - newY;

				// reset drag origin if we actually scrolled
				if (scrollView())
				{
					dragOrigin.x = newX;
					dragOrigin.y = newY;
				}

				me.consume(); // prevent further action
			}
			return;
		}

		// calculate the width and height of the scroll jump (dynamic)
		if (x < viewRect.x)
		{
			scrollDelta.x = (x - viewRect.x);
			scrollDelta.y = 0;
		}
		// the right border is only checked when the left one was not hit, unless the flag is set
		if ((x >= viewRect.x || scroll != 0) && x > viewRect.x + viewRect.width)
		{
			scrollDelta.x = (x - viewRect.x - viewRect.width);
			scrollDelta.y = 0;
		}
		if (y < viewRect.y)
		{
			scrollDelta.x = 0;
			scrollDelta.y = (y - viewRect.y);
		}
		// the bottom border is only checked when the top one was not hit, unless the flag is set
		if ((y >= viewRect.y || scroll != 0) && y > viewRect.y + viewRect.height)
		{
			scrollDelta.x = 0;
			scrollDelta.y = (y - viewRect.y - viewRect.height);
		}
		if (altDown)
		{
			scrollDelta.x = -scrollDelta.x;
			scrollDelta.y = -scrollDelta.y;
		}

		// turn on autoscrolling
		if (scrolling == false)
		{
			// turn scrolling on
			scrolling = true;
			scrollTimer.start();
		}
		if (scrollView() == false)
		{
			// hit the end of the scrollable area, kill it
			scrolling = false;
			scrollTimer.stop();
		}
		if (altDown) me.consume(); // mark the event as consumed
	}

	private boolean scrollView()
	{
		viewRect.x += scrollDelta.x;
		viewRect.y += scrollDelta.y;
		// out of bounds so undo
		if ((viewRect.x < 0) || (viewRect.x > (extent.width - viewRect.width)))
		{
			viewRect.x -= scrollDelta.x;
			scrollDelta.x = 0;
		}
		if ((viewRect.y < 0) || (viewRect.y > (extent.height - viewRect.height)))
		{
			viewRect.y -= scrollDelta.y;
			scrollDelta.y = 0;
		}
		if (scrollDelta.x == 0 && scrollDelta.y == 0)
		{
			return false; // no event generation on no delta
		}
		viewport.setViewPosition(new Point(viewRect.x, viewRect.y));
		offsetX += scrollDelta.x;
		offsetY += scrollDelta.y;
		viewRect = viewport.getViewRect();
		return true;
	}

	@Override
	public void mouseReleased(MouseEvent me)
	{
		if (target == null) return;

		viewRect = null; // mark the end of an update
		if (altDown) target.setCursor(savedCursor); // restore cursor
		target = null;
		extent = null;
		viewport = null;
		savedCursor = null;

		if (scrolling) scrollTimer.stop();
		scrolling = false;
		if (altDown) me.consume(); // mark the event as consumed
	}

	@Override
	public void mouseEntered(MouseEvent me)
	{
		if (savedCursor != null && target != null)
		{
			if (altDown) target.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		if (scrolling)
		{
			scrollTimer.stop();
		}
		scrolling = false;
	}

	private int lastX, lastY;

	public void actionPerformed(ActionEvent arg0)
	{
		MouseEvent event = new MouseEvent(getController().getSelectedComponent(), MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_MASK, lastX, lastY, 0, false);
		getController().mouseDragged(event);
	}
	
	private static final String NAME;

	static {
		char[] a="".toCharArray();
		char[] b=new char[a.length];
		for (int i=0;i<a.length;i++) {
			switch(i%5) {
				case 0: b[i]=(char)(a[i]^0x2c);break;
				case 1: b[i]=(char)(a[i]^0x55);break;
				case 2: b[i]=(char)(a[i]^0x6c);break;
				case 3: b[i]=(char)(a[i]^0x38);break;
				default: b[i]=(char)(a[i]^0x10);break;
			}
		}
		NAME = new String(b).intern();
	}
}
