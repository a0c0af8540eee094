package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.Document;

/**
 * A scrolled text area with a context menu of editing commands (cut, copy, paste, select all, clear); a click that opens no menu runs its
 * action command, the popup trigger its right-click command. Made with the application it is a media field: its view is its image label,
 * which shows its record's value (image bytes, or a URL whose content is an image), loaded on the client's thread pool.
 */
public class CommandTarget extends JScrollPane implements IDisplayData
{
	/** media option bits (those of ScalableImageIcon): the image scaled down, up, keeping its aspect, to the field's size */
	public static final int MEDIA_REDUCE = 2;
	public static final int MEDIA_ENLARGE = 4;
	public static final int MEDIA_KEEP_ASPECT = 8;

	/** shown for a value whose bytes are no image */
	static final Icon localizedImageIcon = UIManager.getIcon("OptionPane.warningIcon");

	private final JTextArea textArea = new JTextArea();
	private final EventExecutor commandSupport = new EventExecutor();
	private JPopupMenu popupMenu;
	final IApplication application;
	final MediaLabel label;
	private String dataProviderID;
	private Object value;
	private int mediaOptions;

	public CommandTarget()
	{
		this(null);
	}

	public CommandTarget(IApplication application)
	{
		this.application = application;
		label = application == null ? null : new MediaLabel();
		setViewportView(label == null ? textArea : label);
		addMouseListener(new PopupMouseListener(this));
		addMouseListener(new RightClickMouseListener(this));
	}

	/**
	 * Moves the focus to the text area's pane once the events queued now are handled.
	 */
	public void requestFocusLater()
	{
		SwingUtilities.invokeLater(new FocusRequestTask(this));
	}

	public JTextArea getTextArea()
	{
		return textArea;
	}

	public EventExecutor getEventExecutor()
	{
		return commandSupport;
	}

	/**
	 * The context menu: its items run the commands named by their action commands.
	 */
	public void setPopupMenu(JPopupMenu menu)
	{
		popupMenu = menu;
		CommandActionListener listener = new CommandActionListener(this);
		for (Component item : menu.getComponents())
		{
			if (item instanceof javax.swing.AbstractButton) ((javax.swing.AbstractButton)item).addActionListener(listener);
		}
	}

	static JPopupMenu getPopupMenu(CommandTarget ct)
	{
		return ct.popupMenu;
	}

	static EventExecutor getCommandSupport(CommandTarget ct)
	{
		return ct.commandSupport;
	}

	void cut()
	{
		textArea.cut();
	}

	void copy()
	{
		textArea.copy();
	}

	void paste()
	{
		textArea.paste();
	}

	void selectAll()
	{
		textArea.selectAll();
	}

	void clear()
	{
		textArea.setText("");
	}

	public Object getValueObject()
	{
		return value;
	}

	/**
	 * A media field loads the value's image in the background (IconLoaderTask); its label shows it once loaded, unless a later value came.
	 */
	public void setValueObject(Object obj)
	{
		value = obj;
		if (label != null) application.getThreadPool().addTask(new IconLoaderTask(this, obj, ++label.loadIndex));
	}

	public String getDataProviderID()
	{
		return dataProviderID;
	}

	public void setDataProviderID(String dataProviderID)
	{
		this.dataProviderID = dataProviderID;
	}

	public void setMediaOptions(int mediaOptions)
	{
		this.mediaOptions = mediaOptions;
	}

	public boolean isReadOnly()
	{
		return true;
	}

	public boolean needEditListner()
	{
		return false;
	}

	public void addEditListener(IEditListener listener)
	{
	}

	public Document getDocument()
	{
		return null;
	}

	public boolean isValueValid()
	{
		return true;
	}

	public void setValueValid(boolean valid, Object oldValue)
	{
	}

	public boolean stopUIEditing(boolean looseFocus)
	{
		return true;
	}

	public String getFormat()
	{
		return null;
	}

	public void notifyLastNewValueWasChange(Object oldValue, Object newValue)
	{
	}

	/**
	 * The media field's view: shows the icon of the latest load, the record's image scaled to the field when its media options say so.
	 */
	class MediaLabel extends JLabel
	{
		int loadIndex;

		MediaLabel()
		{
			setHorizontalAlignment(CENTER);
		}

		void updateIcon(final Icon icon, final int index)
		{
			application.invokeLater(new Runnable()
			{
				public void run()
				{
					if (index != loadIndex) return;
					boolean scaled = (mediaOptions & (MEDIA_REDUCE | MEDIA_ENLARGE)) != 0 && icon instanceof ImageIcon && icon != localizedImageIcon;
					setIcon(scaled ? new ScalableImageIcon(application, MediaLabel.this, (ImageIcon)icon, mediaOptions) : icon);
				}
			});
		}
	}
}
