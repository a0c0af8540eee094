package com.pritalia.j2db.util;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * An Action that applies an HTML tag to a JEditorPane.
 * NOTE: expects the Document to be an HTMLDocument
 *
 */
public class HtmlTagAction extends StyledAction
{
	/**
	 * Html that is inserted
	 */
	protected String text;
	/**
	 * Starting tag
	 */
	protected HTML.Tag startTag;
	/**
	 * Ending tag
	 */
	protected HTML.Tag endTag;
	/**
	 * Alternate starting tag, only used when not null
	 */
	protected HTML.Tag altStartTag;
	/**
	 * Alternate ending tag
	 */
	protected HTML.Tag altEndTag;
	/**
	 * Whether the selection is adjusted after the tag is applied
	 */
	boolean selectAfter;

	public HtmlTagAction(String s)
	{
		super(s);
	}

	public HtmlTagAction(String displayName, String str, HTML.Tag htmlTag1, HTML.Tag htmlTag2)
	{
		this(displayName, str, htmlTag1, htmlTag2, null, null);
	}

	public HtmlTagAction(String displayName, String str, HTML.Tag htmlTag1, HTML.Tag htmlTag2, HTML.Tag htmlTag3, HTML.Tag htmlTag4)
	{
		this(displayName, str, htmlTag1, htmlTag2, htmlTag3, htmlTag4, true);
	}

	HtmlTagAction(String displayName, String str, HTML.Tag htmlTag1, HTML.Tag htmlTag2, HTML.Tag htmlTag3, HTML.Tag htmlTag4, boolean selectAfter)
	{
		super(displayName);
		text = str;
		startTag = htmlTag1;
		endTag = htmlTag2;
		this.altStartTag = htmlTag3;
		this.altEndTag = htmlTag4;
		this.selectAfter = selectAfter;
	}

	/**
	 * Inserts the given html into the doc at the given location.
	 */
	protected void insertHtml(JEditorPane editor, HTMLDocument doc, int offset, String html, int popDepth, int pushDepth, HTML.Tag addTag)
	{
		try
		{
			String selectedText = "";
			if (addTag.isBlock() || addTag == HTML.Tag.SUP || addTag == HTML.Tag.SUB)
			{
				selectedText = editor.getSelectedText();
				if (selectedText == null)
				{
					selectedText = "";
				}
				else
				{
					editor.replaceSelection("");
				}
			}
			// put the selected text into the html
			html = Utils.stringReplace(html, "", selectedText);
			getHtmlEditorKit(editor).insertHtmlFragment(doc, offset, html, popDepth, pushDepth, addTag);
		}
		catch (IOException ioe)
		{
			throw new RuntimeException(errorPrefix + ioe); // NOI18N
		}
		catch (BadLocationException ble)
		{
			throw new RuntimeException(errorPrefix + ble); // NOI18N
		}
	}

	/**
	 * Applies the html tag at offset of doc.
	 */
	protected void applyTag(JEditorPane editor, HTMLDocument doc, int offset, Element paragraph, String tag, HTML.Tag startTag, HTML.Tag endTag)
	{
		applyTagToRange(editor, doc, offset, paragraph, tag, startTag, endTag);
	}

	/**
	 * Computes the depth of the elements at offset and inserts the html there.
	 */
	@Deprecated
	protected void applyTagToRange(JEditorPane editor, HTMLDocument doc, int offset, Element paragraph, String tag, HTML.Tag startTag, HTML.Tag endTag)
	{
		int popDepth = 0; //number of tags to pop before the html is inserted
		int pushDepth = 0; //number of tags to push before the html is inserted

		boolean mustAddNewElement = (offset == 0);
		Element parent;
		if ((offset > 0) || (paragraph == null))
		{
			Element checkElement = doc.getDefaultRootElement(); // get the base HTML element, the HTML doc
			// go down the element tree to the element starting at offset
			while (checkElement != null && (checkElement.getStartOffset() != offset) && !checkElement.isLeaf())
			{
				checkElement = checkElement.getElement(checkElement.getElementIndex(offset));
			}
			if (checkElement != null)
			{
				parent = checkElement.getParentElement();
			}
			else
			{
				parent = null;
			}
		}
		else
		{
			parent = paragraph;
		}
		if (parent != null)
		{
			Element child;

			if (mustAddNewElement && (paragraph != null))
			{
				for (child = parent; child != null && !child.isLeaf(); popDepth++)
				{ // go down the element tree at offset and count the element depth
					child = child.getElement(child.getElementIndex(offset));
				}
			}
			else
			{
				offset--;
				for (child = parent; child != null && !child.isLeaf(); popDepth++)
				{
					child = child.getElement(child.getElementIndex(offset));//go down the element tree before offset and count the element depth
				}

				offset++;
				for (child = parent; child != null && child != paragraph; pushDepth++) // count the elements down to the paragraph
				{
					child = child.getElement(child.getElementIndex(offset));
				}
			}

			insertHtml(editor, doc, offset, tag, Math.max(0, popDepth - 1), pushDepth, endTag);
		}
	}

