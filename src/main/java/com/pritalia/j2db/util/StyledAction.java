package com.pritalia.j2db.util;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Base of the html editing actions: finds the kit, the document and the tag elements around an offset.
 */
public abstract class StyledAction extends StyledEditorKit.StyledTextAction
{
	public StyledAction(String name)
	{
		super(name);
	}

	protected LinkCursorEditorKit getHtmlEditorKit(JEditorPane editor)
	{
		return (LinkCursorEditorKit)editor.getEditorKit();
	}

	protected HTMLDocument getHtmlDocument(JEditorPane editor)
	{
		return (HTMLDocument)editor.getDocument();
	}

	/**
	 * The deepest element at offset that stands for tag, or null.
	 */
	protected Element findTagElement(HTMLDocument doc, int offset, HTML.Tag tag)
	{
		Element found = null;
		Element e = doc.getDefaultRootElement();
		while (e != null)
		{
			if (e.getAttributes().getAttribute(StyleConstants.NameAttribute) == tag) found = e;
			e = e.isLeaf() ? null : e.getElement(e.getElementIndex(offset));
		}
		return found;
	}

	/**
	 * How many elements lie between the leaf at offset and the element that stands for tag, or -1 when none does.
	 */
	protected int findTagDepth(HTMLDocument doc, int offset, HTML.Tag tag)
	{
		int depth = -1;
		Element e = doc.getCharacterElement(offset);
		while (e != null && e.getAttributes().getAttribute(StyleConstants.NameAttribute) != tag)
		{
			e = e.getParentElement();
			depth++;
		}
		return e == null ? -1 : depth;
	}
}
