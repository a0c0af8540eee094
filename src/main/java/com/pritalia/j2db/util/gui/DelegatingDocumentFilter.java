/*
 * Routes every DocumentFilter callback to the owner's filterEdit, so removals, insertions and
 * replacements all go through one edit check, each given as offset, removed length, new text and
 * attributes.
 */
package com.pritalia.j2db.util.gui;

import java.io.Serializable;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A simple implementation of {@link DocumentFilter} that delegates its filtering to the owning {@link EditHandler}
 * 
 */
class DelegatingDocumentFilter extends DocumentFilter implements Serializable
{
	final EditHandler owner;

	DelegatingDocumentFilter(EditHandler owner)
	{
		this.owner = owner;
	}

	@Override
	public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
	{
		// A removal is passed as replacing length characters with no text and no attributes.
		owner.filterEdit(fb, offset, length, null, null);
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
	{
		// An insertion is passed as replacing zero characters at offset.
		owner.filterEdit(fb, offset, 0, string, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attrs) throws BadLocationException
	{
		owner.filterEdit(fb, offset, length, string, attrs);
	}
}
