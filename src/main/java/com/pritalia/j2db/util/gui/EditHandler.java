package com.pritalia.j2db.util.gui;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.DocumentFilter.FilterBypass;

/**
 * Formatter base that routes every edit of the text field through replaceText(), so subclasses can adjust or refuse it.
 * Typed text overwrites the characters after the caret.
 */
public class EditHandler extends JFormattedTextField.AbstractFormatter
{
	private boolean lenient = true;
	private boolean moveCaretToEnd = false;
	private DocumentFilter documentFilter;

	/**
	 * One pending edit: where, how many characters it replaces, the new text and the value it parses to.
	 */
	static class EditState
	{
		final FilterBypass fb;
		int position;
		int length;
		String text;
		final AttributeSet attrs;
		Object value;
		int invalidIndex = -1;
		final boolean removal;

		EditState(FilterBypass fb, int position, int length, String text, AttributeSet attrs)
		{
			this.fb = fb;
			this.position = position;
			this.length = length;
			this.text = text;
			this.attrs = attrs;
			removal = text == null || text.length() == 0;
		}
	}

	public void setLenient(boolean lenient)
	{
		this.lenient = lenient;
	}

	public boolean isLenient()
	{
		return lenient;
	}

	public void setMoveCaretToEnd(boolean moveCaretToEnd)
	{
		this.moveCaretToEnd = moveCaretToEnd;
	}

	public boolean isMoveCaretToEnd()
	{
		return moveCaretToEnd;
	}

	@Override
	public Object stringToValue(String string) throws ParseException
	{
		return string;
	}

	@Override
	public String valueToString(Object value) throws ParseException
	{
		return value == null ? "" : value.toString();
	}

	@Override
	protected DocumentFilter getDocumentFilter()
	{
		if (documentFilter == null) documentFilter = new DelegatingDocumentFilter(this);
		return documentFilter;
	}

	boolean isEditAllowedAt(int position)
	{
		return true;
	}

	boolean validateEdit(EditState editState)
	{
		return true;
	}

	/**
	 * The text of the field as it would be after the edit.
	 */
	String applyEdit(int position, int length, String text)
	{
		String current = getFormattedTextField().getText();
		return current.substring(0, position) + (text == null ? "" : text) + current.substring(Math.min(current.length(), position + length));
	}

	void filterEdit(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
	{
		JFormattedTextField field = getFormattedTextField();
		if (text != null && field != null && field.getSelectionStart() == field.getSelectionEnd())
		{
			length = Math.min(Math.max(length, text.length()), fb.getDocument().getLength() - offset);
		}
		if (!replaceText(new EditState(fb, offset, length, text, attrs))) invalidEdit();
	}

	/**
	 * Applies the edit to the document and moves the caret past typed text, over positions that take no edit; after a removal
	 * the caret stays where the removal began.
	 */
	boolean replaceText(EditState editState)
	{
		if ((editState.text == null || editState.text.length() == 0) && editState.length == 0) return false;
		if (!validateEdit(editState)) return false;
		try
		{
			editState.fb.replace(editState.position, editState.length, editState.text, editState.attrs);
		}
		catch (BadLocationException e)
		{
			return false;
		}
		JFormattedTextField field = getFormattedTextField();
		if (field != null)
		{
			int caret = editState.position;
			int docLength = field.getDocument().getLength();
			if (!editState.removal && editState.text != null && editState.text.length() > 0)
			{
				caret = Math.min(docLength, caret + editState.text.length());
				while (caret < docLength && !isEditAllowedAt(caret))
					caret++;
			}
			field.setCaretPosition(Math.min(caret, docLength));
			try
			{
				stringToValue(field.getText());
				setEditValid(true);
			}
			catch (ParseException e)
			{
				setEditValid(false);
			}
		}
		return true;
	}
}
