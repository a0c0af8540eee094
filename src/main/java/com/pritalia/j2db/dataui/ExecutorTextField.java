/*
 * Text component held by a data tree panel and built over an executor. It passes focus transfer to
 * that panel, moves the caret to the start after text is set, and never returns null insets or
 * margins. In preview mode it always tracks the viewport width and height. Layout queries that
 * throw a runtime exception are logged with the panel's component name, data provider ID and
 * current text, then fall back to a default value, and printing is clipped to the panel's inner
 * area.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.ModeManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.HtmlParserContext;
import com.pritalia.j2db.util.UiComponent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.concurrent.Executor;

import javax.swing.plaf.ComponentUI;

class ExecutorTextField extends HtmlParserContext implements UiComponent
{
	final DataTreePanel wrapper;
	/**
	 * Filled once by the static block: entries 0 and 1 are joined into error log messages, and
	 * entry 2 is the method name used by applyBooleanSetter.
	 */
	private static final String[] strings;
	static
	{
		final String[] list = new String[3];
		final int events[] = { 42, 123, 86, 102, 121 };
		final String[] encoded = { "", "", "" };
		// each entry is xor-decoded with the rotating key
		for (int n = 0; n < encoded.length; n++)
		{
			final char[] data = encoded[n].toCharArray();
			for (int impl = 0; impl < data.length; impl++)
			{
				data[impl] = (char)(data[impl] ^ events[impl % 5]);
			}
			list[n] = new String(data).intern();
		}
		strings = list;
	}

	ExecutorTextField(final DataTreePanel t, final Executor e)
	{
		super(e);
		wrapper = t;
		applyBooleanSetter(true);
	}

	private void applyBooleanSetter(boolean boo)
	{
		try
		{
			// The method is looked up by name at run time; any failure, including a missing
			// method, is swallowed so construction still completes.
			getClass().getMethod(strings[2], boolean.class).invoke(this, new Boolean(boo));
		}
		catch (final Exception e)
		{
			//Ignore it here
		}
	}

	@Override
	public Insets getInsets()
	{
		Insets in = super.getInsets();
		// Returns zero insets in place of null so callers can do arithmetic on the result without
		// a null check.
		if (in == null)
		{
			in = new Insets(0, 0, 0, 0);
		}
		return in;
	}

	@Override
	public Insets getMargin()
	{
		Insets in = super.getMargin();
		if (in == null)
		{
			in = new Insets(0, 0, 0, 0);
		}
		return in;
	}

	@Override
	public void transferFocus()
	{
		// Delegates to the panel so focus moves on from the whole panel rather than from this
		// inner field.
		wrapper.transferFocus();
	}

	@Override
	public void setUI(ComponentUI ui)
	{
		super.setUI(ui);
	}

	@Override
	public void setText(String text)
	{
		super.setText(text);
		// Moving the caret to offset 0 makes long text show its beginning after it is set.
		setCaretPosition(0);
	}

	@Override
	public Dimension getPreferredSize()
	{
		try
		{
			return super.getPreferredSize();
		}
		catch (RuntimeException e)
		{
			Debug.error(strings[0] + wrapper.componentName + strings[1] + wrapper.dataProviderID + "\n" + getText());
			// Falls back to the current size so layout can go on after the failure is logged.
			return getSize();
		}
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		try
		{
			// In preview mode the field always stretches to the viewport; otherwise the superclass
			// decides.
			return wrapper.application.getModeManager().getMode() == ModeManager.PREVIEW_MODE ? true : super.getScrollableTracksViewportWidth();
		}
		catch (RuntimeException e)
		{
			Debug.error(strings[0] + wrapper.componentName + strings[1] + wrapper.dataProviderID + "\n" + getText());
			return false;
		}
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		try
		{
			return wrapper.application.getModeManager().getMode() == ModeManager.PREVIEW_MODE ? true : super.getScrollableTracksViewportHeight();
		}
		catch (RuntimeException e)
		{
			Debug.error(strings[0] + wrapper.componentName + strings[1] + wrapper.dataProviderID + "\n" + getText());
			return false;
		}
	}

	@Override
	public void print(Graphics g)
	{
		Shape oldClip = g.getClip();
		try
		{
			// Inner size of the panel, for example a width of 100 with left and right insets of 2
			// and 3 gives w = 95.
			int w = wrapper.getWidth() - (wrapper.getInsets().left + wrapper.getInsets().right);
			int h = wrapper.getHeight() - (wrapper.getInsets().top + wrapper.getInsets().bottom);

			//reduce clip to fit in the wrapper
			if (oldClip != null)
			{
				// The existing clip is intersected with the inner area so printing stays inside
				// both; when DebugFlags.enabled is set, the clip is widened back to the whole
				// inner area.
				g.setClip(oldClip.getBounds().intersection(new Rectangle(0, 0, w, h)));
				if (DebugFlags.enabled)
				{
					g.setClip(0, 0, w, h);
				}
			}
			else
			{
				g.setClip(0, 0, w, h);
			}

			super.print(g);
		}
		finally
		{
			// Restoring the clip in finally means the caller's Graphics gets its clip back even if
			// printing throws.
			g.setClip(oldClip);
		}
	}

	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
	}

}
