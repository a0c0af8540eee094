package com.pritalia.j2db.util;

import java.awt.Color;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;

/**
 * A text area that marks each place of a searched text with a border (006 TextHighlightPainter).
 */
public class HighlightOwner extends JTextArea
{
	private final Highlighter.HighlightPainter painter;

	public HighlightOwner(Color color)
	{
		super();
		painter = new TextHighlightPainter(this, color);
	}

	/**
	 * Marks every place of the text, ignoring case, in place of the earlier marks.
	 * 
	 * @return the number of places
	 */
	public int highlightAll(String search)
	{
		getHighlighter().removeAllHighlights();
		if (search == null || search.length() == 0) return 0;
		String text = getText().toLowerCase();
		String lower = search.toLowerCase();
		int count = 0;
		try
		{
			for (int index = text.indexOf(lower); index >= 0; index = text.indexOf(lower, index + lower.length()))
			{
				getHighlighter().addHighlight(index, index + lower.length(), painter);
				count++;
			}
		}
		catch (BadLocationException e)
		{
			Debug.error(e);
		}
		return count;
	}
}
