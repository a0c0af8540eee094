/*
 * Label that, when focused, lays a text area over itself in the root pane's modal layer so its
 * text can be edited in place. The first requestFocus looks up the root pane, registers the editor
 * as mouse and motion listener on the glass pane and adds it to the layered pane. Later calls
 * reuse that setup. Each focus copies the document, font, colors, border, position, size and text
 * into the editor, fires focus-gained, shows the glass pane and queues a FocusSelectTask.
 * fireFocusLost reverses the focused flag and tells focus and cell editor listeners that editing
 * stopped.
 */
package com.pritalia.j2db.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Label that can be edited
 */
public class EditableLabel extends JLabel implements MouseListener
{
	/**
	 * Created once in the constructor, but only added to the layered pane on the first
	 * requestFocus.
	 */
	private final CaretAwareTextArea popupEditor;

	private boolean editing = false;

	/**
	 * Set by the first requestFocus; while it is non-null the glass pane and layered pane
	 * registration is skipped.
	 */
	public JRootPane rootPane;

	//	 The document holding the contents for this component
	private Document document;

	/**
	 * Both lists are raw and created on the first add, so the fire methods check for null and the
	 * remove methods need an earlier add.
	 */
	private List focusListeners;
	private List cellEditorListeners;

	/**
	 * True between fireFocusGained and fireFocusLost; setText mirrors into the editor only while
	 * it is true.
	 */
	private boolean focused = false;

	/**
	 * Last letter or digit seen by processKeyBinding; it is appended once to the editor text on
	 * the next requestFocus, e.g. label "abc" and key 'd' give "abcd".
	 */
	private Character pendingKey;

	private boolean selectOnFocus = false;

	/**
	 * Constructor to create a label that can be edited
	 */
	public EditableLabel()
	{
		super();
		// Replaced through setDocument; it is handed to the editor on each requestFocus, so a new
		// document takes effect at the next focus.
		this.document = new PlainDocument();

		setBorder(BorderFactory.createEtchedBorder());
		setBackground(Color.white);
		setOpaque(true);
		addMouseListener(this);

		// Built after the border and color calls above, so the overridden setters still see a null
		// editor and skip it; the font is copied by hand on the next line.
		popupEditor = new CaretAwareTextArea(this);
		popupEditor.setFont(getFont());
		popupEditor.setLineWrap(true);
	}

	/**
	 * Coerce the value of this component by creating a String
	 * based on the toString of the value.
	 */
	public Object getValue()
	{
		return getText();
	}

	/**
	 * Coerce the value.
	 */
	public void setValue(Object value)
	{
		// Null becomes empty text; anything else uses its toString, e.g. Integer 42 gives "42".
		if (value != null)
		{
			setText(value.toString());
		}
		else
		{
			setText("");
		}
	}

	CaretAwareTextArea getPopupEditor()
	{
		return popupEditor;
	}

	public boolean isSelectOnFocus()
	{
		return selectOnFocus;
	}

	public void setSelectOnFocus(boolean selectOnFocus)
	{
		this.selectOnFocus = selectOnFocus;
	}

	public void setDocument(Document doc)
	{
		this.document = doc;
	}

	public Document getDocument()
	{
		return document;
	}

	public void setText(String s)
	{
		super.setText(s == null ? "" : s);

		// The editor is null while the superclass constructor runs, so this check keeps early
		// setText calls working.
		if (popupEditor != null && focused)
		{
			popupEditor.setText(s == null ? "" : s);
		}
	}

	public void setForeground(Color c)
	{
		super.setForeground(c);
		if (popupEditor != null) popupEditor.setForeground(c);
	}

	public void setBackground(Color c)
	{
		super.setBackground(c);
		if (popupEditor != null) popupEditor.setBackground(c);
	}

