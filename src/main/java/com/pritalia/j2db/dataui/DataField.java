package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;

import com.pritalia.j2db.ui.IScriptBaseMethods;
import com.pritalia.j2db.ui.ISupportCachedLocationAndSize;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.sql.Types;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A text field that shows and edits one data provider of the selected record; Enter or leaving a changed field commits the typed value to
 * the record, Escape shows the record's value again.
 */
public class DataField extends JTextField implements IDisplayData, ISupportCachedLocationAndSize, IScriptBaseMethods
{
	protected final IApplication application;
	final EventExecutor eventExecutor = new EventExecutor();
	DataEditListener dataEditListener;
	private String dataProviderID;
	private Format format;
	private Object shownValue;
	private boolean valueValid = true;
	private Dimension cachedSize;
	private Point cachedLocation;

	public DataField(IApplication application)
	{
		this.application = application;
		addKeyListener(new DataFieldKeyHandler(this));
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				eventExecutor.fireActionCommand(false, DataField.this);
			}
		});
	}

	/**
	 * The size and location the form gives the field (a table shows it in a cell of another size).
	 */
	public void setCachedBounds(Rectangle bounds)
	{
		cachedSize = bounds.getSize();
		cachedLocation = bounds.getLocation();
		setBounds(bounds);
	}

	public Dimension getCachedSize()
	{
		return cachedSize != null ? cachedSize : getSize();
	}

	public Point getCachedLocation()
	{
		return cachedLocation != null ? cachedLocation : getLocation();
	}

	/**
	 * Scripts size and move the field on its form: a table keeps these as the field's form bounds.
	 */
	public void js_setSize(int width, int height)
	{
		cachedSize = new Dimension(width, height);
	}

	public void js_setLocation(int x, int y)
	{
		cachedLocation = new Point(x, y);
	}

	public int js_getWidth()
	{
		return getCachedSize().width;
	}

	public EventExecutor getEventExecutor()
	{
		return eventExecutor;
	}

	public String getDataProviderID()
	{
		return dataProviderID;
	}

	public void setDataProviderID(String dataProviderID)
	{
		this.dataProviderID = dataProviderID;
	}

	/**
	 * The format of the shown value for the data provider's type: a date pattern for dates, a number pattern for numbers, none for text.
	 */
	public void setFormat(int type, String pattern)
	{
		if (pattern == null || pattern.length() == 0) format = null;
		else if (type == Types.DATE || type == Types.TIMESTAMP) format = new SimpleDateFormat(pattern);
		else if (type == Types.INTEGER || type == Types.NUMERIC || type == Types.DOUBLE) format = new DecimalFormat(pattern);
		else format = null;
	}

	public String getFormat()
	{
		return format instanceof SimpleDateFormat ? ((SimpleDateFormat)format).toPattern() : format instanceof DecimalFormat
			? ((DecimalFormat)format).toPattern() : null;
	}

	/**
	 * The value shown is the value the record holds now.
	 */
	public void notifyLastNewValueWasChange(Object oldValue, Object newValue)
	{
		shownValue = newValue;
	}

	public Object getValueObject()
	{
		try
		{
			return parseText(getText());
		}
		catch (ParseException e)
		{
			setValueValid(false, shownValue);
			return shownValue;
		}
	}

	/**
	 * The value of a typed text.
	 */
	Object parseText(String text) throws ParseException
	{
		if (format == null) return text;
		if (text.length() == 0) return null;
		return format.parseObject(text);
	}

	/**
	 * The text that shows a value.
	 */
	String formatValue(Object value)
	{
		return value == null ? "" : format != null ? format.format(value) : value.toString();
	}

	public void setValueObject(Object value)
	{
		if (dataEditListener != null) dataEditListener.updateSuspend(true);
		try
		{
			setText(formatValue(value));
			shownValue = value;
			valueValid = true;
		}
		finally
		{
			if (dataEditListener != null)
			{
				dataEditListener.updateSuspend(false);
				// the document's events of this change are over when the queued events are: the field is not dirty
				SwingUtilities.invokeLater(new DataFieldUpdater(this));
			}
		}
	}

	/**
	 * Escape: the typed text goes, the value last shown (the record's) comes back.
	 */
	void handleEscape()
	{
		setValueObject(shownValue);
	}

	public boolean needEditListner()
	{
		return true;
	}

	public void addEditListener(IEditListener listener)
	{
		if (dataEditListener == null)
		{
			dataEditListener = new DataEditListener(this, true);
			addFocusListener(dataEditListener);
			addActionListener(dataEditListener);
			getDocument().addDocumentListener(dataEditListener);
		}
		dataEditListener.setEditListener(listener);
	}

	public boolean isReadOnly()
	{
		return !isEditable();
	}

	public void setReadOnly(boolean readOnly)
	{
		setEditable(!readOnly);
	}

	public boolean isValueValid()
	{
		return valueValid;
	}

	public void setValueValid(boolean valid, Object oldValue)
	{
		valueValid = valid;
		if (!valid) shownValue = oldValue;
		repaint();
	}

	@Override
	public Color getForeground()
	{
		return valueValid ? super.getForeground() : Color.red;
	}

	/**
	 * Commits a changed value to the record.
	 */
	public boolean stopUIEditing(boolean looseFocus)
	{
		if (dataEditListener != null) dataEditListener.commitIfDirty();
		return valueValid;
	}
}