	/**
	 * Toggles the character attribute.
	 *
	 * @param editor the JEditorPane on which to perform the operation
	 * @param doc the Document insterted into the JEditorPane
	 * @param offset the offset at which the tag is toggled
	 * @param startTagToUse either startTag or altStartTag
	 * @param endTagToUse endTag or altEndTag
	 *
	 * @return true if tag was removed or applied
	 */
	boolean toggleTag(JEditorPane editor, HTMLDocument doc, int offset, HTML.Tag startTagToUse, HTML.Tag endTagToUse)
	{
		boolean applied = true;
//		 We have to be at the beginning of a tag for the action to apply
//		 the attributes. This generally equates to the startOffset of a selection
		Element paragraph = findTagElement(doc, offset, startTagToUse); // get the actual tag element at offset if there is one
		if (paragraph != null && paragraph.getStartOffset() == offset)
		{
			applyTag(editor, doc, offset, paragraph, text, startTagToUse, endTagToUse);

		}
		else if (offset > 0)
		{	// There may be a tag spanning this offset, but there isn't one
			// starting at this offset
			// Check for the existence of a tag it at offset - 1, if found
			// then we need to apply the tag to offset
			int pushDepth = findTagDepth(doc, offset - 1, startTagToUse);
			if (pushDepth != -1)
			{
				insertHtml(editor, doc, offset, text, pushDepth, 0, endTagToUse);
			}
			else
			{
				applied = false;
			}
		}
		else
		{
			applied = false;
		}
		return applied;
	}

	/**
	 * Moves the caret after the tag when the document length has changed.
	 */
	void adjustSelection(JEditorPane editor, HTMLDocument doc, int offset, int doclength)
	{
		int docEnd = doc.getLength();
		if (docEnd != doclength && offset < docEnd)
		{
			if (offset > 0)
			{
				String val = null;

				try
				{
					val = doc.getText(offset - 1, 1);
				}
				catch (BadLocationException e)
				{
					//ignore
				}

				if (val != null && val.length() > 0 && val.charAt(0) == '\n')
				{
					// at the start of a line, keep the caret at offset
					editor.select(offset, offset);
				}
				else
				{
					editor.select(offset + 1, offset + 1);
				}
			}
			else
			{
				editor.select(1, 1);
			}
		}
	}

	public void actionPerformed(ActionEvent ev)
	{
		JEditorPane editor = getEditor(ev);
		if (editor != null)
		{
			boolean applied;
			HTMLDocument doc = getHtmlDocument(editor);
			int offset = editor.getSelectionStart();
			int length = doc.getLength();

			applied = toggleTag(editor, doc, offset, startTag, endTag);
			if (!applied && altStartTag != null)
			{
				applied = toggleTag(editor, doc, offset, altStartTag, altEndTag);
			}
			else
			{
				applied = true;
			}
			if (selectAfter && applied)
			{
				adjustSelection(editor, doc, offset, length);
			}
		}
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
			switch (i % 5)
			{
				case 0 :
					key = 113;
					break;
				case 1 :
					key = 13;
					break;
				case 2 :
					key = 59;
					break;
				case 3 :
					key = 127;
					break;
				default :
					key = 1;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private final static String errorPrefix = decode("");
}
