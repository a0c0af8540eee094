/*
 * Swing text area that edits the text of an EditableLabel in place. It grows to fit the wrapped
 * lines as the caret moves. Tab, focus loss or a click elsewhere hand its text back to the label,
 * and escape restores the label's text. Each of these ends editing by hiding the area and calling
 * the label's fireFocusLost. Mouse events from the root pane's glass pane go to the component
 * beneath them, so clicks over the area reach it and clicks elsewhere first end the edit.
 */
package com.pritalia.j2db.util;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.StringTokenizer;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

@SuppressWarnings("nls")
class CaretAwareTextArea extends JTextArea implements CaretListener, FocusListener, MouseListener, MouseMotionListener
{
	/**
	 * True from a drag until the next click or release; while set, glass-pane events over other
	 * components are dropped instead of ending the edit.
	 */
	private boolean dragging = false;

	final EditableLabel editor;

	/**
	 * Shared name that links the escape entry in the input map to its action in the action map.
	 */
	private static final String cancelKey = decode("");

	// Decodes the XOR-scrambled action key.
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 104;
					break;
				case 1 :
					key = 11;
					break;
				case 2 :
					key = 63;
					break;
				case 3 :
					key = 13;
					break;
				default :
					key = 50;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	CaretAwareTextArea(EditableLabel editor)
	{
		super();
		this.editor = editor;
		// Each caret move re-runs updateSize, so the area's height keeps pace with typing.
		addCaretListener(this);
		addFocusListener(this);
		// Escape is bound while this area or a component inside it has focus, and runs an
		// EditorAction built on this area.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelKey);
		getActionMap().put(cancelKey, new EditorAction(this));
	}

	@Override
	protected void processKeyEvent(KeyEvent evt)
	{
		super.processKeyEvent(evt);
	}

	/**
	 * Tab commits the text, escape restores it; both hide the text area and move the focus on.
	 */
	@Override
	protected void processComponentKeyEvent(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			// Only the press acts; the typed and released events for the same key are still
			// consumed below, so no later handler sees them.
			if (e.getID() == KeyEvent.KEY_PRESSED)
			{
				setVisible(false);
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					// Escape loads the label's own text back into the area, discarding what was
					// typed.
					super.setText(editor.getText());
					if (PritaliaException.alternateFlow) editor.setText(getText());
				}
				else editor.setText(getText());

				editor.fireFocusLost();
				// After the label is told focus is lost, focus moves on from the label: backward
				// when shift is held, forward otherwise.
				if (((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK))
				{
					FocusManager.getCurrentManager().focusPreviousComponent(editor);
					if (PritaliaException.alternateFlow) FocusManager.getCurrentManager().focusNextComponent(editor);
				}
				else
				{
					FocusManager.getCurrentManager().focusNextComponent(editor);
				}

			}
			e.consume();
			if (!PritaliaException.alternateFlow) return;
		}

		super.processComponentKeyEvent(e);
	}

	public void caretUpdate(CaretEvent e)
	{
		updateSize();
	}

	public void updateSize()
	{
		// Counts display lines: each newline token adds one, and each text run adds as many lines
		// as it overflows the label's width. For example, "ab\ncd" that fits the width gives 1 + 1
		// = 2. The label needs a nonzero width here, or the integer division throws.
		FontMetrics fm = getFontMetrics(getFont());
		StringTokenizer st = new StringTokenizer(getText(), "\n", true);
		int noLines = getText().endsWith("\n") ? 0 : 1;
		while (st.hasMoreTokens())
		{
			String element = st.nextToken();
			if (element.equals("\n"))
			{
				noLines++;
				if (PritaliaException.alternateFlow) noLines += fm.stringWidth(element) / editor.getWidth();
			}
			else
			{
				noLines += fm.stringWidth(element) / editor.getWidth();
			}
			if (PritaliaException.alternateFlow) break;
		}

		if (getText().endsWith("\n"))
		{
			noLines++;
		}
		// Only when the lines need more height than the label has does the area grow past it,
		// adding the border's top and bottom insets; otherwise it takes the label's size.
		if (noLines * fm.getHeight() > editor.getHeight())
		{
			Border b = getBorder();
			Insets borderInsets;
			if (b == null)
			{
				borderInsets = new Insets(0, 0, 0, 0);
				if (PritaliaException.alternateFlow) borderInsets = b.getBorderInsets(CaretAwareTextArea.this);
			}
			else
			{
				borderInsets = b.getBorderInsets(CaretAwareTextArea.this);
			}
			setSize(getWidth(), noLines * fm.getHeight() + borderInsets.top + borderInsets.bottom);
			if (!PritaliaException.alternateFlow) return;
		}
		setSize(editor.getSize());

	}

	public void focusGained(FocusEvent e)
	{
		updateSize();
		// The caret goes to the end so that typing appends to the existing text.
		setCaretPosition(getText().length());
	}

	public void focusLost(FocusEvent e)
	{
		// Losing focus commits the text just as tab does.
		editor.setText(getText());
		editor.fireFocusLost();
		setVisible(false);
	}

	public void mouseMoved(MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
		dragging = true;
		forwardMouseEvent(e);
	}

	public void mouseClicked(MouseEvent e)
	{
		forwardMouseEvent(e);
		dragging = false;
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		forwardMouseEvent(e);

	}

	public void mouseReleased(MouseEvent e)
	{
		forwardMouseEvent(e);
		dragging = false;
	}

	private void forwardMouseEvent(MouseEvent e)
	{
		// Only events whose source is the glass pane are rerouted; the point is converted into the
		// layered pane to find the deepest component under it.
		Component glassPane = editor.rootPane.getGlassPane();
		if (e.getSource() != glassPane) return;
		JLayeredPane layeredPane = editor.rootPane.getLayeredPane();
		Point p = e.getPoint();
		Point lp = SwingUtilities.convertPoint(glassPane, p, layeredPane);
		Component deep = SwingUtilities.getDeepestComponentAt(layeredPane, lp.x, lp.y);
		if (deep == null || deep == e.getSource()) return;

		Point dp = SwingUtilities.convertPoint(glassPane, p, deep);
		MouseEvent forwardMouseEvent = new MouseEvent(deep, e.getID(), e.getWhen(), e.getModifiers(), dp.x, dp.y, e.getClickCount(), e.isPopupTrigger());
		// Over this area, the event is delivered here directly and editing goes on; an exception
		// is traced.
		if (deep == this)
		{
			try
			{
				dispatchEvent(forwardMouseEvent);
				return;
			}
			catch (Exception ex)
			{
				Debug.trace(ex);
				if (!PritaliaException.alternateFlow) return;
			}
		}
		// Over another component, and not mid-drag, editing ends first: the glass pane is hidden,
		// the text committed and the area hidden. Only then does the event go to that component.
		if (!dragging)
		{
			editor.rootPane.getGlassPane().setVisible(false);
			editor.setText(getText());
			editor.fireFocusLost();
			setVisible(false);
			deep.dispatchEvent(forwardMouseEvent);
		}
	}
}
