/*
 * Label that shows a data value as formatted text, or as an image for byte arrays. setValueObject
 * either formats the value directly or, in entire-state mode, builds the text with tag processing,
 * and uses the tag text when no data provider is set. Tooltips containing the marker in
 * decodedStrings[0] are stored raw and resolved again on each getToolTipText call. The
 * edit-related interface methods do nothing or return fixed values.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;
import com.pritalia.j2db.ui.IDisplayTagText;
import com.pritalia.j2db.ui.IScriptDataLabelMethods;
import com.pritalia.j2db.util.ITagResolver;
import com.pritalia.j2db.util.Text;

import java.awt.event.MouseEvent;

import javax.swing.text.Document;

public class DataTextLabel extends BaseTextLabel implements IDisplayData, IDisplayTagText, com.pritalia.j2db.printing.WidthAdjustable, IScriptDataLabelMethods
{
	private String dataProviderID;
	private Object value;
	private String rawToolTipText;

	protected boolean entireState;
	private String tagText;
	protected ITagResolver tagResolver;
	private static final String[] decodedStrings;
	static
	{
		final String[] local = new String[2];
		local[0] = decode("");
		local[1] = decode("");
		decodedStrings = local;
	}

	/**
	 * Each character is XORed with one of five fixed keys, picked by its index modulo 5, and the
	 * result is interned.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 29;
					break;
				case 1 :
					key = 66;
					break;
				case 2 :
					key = 84;
					break;
				case 3 :
					key = 36;
					break;
				default :
					key = 23;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public DataTextLabel(IApplication app)
	{
		super(app);
	}

	@Override
	public void setToolTipText(String arg)
	{
		// A null tooltip, or one without the marker string, goes straight to the component.
		// Otherwise it is kept raw and the shown tooltip stays unchanged until getToolTipText
		// resolves it.
		if (arg == null || arg.indexOf(decodedStrings[0]) == -1)
		{
			super.setToolTipText(arg);
		}
		else
		{
			rawToolTipText = arg;
		}
	}


	@Override
	public Object getValueObject()
	{
		return value;
	}

	public Document getDocument()
	{
		return null;
	}

	public boolean needEditListner()
	{
		return false;
	}

	public void addEditListener(IEditListener l)
	{
	}

	public boolean needEntireState()
	{
		return entireState;
	}

	public void setNeedEntireState(boolean state)
	{
		entireState = state;
	}

	/*
	 * @see com.pritalia.j2db.ui.IDisplayTagText#setTagText(java.lang.String)
	 */
	public void setTagText(String tagText)
	{
		this.tagText = tagText;
	}

	public String getTagText()
	{
		return tagText;
	}

	@Override
	public String toString()
	{
		return decodedStrings[1] + getName() + "" + dataProviderID + "" + getValueObject() + "";
	}

	@Override
	public String getToolTipText()
	{
		if (tagResolver != null && rawToolTipText != null)
		{
			// rawToolTipText is cleared while the resolved text is installed and restored
			// afterwards, so each later call resolves the tags again against current data.
			String raw = rawToolTipText;
			rawToolTipText = null;
			super.setToolTipText(Text.processTags(raw, tagResolver));
			rawToolTipText = raw;
		}
		return super.getToolTipText();
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		// Location-based tooltip requests also go through tag resolution.
		return getToolTipText();
	}

	public void setTagResolver(ITagResolver tagResolver)
	{
		this.tagResolver = tagResolver;
	}

	public void setValueObject(Object arg)
	{
		// In this mode, value holds the built string rather than arg, and without a tag resolver
		// the text is always empty. Example: with a data provider set and arg null, an empty
		// string is formatted and then tag-processed.
		if (entireState)
		{
			String s = ""; //$NON-NLS-1$
			if (tagResolver != null)
			{
				if (dataProviderID != null)
				{
					s = com.pritalia.j2db.dataprocessing.ObjectFormatter.formatObject(arg == null ? ("") : arg, application.getSettings()); //$NON-NLS-1$
					s = Text.processTags(s, tagResolver);
				}
				else
				{
					s = Text.processTags(tagText, tagResolver);
				}
				if (s == null)
				{
					s = "";//$NON-NLS-1$;
				}
			}
			// The text is set only when the built string differs from the last one shown.
			if (!s.equals(value))
			{
				setText(s);
				value = s;
			}
			if (rawToolTipText != null)
			{
				super.setToolTipText(rawToolTipText);
			}
			return;
		}
		if (arg != null)
		{
			// An equal value returns early, so the tooltip is not reapplied. Byte arrays compare
			// by identity here.
			if (arg.equals(value))
			{
				return;
			}
			if (arg instanceof byte[])
			{
				setImageData((byte[])arg, getMediaOptions());
			}
			else
			{
				setText(com.pritalia.j2db.dataprocessing.ObjectFormatter.formatObject(arg, application.getSettings()));
			}
		}
		else if (value instanceof byte[])
		{
			// A null value after an image clears the icon; after text, it clears the text.
			setIcon((byte[])null);
		}
		else
		{
			setText("");//$NON-NLS-1$
		}

		value = arg;
		if (rawToolTipText != null)
		{
			super.setToolTipText(rawToolTipText);
		}
	}

	@Override
	public String js_getDataProviderID()
	{
		return getDataProviderID();
	}

	public String getDataProviderID()
	{
		return dataProviderID;
	}

	public void setDataProviderID(String name)
	{
		this.dataProviderID = name;
	}

	public java.lang.String getFormat()
	{
		return null;
	}
	
	public void notifyLastNewValueWasChange(Object oldValue, Object newValue)
	{
	}
	
	public boolean isValueValid()
	{
		return true;
	}
	
	public void setValueValid(boolean b, Object newVal)
	{
	}

	public void setFormat(java.lang.String arg)
	{
	}

	public boolean stopUIEditing(boolean looseFocus)
	{
		return true;
	}
}
