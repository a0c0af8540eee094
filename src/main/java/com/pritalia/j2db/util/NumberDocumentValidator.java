/*
 * Checks an edit against the whole text it would produce, and returns the inserted string when
 * that text is allowed and null when it is not.
 */
package com.pritalia.j2db.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Lets only digits into a document, and a leading minus sign when negative values are allowed.
 */
public class NumberDocumentValidator implements IDocumentValidator
{
	private boolean allowNegativeValues = true;

	public void setAllowNegativeValues(boolean allow)
	{
		allowNegativeValues = allow;
	}

	public String validateInsertString(Document document, int offs, String str, AttributeSet a)
	{
		return validateReplace(document, offs, 0, str, a);
	}

	public String validateReplace(Document document, int offs, int length, String str, AttributeSet a)
	{
		String text;
		try
		{
			text = document.getText(0, document.getLength());
		}
		catch (BadLocationException e)
		{
			return null;
		}
		// For text "12", "-" inserted at offs 0 gives "-12", which passes only while negative
		// values are allowed; at offs 1 it gives "1-2", which is rejected. An edit that leaves the
		// text empty passes.
		String result = text.substring(0, offs) + str + text.substring(offs + length);
		for (int i = 0; i < result.length(); i++)
		{
			char c = result.charAt(i);
			if (!Character.isDigit(c) && !(c == '-' && i == 0 && allowNegativeValues)) return null;
		}
		return str;
	}
}
