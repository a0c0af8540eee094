/*
 * HTMLDocument reader that drops text between the opening and closing HEAD blocks and stores each
 * BR as a newline character.
 */
package com.pritalia.j2db.util;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

class HeadSkippingHtmlReader extends HTMLDocument.HTMLReader
{
	private boolean inHead = false;
	
	/**
	 * The outer document instance is required to create this inner HTMLReader; i is the offset at
	 * which insertion starts.
	 */
	HeadSkippingHtmlReader(final HtmlDocumentWithBase outer,int i)
	{
		outer.super(i);
	}

	@Override
	protected void addSpecialElement(HTML.Tag t, MutableAttributeSet a)
	{
		// Records the size before the super call, so a BR spec appended by that call can be
		// detected and replaced.
		int size = parseBuffer.size();
		super.addSpecialElement(t, a);
		if (size<parseBuffer.size() && t == HTML.Tag.BR)
		{
			char[] chars = new char[1];
			chars[0]= '\n';
			DefaultStyledDocument.ElementSpec last = (DefaultStyledDocument.ElementSpec) parseBuffer.lastElement();
			// The last spec becomes one-character content holding a newline, with copied
			// attributes, so the break shows up as a newline in the document text.
			parseBuffer.setElementAt(
					new DefaultStyledDocument.ElementSpec(last.getAttributes().copyAttributes(), DefaultStyledDocument.ElementSpec.ContentType, chars, 0, 1),
					parseBuffer.size() - 1);
		}
	}
	
	/**
	 * Handle text content. Text inside the head is skipped. 
	 */
	@Override
	protected void addContent(char[] data, int offs, int length, boolean generateImpliedPIfNecessary)
	{
		if (!inHead) super.addContent(data, offs, length, generateImpliedPIfNecessary);
	}
	
	/**
	 * Handle end tag.
	 */
	@Override
	protected void blockClose(HTML.Tag t)
	{
		super.blockClose(t);
		if (t == HTML.Tag.HEAD)
		{
			inHead = false; 
		}
	}
	@Override
	protected void blockOpen(HTML.Tag t, MutableAttributeSet a)
	{
		super.blockOpen(t, a);
		if (t == HTML.Tag.HEAD)
		{
			inHead = true; 
		}
	}
}
