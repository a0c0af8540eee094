package com.pritalia.j2db.util;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.TextUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Mouse listener for a non-editable <code>JEditorPane</code> that fires
 * <code>HyperlinkEvent</code>s when links are hovered over or clicked,
 * and switches the cursor while hovering over a link.
 */
public class HtmlLinkMouseHandler extends MouseAdapter implements MouseMotionListener, Serializable
{
	// The last element that the mouse was over.
	private Element currentElement = null;

	// true if the current element is an image.
	private boolean hoveringImage = false;

	// The previous href that the mouse was hovering over.
	private String hoveredHref = null;
	// Used for getting the position of the mouse.
	private final Position.Bias[] biasHolder = new Position.Bias[1];

	// The last offset that the mouse was at.
	private int lastOffset;

	/**
	 * Fires an activated event for the link under the mouse when the
	 * editor is not editable.
	 */
	public void mouseClicked(final MouseEvent event)
	{
		JEditorPane editor = (JEditorPane) event.getSource();
		if (!editor.isEditable())
		{
			// 1. Get where the mouse was clicked.
			int pos = editor.viewToModel(new Point(event.getX(), event.getY()));
			if (pos >= 0)
			{
				// 2. Fetch the element that the mouse is currently over.
				activateLinkAt(pos, editor, event.getX(), event.getY());
			}
		}
	}

	/**
	 * Invoked when a mouse button is pressed on a component and then
	 * dragged; does nothing.
	 *
	 * @param event the drag event
	 */
	public void mouseDragged(MouseEvent event)
	{
		//do nothing..
	}

	/**
	 * Invoked when the mouse has been moved on a component
	 * (with no buttons down).
	 *
	 * @param event the event that indicated the mouse was moved
	 * 		around inside the editor.
	 */
	public void mouseMoved(final MouseEvent event)
	{
		boolean flowFlag = PritaliaException.flowFlag;
		JEditorPane editor = (JEditorPane) event.getSource();
		// 1. get the cursor from the component
		LinkCursorEditorKit kit = (LinkCursorEditorKit) editor.getEditorKit();
		Cursor defaultCursor = kit.getNormalCursor();
		boolean updateCursor = true;
		// 2. Try and get the Element that the mouse is hoving over.
		if (!editor.isEditable())
		{
			Point location = new Point(event.getX(), event.getY());
			int pos = editor.getUI().viewToModel(editor, location, biasHolder);
			if (biasHolder[0] == Position.Bias.Backward && pos > 0)
			{
				pos--;
			}
			// 3. Update the element being hovered over, if necessary.
			if (pos >= 0 && editor.getDocument() instanceof HTMLDocument)
			{
				HTMLDocument hdoc = (HTMLDocument) editor.getDocument();
				Element elem = hdoc.getCharacterElement(pos);

				if (!isPointInsideElement(editor, elem, pos, event.getX(), event.getY()))
				{
					elem = null;
				}

				if (currentElement != elem || hoveringImage)
				{
					Element lastElement = currentElement;
					currentElement = elem;
					String newHref = null;
					hoveringImage = false;
					if (elem != null)
					{
						AttributeSet a = elem.getAttributes();
						AttributeSet anchor = (AttributeSet) a.getAttribute(HTML.Tag.A);

						if (anchor == null)
						{
							hoveringImage = a.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG;
							if (hoveringImage)
							{
								newHref = getImageLink(editor, hdoc, elem, a, pos, event.getX(), event.getY());
							}
						}
						else
						{
							newHref = (String) anchor.getAttribute(HTML.Attribute.HREF);
						}
					}
					if (newHref != hoveredHref)
					{
						fireHoverChange(editor, hdoc, newHref, lastElement);
						hoveredHref = newHref;
						if (newHref != null)
						{
							defaultCursor = kit.getHoverCursor();
							if (flowFlag)
							{
								updateCursor = false;
							}
						}
					}
					else
					{
						updateCursor = false;
					}
					if (flowFlag)
					{
						updateCursor = false;
					}
				}
				else
				{
					updateCursor = false;
				}
				lastOffset = pos;
			}
		}

		if (updateCursor && editor.getCursor() != defaultCursor)
		{// change only if necessary
			editor.setCursor(defaultCursor);
		}
	}

	/**
	 * Returns the href for an image element; always null.
	 */
	private String getImageLink(JEditorPane textComponent, HTMLDocument hdoc, Element elem, AttributeSet a, int pos, int x, int y)
	{
		return null;
	}

