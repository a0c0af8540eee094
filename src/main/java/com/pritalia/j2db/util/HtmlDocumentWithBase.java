/*
 * HTML document holding an owner reference; its reader first applies a base URL stored as a
 * document property, then parses through HeadSkippingHtmlReader.
 */
package com.pritalia.j2db.util;

import java.net.URL;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Html doc 
 *
 */
class HtmlDocumentWithBase extends HTMLDocument
{
	final HtmlDocumentOwner owner;

	/**
	 * Creates a new HtmlDocumentWithBase object.
	 * 
	 * @param styles
	 */
	HtmlDocumentWithBase(HtmlDocumentOwner owner, StyleSheet styles)
	{
		super(styles);
		this.owner = owner;
	}

	/**
	 * @see javax.swing.text.html.HTMLDocument#getReader(int)
	 */
	public HTMLEditorKit.ParserCallback getReader(int pos)
	{
		// The base is set before the reader is created so that relative URLs in the parsed content
		// resolve against it. A missing or non-URL property leaves the current base unchanged.
		Object base = getProperty(baseUrlKey);
		if (base instanceof URL) setBase((URL)base);
		return new HeadSkippingHtmlReader(this, pos);
	}

	private static final String baseUrlKey;
	static
	{
		char[] cb = "".toCharArray();
		int ub = cb.length;
		int m = 0;
		// every character is xor-ed with a repeating five-value key
		if (ub > 0) do
		{
			cb[m] ^= (m % 5 == 0 ? 45 : m % 5 == 1 ? 17 : m % 5 == 2 ? 59 : m % 5 == 3 ? 115 : 65);
			m++;
		}
		while (m < ub);
		baseUrlKey = new String(cb).intern();
	}
}