	// interface MouseListener

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
		// Disabled labels ignore clicks; enabled ones open the editor through requestFocus.
		if (isEnabled())
		{
			requestFocus();
		}
	}

	// overrides

	@Override
	public void grabFocus()
	{
		super.grabFocus();
		// Follows the Swing focus grab with requestFocus so the editor overlay also opens.
		requestFocus();
	}

	public void startEditing()
	{
		editing = true;
	}

	@Override
	public void requestFocus()
	{
		if (rootPane == null)
		{
			rootPane = SwingUtilities.getRootPane(this);

			// The labels root pane must be available
			if (rootPane == null) throw new IllegalStateException(errorMessage);

			JLayeredPane layeredPane = rootPane.getLayeredPane();

			// The popup editor listens to mouse events on the glass pane
			rootPane.getGlassPane().addMouseListener(popupEditor);
			rootPane.getGlassPane().addMouseMotionListener(popupEditor);

			// Ensure dialog is on top
			layeredPane.add(popupEditor, JLayeredPane.MODAL_LAYER, 5);
		}

		// These settings are refreshed on every focus so changes made to the label while the
		// editor was hidden carry over.
		popupEditor.setDocument(document);
		popupEditor.setFont(getFont());
		popupEditor.setBackground(this.getBackground());
		popupEditor.setForeground(this.getForeground());
		popupEditor.setVisible(true);

		// Ensure the dialog has the same border as the parent
		if (getParent() instanceof JComponent)
		{
			Border parentBorder = ((JComponent)getParent()).getBorder();

			if (parentBorder != null)
			{
				popupEditor.setBorder(parentBorder);
			}
			else
			{
				popupEditor.setBorder(BorderFactory.createLineBorder(Color.black));
			}
		}
		else
		{
			popupEditor.setBorder(getBorder());
		}

		// Ensure the dialog shows in the correct location
		popupEditor.setLocation(computeOffset(this));
		// Same size as the label, placed at its offset from the root pane, so the editor covers
		// the label exactly.
		popupEditor.setSize(getSize());

		if (pendingKey != null)
		{
			// Append the typed key to the text of the editor
			popupEditor.setText(getText() + pendingKey.toString());
			pendingKey = null;
		}
		else
		{
			// Otherwise, just copy the text
			popupEditor.setText(getText());
		}
		popupEditor.updateSize();
		// Fired after the text is set, which also makes later setText calls mirror into the
		// editor.
		fireFocusGained();

		rootPane.getGlassPane().setVisible(true);

		// Deferred to the event queue so it runs after this focus request finishes.
		SwingUtilities.invokeLater(new FocusSelectTask(this));
	}

	@Override
	public boolean isFocusTraversable()
	{
		return true;
	}

	public void addCellEditorListener(CellEditorListener l)
	{
		if (cellEditorListeners == null)
		{
			cellEditorListeners = new ArrayList();
		}

		cellEditorListeners.add(l);
	}

	public void removeCellEditorListener(CellEditorListener l)
	{
		cellEditorListeners.remove(l);
	}

	@Override
	public void addFocusListener(FocusListener l)
	{
		if (focusListeners == null)
		{
			focusListeners = new ArrayList();
		}

		focusListeners.add(l);
	}

	@Override
	public void removeFocusListener(FocusListener l)
	{
		focusListeners.remove(l);
	}

	void fireFocusGained()
	{
		focused = true;
		if (focusListeners != null)
		{
			for (int i = 0; i < focusListeners.size(); i++)
			{
				FocusListener fl = (FocusListener)focusListeners.get(i);
				fl.focusGained(new FocusEvent(this, 0));
			}
		}
	}

	/**
	 * Focus listeners are told first, then each cell editor listener receives editingStopped.
	 */
	void fireFocusLost()
	{
		focused = false;
		if (focusListeners != null)
		{
			for (int i = 0; i < focusListeners.size(); i++)
			{
				FocusListener fl = (FocusListener)focusListeners.get(i);
				fl.focusLost(new FocusEvent(this, 0));
			}
		}

		if (cellEditorListeners != null)
		{
			for (int i = 0; i < cellEditorListeners.size(); i++)
			{
				CellEditorListener l = (CellEditorListener)cellEditorListeners.get(i);
				l.editingStopped(new ChangeEvent(this));
			}
		}
	}

	/**
	 * Adds up the locations of the component and its ancestors, stopping before the JRootPane,
	 * e.g. a label at (10,5) in a panel at (20,30) inside a content pane at (0,0) gives (30,35).
	 */
	private Point computeOffset(Component c)
	{
		Point offset = new Point();

		while (c != null)
		{
			if (c instanceof JRootPane)
			{
				break;
			}
			else
			{
				offset.translate(c.getLocation().x, c.getLocation().y);
				c = c.getParent();
			}
		}

		return offset;
	}

	@Override
	public void setFont(Font font)
	{
		super.setFont(font);
		if (popupEditor != null)
		{
			popupEditor.setFont(font);
		}
	}

	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
	{
		// Each call overwrites the previous key, so only the last letter or digit before the next
		// focus is kept.
		if (Character.isLetterOrDigit(e.getKeyChar()))
		{
			// Track typed characters
			pendingKey = new Character(e.getKeyChar());
		}

		// The key still goes through normal binding handling after being recorded.
		return super.processKeyBinding(ks, e, condition, pressed);
	}

	/**
	 * XORs each character with a repeating five value key.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The index modulo 5 picks the key slot, so index 7 uses the third value.
			switch (i % 5)
			{
				case 0 :
					key = 78;
					break;
				case 1 :
					key = 123;
					break;
				case 2 :
					key = 45;
					break;
				case 3 :
					key = 65;
					break;
				default :
					key = 107;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private final static String errorMessage = decode("");
}