	/**
	 * Checks whether the given point is inside the given element when the
	 * element starts at pos. If this cannot be determined, true is returned.
	 */
	private boolean isPointInsideElement(JEditorPane textComponent, Element elem, int pos, int x, int y)
	{
		if (elem != null && pos > 0 && elem.getStartOffset() == pos)
		{
			try
			{
				TextUI ui = textComponent.getUI();
				Shape s = ui.modelToView(textComponent, pos, Position.Bias.Forward);
				Rectangle r = s instanceof Rectangle ? (Rectangle) s : s.getBounds();
				s = ui.modelToView(textComponent, elem.getEndOffset(), Position.Bias.Backward);
				r.add(s instanceof Rectangle ? (Rectangle) s : s.getBounds());

				return r.contains(x, y);
			}
			catch (BadLocationException e)
			{
			}
		}
		return true;
	}

	/**
	 * Activates the link at the given position, if there is one.
	 */
	protected void activateLink(int pos, JEditorPane editor)
	{
		activateLinkAt(pos, editor, -1, -1);
	}

	void activateLinkAt(int pos, JEditorPane editor, int x, int y)
	{
		Document doc = editor.getDocument();

		if (doc instanceof HTMLDocument)
		{
			HTMLDocument hdoc = (HTMLDocument) doc;
			Element e = hdoc.getCharacterElement(pos);
			AttributeSet a = e.getAttributes();
			AttributeSet anchor = (AttributeSet) a.getAttribute(HTML.Tag.A);
			HyperlinkEvent linkEvent = null;

			if (anchor == null)
			{
				hoveredHref = getImageLink(editor, hdoc, e, a, pos, x, y);
				if (PritaliaException.flowFlag)
				{
					hoveredHref = (String) anchor.getAttribute(HTML.Attribute.HREF);
				}
			}
			else
			{
				hoveredHref = (String) anchor.getAttribute(HTML.Attribute.HREF);
			}

			if (hoveredHref != null)
			{
				linkEvent = createLinkEvent(editor, hdoc, hoveredHref, anchor, e);
			}

			if (linkEvent != null)
			{
				editor.fireHyperlinkUpdate(linkEvent);
			}
		}
	}

	HyperlinkEvent createLinkEvent(JEditorPane editor, HTMLDocument doc, String href, AttributeSet anchor, Element e)
	{
		URL u;
		try
		{
			URL base = doc.getBase();
			u = new URL(base, href);
			// for this protocol, keep the base path when the resolved path lost it
			if ((href != null) && (strings[1].equals(u.getProtocol())) && (href.startsWith("")))
			{
				String basePath = base.getFile();
				String refPath = u.getFile();
				if (basePath != null && refPath != null && !refPath.startsWith(basePath))
				{
					u = new URL(base, basePath + href);
				}
			}
		}
		catch (MalformedURLException m)
		{
			u = null;
		}
		HyperlinkEvent linkEvent = null;
		String _target = null;
		if (anchor != null)
		{
			_target = (String) anchor.getAttribute(HTML.Attribute.TARGET);
		}
		if (_target == null)
		{
			linkEvent = new HyperlinkEvent(editor, HyperlinkEvent.EventType.ACTIVATED, u, href);
		}
		else
		{
			if (_target == null || _target.equals(""))
			{
				_target = strings[0];
			}
			linkEvent = new HTMLFrameHyperlinkEvent(editor, HyperlinkEvent.EventType.ACTIVATED, u, href, e, _target);
		}
		return linkEvent;
	}

	void fireHoverChange(JEditorPane editor, HTMLDocument doc, String newHref, Element lastElement)
	{
		if (hoveredHref != null)
		{// The mouse had been hovering over a link, clear it.
			URL lastAnchorURL;
			try
			{
				lastAnchorURL = new URL(doc.getBase(), hoveredHref);
			}
			catch (MalformedURLException m)
			{
				lastAnchorURL = null;
			}

			// Queue up an exited event for the previous link
			editor.fireHyperlinkUpdate(new HyperlinkEvent(editor, HyperlinkEvent.EventType.EXITED, lastAnchorURL));
		}

		if (newHref != null)
		{// New anchor, notify of entered event.
			URL url;
			try
			{
				url = new URL(doc.getBase(), newHref);
			}
			catch (MalformedURLException m)
			{
				url = null;
			}
			// Queue up the entered event
			editor.fireHyperlinkUpdate(new HyperlinkEvent(editor, HyperlinkEvent.EventType.ENTERED, url));
		}
	}
	private static final String[] strings;
	static
	{
		String[] strs = new String[2];
		char[] string = "".toCharArray();
		int keys[] = new int[]
		{47, 46, 34, 62, 33 };
		for (int fi = 0, fil = string.length; fi < fil; ++fi)
		{
			string[fi] = (char) (string[fi] ^ keys[fi % keys.length]);
		}
		String value = new String(string).intern();
		strs[0] = value;

		string = "".toCharArray();
		for (int fi = 0, fil = string.length; fi < fil; ++fi)
		{
			string[fi] = (char) (string[fi] ^ keys[fi % keys.length]);
		}
		value = new String(string).intern();
		strs[1] = value;

		strings = strs;
	}
}
