/*
 * Property editor that edits a Font with a JFontChooser, created lazily with the application's
 * main frame as owner, so init must run before getCustomEditor. prepareForVisible moves the value
 * into the chooser before it is shown and reads the selected font back after the edit is accepted.
 * Action listeners are kept so a dialog can hear the editor. Text input and property change
 * listeners are not supported.
 */
package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.property.IOptimizedPropertyEditor;
import com.pritalia.j2db.util.JFontChooser;
import com.pritalia.j2db.util.PersistHelper;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

public class FontEditor implements IOptimizedPropertyEditor
{
	/**
	 * STRINGS[0] is the text for a value that is not a Font, and STRINGS[1] is the command of
	 * fired action events.
	 */
	private static final String[] STRINGS = { decode("", 116, 30, 74, 12, 92), decode("", 116, 30, 74, 12, 92) };

	protected JFontChooser fontChooser;
	protected Object value;
	private IApplication application;

	private final ArrayList actionListeners = new ArrayList();

	// strings are stored XOR-encoded with a repeating key
	private static String decode(String encoded, int... key)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] ^= key[i % key.length];
		}
		return new String(chars).intern();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// we do not support property changes
		//no op;
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		// we do not support property changes
		//no op;
	}

	public String getJavaInitializationString()
	{
		return null;
	}

	public String[] getTags()
	{
		return null;
	}

	public boolean isPaintable()
	{
		return false;
	}

	public void paintValue(Graphics g, Rectangle box)
	{
	}

	public void setAsText(String txt)
	{
	}

	public String getAsText()
	{
		if (value != null && value instanceof Font) return PersistHelper.createFontString((Font)value);
		return STRINGS[0];
	}

	public Component getCustomEditor()
	{
		if (fontChooser == null)
		{
			fontChooser = new JFontChooser(application.getMainApplicationFrame());
		}
		return fontChooser;
	}

	public boolean supportsCustomEditor()
	{
		return true;
	}

	public void init(IApplication application)
	{
		this.application = application;
	}

	public void addActionListener(ActionListener l)
	{
		actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l)
	{
		actionListeners.remove(l);
	}

	void fireActionListeners()
	{
		ActionEvent e = null;

		// The event is created only when at least one listener exists, and that one event is
		// shared by all listeners.
		for (Iterator iter = actionListeners.iterator(); iter.hasNext();)
		{
			if (e == null)
			{
				e = new ActionEvent(this, ActionEvent.ACTION_FIRST, STRINGS[1]);
			}
			((ActionListener)iter.next()).actionPerformed(e);
		}
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public void prepareForVisible(IApplication application, boolean showing)
	{
		if (showing)
		{
			// A value that is not a Font leaves the chooser's previous selection in place.
			if (!(value instanceof Font)) return;
			((JFontChooser)getCustomEditor()).setSelectedFont((Font)value);
		}
		else
		{
			// Replaces the value with the chooser's selection, so getValue returns the chosen font
			// afterwards.
			value = ((JFontChooser)getCustomEditor()).getSelectedFont();
		}
	}
}
