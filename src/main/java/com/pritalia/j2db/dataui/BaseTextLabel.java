package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.ui.ILabel;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label showing a text or an image; a double click and the popup trigger run its commands.
 */
public class BaseTextLabel extends JLabel implements ILabel
{
	/** media option: scale the image to the label's size */
	public static final int MEDIA_REDUCE = 1;

	protected final IApplication application;
	final EventExecutor commandHandler = new EventExecutor();
	private int mediaOptions;

	public BaseTextLabel(IApplication application)
	{
		this.application = application;
		addMouseListener(new DoubleClickAdapter(this));
		addMouseListener(new RightClickAdapter(this));
	}

	public EventExecutor getCommandHandler()
	{
		return commandHandler;
	}

	public void setComponentEnabled(boolean enabled)
	{
		setEnabled(enabled);
	}

	public boolean isReadOnly()
	{
		return true;
	}

	public Object getValueObject()
	{
		return getText();
	}

	public String js_getDataProviderID()
	{
		return null;
	}

	public void setWidth(int width)
	{
		setSize(width, getHeight());
	}

	public int getMediaOptions()
	{
		return mediaOptions;
	}

	public void setMediaOptions(int mediaOptions)
	{
		this.mediaOptions = mediaOptions;
	}

	/**
	 * Shows the image in the bytes (scaled to the label when the options say so), or no image for null.
	 */
	public void setImageData(byte[] data, int options)
	{
		if (data == null)
		{
			setIcon((byte[])null);
			return;
		}
		Image image = Toolkit.getDefaultToolkit().createImage(data);
		ImageIcon icon = new ImageIcon(image);
		if ((options & MEDIA_REDUCE) != 0 && getWidth() > 0 && getHeight() > 0 && icon.getIconWidth() > 0)
		{
			icon = new ImageIcon(image.getScaledInstance(getWidth(), getHeight(), Image.SCALE_SMOOTH));
		}
		setText("");
		setIcon(icon);
	}

	public void setIcon(byte[] data)
	{
		if (data == null) super.setIcon(null);
		else setImageData(data, mediaOptions);
	}
}
