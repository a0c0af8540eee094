package com.pritalia.j2db.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;

/**
 * Checks text before a ValidatingDocument takes it in.
 * Returns the text to insert (possibly changed), or null to refuse it.
 */
public interface IDocumentValidator
{
	public String validateInsertString(Document document, int offs, String str, AttributeSet a);

	public String validateReplace(Document document, int offs, int length, String str, AttributeSet a);
}
