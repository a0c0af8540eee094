package com.pritalia.j2db.util.gui;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.JFormattedTextField;

/**
 * Formatting capabilities based on a <code>String</code> mask. The mask specifies what characters are valid at what location in the text
 * as well as what characters can be used as place holders.
 * <p>
 * The mask consists of the following special characters that have specific semantics:
 * 
 * <p style="margin-left:20mm;">
 * <table border="1" cellspacing="1" cellpadding="1">
 * 	<tr><td valign="top">#&nbsp;</td><td valign="top">digit</td></tr>
 * 	<tr><td valign="top">?&nbsp;</td><td valign="top">a letter</td></tr>
 * 	<tr><td valign="top">A&nbsp;</td><td valign="top">alphanumeric</td></tr>
 * 	<tr><td valign="top">H&nbsp;</td><td valign="top">hexadecimal</td></tr>
 * 	<tr><td valign="top">U&nbsp;</td><td valign="top">uppercase letter</td></tr>
 * 	<tr><td valign="top">L&nbsp;</td><td valign="top">lowercase letter</td></tr>
 * 	<tr><td valign="top">*&nbsp;</td><td valign="top">any character</td></tr>
 * 	<tr><td valign="top">'&nbsp;</td><td valign="top">escape character used to uniformly treat literal characters</td></tr>
 * </table></p>
 * 
 * <p>
 * Remaining characters are interpreted as literals (constants in the text).
 */
public class MaskFormatter extends EditHandler
{

	// Shared empty mask, used when no mask is set.
	private static final CharFilter[] EmptyMaskChars;

	/**
	 * Mask used to format.
	 */
	private String mask;
	/**
	 * The valid characters.
	 */
	private String validChars;
	/**
	 * The invalid characters.
	 */
	private String invalidChars;
	/**
	 * String containing one place holder char per position in the mask.
	 */
	private String placeholder;
	/**
	 * Place holder character, ' ' by default.
	 */
	private char placeholderChar;
	/**
	 * Does the return value contain literals?
	 */
	private boolean includeLiterals;
	/**
	 * Array of mask characters, one for each position in the mask.
	 */
	private transient CharFilter[] maskChars;
	/**
	 * Invalid MaskFormatString error message.
	 */
	private static final String errorMessage;

	static
	{
		final String s = "";
		errorMessage = new String(s.toCharArray()).intern();
		EmptyMaskChars = new CharFilter[0];
	}

	/**
	 * Creates a MaskFormatter that does no filtering.
	 * 
	 */
	public MaskFormatter()
	{
		setLenient(false);
		includeLiterals = true;
		maskChars = EmptyMaskChars;
		placeholderChar = ' ';
	}

	/**
	 * Creates a MaskFormatter with the specified mask.
	 * 
	 * @param mask <code>String</code> identifying legal characters that can be set.
	 * 
	 * @throws ParseException if the mask can not be parsed.
	 */
	public MaskFormatter(String mask) throws ParseException
	{
		this();
		setMask(mask);
	}

	/**
	 * Sets the mask used when formatting.
	 * 
	 * @param mask String used as mask.
	 */
	public void setMask(String mask) throws ParseException
	{
		this.mask = mask;
		parseMask();
	}

	/**
	 * Returns the mask used when formatting.
	 * 
	 * @return the mask used when formatting.
	 */
	public String getMask()
	{
		return mask;
	}

	/**
	 * Sets the characters that are acceptible in the mask.
	 * 
	 * @param validCharacters String indicating legal characters.
	 */
	public void setValidChars(String validCharacters)
	{
		this.validChars = validCharacters;
	}

	/**
	 * Returns the characters that are legal for the mask.
	 * 
	 * @return a <code>String</code> indicating the valid characters.
	 * @see #setValidChars
	 */
	public String getValidChars()
	{
		return validChars;
	}

	/**
	 * Sets the characters that are explicitly not allowed in the mask.
	 * 
	 * @param invalidCharacters to set.
	 */
	public void setInvalidChars(String invalidCharacters)
	{
		this.invalidChars = invalidCharacters;
	}

	/**
	 * Returns the characters that are not valid for the mask.
	 * 
	 * @return a <code>String</code> indicating the invalid characters.
	 * @see #setInvalidChars
	 */
	public String getInvalidChars()
	{
		return invalidChars;
	}

	/**
	 * Sets the place-holder string, i.e. the literal that represents an empty value.
	 * 
	 * @param placeholder string; for positions past its length, or if null,
	 *        the place holder character is used.
	 */
	public void setPlaceholder(String placeholder)
	{
		this.placeholder = placeholder;
	}

	/**
	 * Returns the string used for filling in unspecified characters in the mask.
	 * 
	 * @return String used as place holder.
	 */
	public String getPlaceholder()
	{
		return placeholder;
	}

	/**
	 * Sets the place holder character to use when formatting.
	 * 
	 * @param placeholderChar character to use as a place holder.
	 */
	public void setPlaceholderChar(char placeholderChar)
	{
		this.placeholderChar = placeholderChar;
	}

	/**
	 * Returns the character used as a place holder.
	 * 
	 * @return character place holder.
	 */
	public char getPlaceholderChar()
	{
		return placeholderChar;
	}


	/**
	 * Returns the place holder character at the specified index in the placeholder
	 * if the length of the place holder is less than index + 1, this will return
	 * the generic placeholder.
	 */
	protected char getPlaceholderAt(int offset)
	{
		if (placeholder != null && placeholder.length() > offset)
		{
			return placeholder.charAt(offset);
		}
		return getPlaceholderChar();
	}

	/**
	 * Sets whether or not the literal characters in the mask are included when
	 * returning the value of the text field. Default to true.
	 * 
	 * @param includeLiterals Indicates if literal characters should be returned as part of the value.
	 */
	public void setIncludeLiterals(boolean includeLiterals)
	{
		this.includeLiterals = includeLiterals;
	}

	/**
	 * Returns true if literal characters from the mask should be included as
	 * part of the return value.
	 * 
	 * @return true if literal characters from the mask should be included as
	 *         part of the return value.
	 */
	public boolean isIncludeLiterals()
	{
		return includeLiterals;
	}


	/**
	 * Converts the Object <code>value</code> to a String to display in the text
	 * control. This will throw a ParseException if <code>value</code> does not
	 * meet the constraints specified by the mask.
	 * 
	 * @param value Value to format.
	 * @return String representation of the value.
	 * @throws ParseException if there is an error in the conversion
	 */
	@Override
	public String valueToString(Object value) throws ParseException
	{
		String string = (value == null) ? "" : value.toString();
		StringBuffer buffer = new StringBuffer();
		int[] start = new int[] { 0 };
		String sph = getPlaceholder();
		appendMaskChars(buffer, string, start, sph, maskChars);
		return buffer.toString();
	}


	/**
	 * Converts the passed in String into a value. Returns null when the string equals the placeholder
	 * or the formatted empty value.
	 * 
	 * @param string String to convert
	 * @return Object representation of the string
	 * @throws ParseException if there is an error in the conversion
	 */
	@Override
	public Object stringToValue(String string) throws ParseException
	{
		String escapedPlaceholder = getPlaceholder();
		if (string != null && string.equals(escapedPlaceholder))
		{
			return null;
		}
		if (string.equals(valueToString(null)))
		{
			return null;
		}
		return parseValue(string, true);
	}


	@Override
	public void install(JFormattedTextField tf)
	{
		super.install(tf);
		if (tf != null)
		{
			Object value = tf.getValue();
			try
			{
				String text = valueToString(value);
				stringToValue(text);
			}
			catch (ParseException pe)
			{
				// The value the text field is currently formatted with
				// does not match the mask.
				setEditValid(false);
			}
		}
	}

	/**
	 * Returns the value by parsing <code>string</code> for the mask characters and
	 * then invoking <code>super</code>. If <code>string</code> does not match the supplied mask, this will throw an exception.
	 * 
	 * @param string String to parse
	 * @param completeCheck if false, place holder characters are accepted where a mask character does not match
	 */
	private Object parseValue(String string, boolean completeCheck) throws ParseException
	{
		int errorOffset;
		if ((errorOffset = findInvalidIndex(string, completeCheck)) != -1)
		{
			throw new ParseException(errorMessage, errorOffset);
		}
		if (!isIncludeLiterals())
		{
			string = stripPlaceholders(string);
		}
		return super.stringToValue(string);
	}

	/**
	 * Returns -1 if <code>string</code> matches the mask and valid characters,
	 * otherwise the index of the first invalid character is returned, or the
	 * length of the string if it differs from the mask length.
	 */
	private int findInvalidIndex(String string, boolean completeCheck)
	{
		if (string.length() != getMaskLength())
		{
			return string.length();
		}
		for (int counter = 0, maxCounter = string.length(); counter < maxCounter; counter++)
		{
			char mask = string.charAt(counter);
			if (!isValidCharAt(counter, mask) && (completeCheck || !isPlaceholderAt(counter, mask)))
			{
				return counter;
			}
		}
		return -1;
	}


	/**
	 * Appends the formatted <code>string</code> to <code>buffer</code>, one mask character at a time.
	 */
	private void appendMaskChars(StringBuffer buffer, String string, int[] stringIndex, String placeholderString,
		CharFilter[] maskC) throws ParseException
	{
		for (CharFilter mc : maskC)
		{
			mc.appendTo(buffer, string, stringIndex, placeholderString);
		}
	}

	/**
	 * Parses mask setting up maskChars.
	 */
	private void parseMask() throws ParseException
	{
		CharFilter maskCharacter;
		String mask = getMask();
		ArrayList v = new ArrayList();
		if (mask != null)
		{
			for (int counter = 0, maxCounter = mask.length(); counter < maxCounter; counter++)
			{
				char maskChar = mask.charAt(counter);
				switch (maskChar)
				{
					case '\'' :
						// Make sure there is another character
						if (++counter < maxCounter)
						{
							maskChar = mask.charAt(counter);
							maskCharacter = new WildcardFilter(this, maskChar);
							v.add(maskCharacter);
						}
						break;

					case '#' :
						maskCharacter = new DigitFilter(this);
						v.add(maskCharacter);
						break;

					case '?' :
						maskCharacter = new LetterFilter(this);
						v.add(maskCharacter);
						break;

					case 'A' :
						maskCharacter = new AlphanumericFilter(this);
						v.add(maskCharacter);
						break;

					case 'U' :
						maskCharacter = new UpperCaseFilter(this);
						v.add(maskCharacter);
						break;

					case 'L' :
						maskCharacter = new LowerCaseFilter(this);
						v.add(maskCharacter);
						break;
					case 'H' :
						maskCharacter = new HexFilter(this);
						v.add(maskCharacter);
						break;
					case '*' :
						maskCharacter = new CharFilter(this);
						v.add(maskCharacter);
						break;

					default :
						maskCharacter = new WildcardFilter(this, maskChar);
						v.add(maskCharacter);
						break;
				}
			}
		}

		if (v.size() == 0)
		{
			maskChars = EmptyMaskChars;
		}
		else
		{
			maskChars = new CharFilter[v.size()];
			v.toArray(maskChars);
		}
	}


	/**
	 * Returns the maskCharacter for the specified position, or null.
	 */
	private CharFilter getMaskChar(int position)
	{
		if (position >= maskChars.length)
		{
			return null;
		}
		return maskChars[position];
	}

	// /
	// / Methods to test the characters
	// /

	/**
	 * Returns true if <code>aChar</code> is the place holder character at <code>index</code>.
	 */
	private boolean isPlaceholderAt(int index, char aChar)
	{
		if (placeholder != null && index < placeholder.length())
		{
			return placeholder.charAt(index) == aChar;
		}
		return getPlaceholderChar() == aChar;
	}

	/**
	 * Returns <code>true</code> if <code>aChar</code> is a valid character
	 * for position corresponding to <code>mask</code>.
	 */
	private boolean isValidCharAt(int offset, char aChar)
	{
		CharFilter mc;
		mc = getMaskChar(offset);
		return mc.acceptChar(aChar);
	}

	/**
	 * Returns <code>true</code> if the Character at <code>offset</code> is not
	 * specified by the mask.
	 */
	private boolean isLiteralAt(int offset)
	{
		return getMaskChar(offset).isLiteral();
	}

	/**
	 * Returns the number of characters in the mask, this may be different
	 * than the length of the mask if an escape character is used.
	 */
	private int getMaskLength()
	{
		return maskChars.length;
	}

	/**
	 * Returns the defaultCharacter that will be used if a user has not
	 * input a value for the specified position that corresponds to a valid
	 * character in the mask.
	 */
	private char getDefaultAt(int offset)
	{
		CharFilter mc = getMaskChar(offset);
		return mc.transform('\0');
	}

	/**
	 * Returns the Character from <code>string</code> that corresponds to the
	 * MaskCharcter at <code>offset</code>. This may return the character
	 * unchanged, or return a different character based on the mask.
	 */
	private char getMaskedChar(int offset, char aChar)
	{
		CharFilter mc = getMaskChar(offset);
		return mc.transform(aChar);
	}

	/**
	 * Strips all the literals from <code>string</code>.
	 */
	private String stripPlaceholders(String string)
	{
		StringBuffer buffer = null;
		int last = 0;
		for (int counter = 0, maxCounter = string.length(); counter < maxCounter; counter++)
		{
			if (isLiteralAt(counter))
			{
				if (buffer == null)
				{
					buffer = new StringBuffer();
					if (counter > 0)
					{
						buffer.append(string.substring(0, counter));
					}
					last = counter + 1;
				}
				else if (last != counter)
				{
					buffer.append(string.substring(last, counter));
				}
				last = counter + 1;
			}
		}
		if (buffer == null)
		{
			return string;
		}
		if (last != string.length())
		{
			if (buffer == null)
			{
				return string.substring(last);
			}
			buffer.append(string.substring(last));
		}
		return buffer.toString();
	}

	/**
	 * Rebuilds the transient maskChars after deserialization.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		// Reset the maskChars
		try
		{
			parseMask();
		}
		catch (ParseException pe)
		{
			// shouldn't happen
		}
	}

	/**
	 * Returns true if lenient, or if the position is within the mask and not a literal character.
	 */
	@Override
	boolean isEditAllowedAt(int position)
	{
		if (!isLenient())
		{
			return position < getMaskLength() && !isLiteralAt(position);
		}
		return true;
	}

	/**
	 * When not lenient, parses the edited text and stores the resulting value.
	 */
	@Override
	boolean validateEdit(EditState editState)
	{
		if (!isLenient())
		{
			String result = applyEdit(editState.position, editState.length, editState.text);
			try
			{
				editState.value = parseValue(result, false);
			}
			catch (ParseException pe)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Adjusts the replacement text to the mask when not lenient.
	 */
	@Override
	boolean replaceText(EditState editState)
	{
		if (!isLenient())
		{
			StringBuffer buffer = null;
			String text = editState.text;
			int textLength;
			char aChar;

			textLength = (text != null) ? text.length() : 0;

			// A single character is deleted away from the selection start:
			// move the position back over literal characters.
			if (textLength == 0 && editState.length == 1 && getFormattedTextField().getSelectionStart() !=
				editState.position)
			{
				while (editState.position > 0 && isLiteralAt(editState.position))
				{
					editState.position--;
				}
			}

			// Do the actual inserting
			int maxLength = Math.min(getMaskLength() - editState.position,
				Math.max(textLength, editState.length));

			for (int counter = 0, mIndex = 0; counter < maxLength; counter++)
			{
				if (mIndex >= textLength || !isValidCharAt(editState.position + counter,
					(aChar = text.charAt(mIndex))))
				{
					if (isLiteralAt(editState.position + counter))
					{
						if (buffer != null)
						{
							buffer.append(getDefaultAt(editState.position + counter));
							if (mIndex < textLength)
							{
								maxLength = Math.min(maxLength + 1, getMaskLength() -
									editState.position);
							}
						}
						else if (mIndex > 0)
						{
							// Need to create the buffer
							buffer = new StringBuffer(maxLength);
							buffer.append(text.substring(0, mIndex));
							buffer.append(getDefaultAt(editState.position + counter));
							if (mIndex < textLength)
							{
								maxLength = Math.min(maxLength + 1, getMaskLength() -
									editState.position);
							}
							else if (editState.invalidIndex == -1)
							{
								editState.invalidIndex = editState.position + counter;
							}
						}
						else
						{
							editState.position++;
							editState.length--;
							maxLength--;
							counter--;
						}
					}
					else if (mIndex < textLength)
					{
						// Invalid
						return false;
					}
					else
					{
						// Fill with the place holder.
						if (buffer == null)
						{
							buffer = new StringBuffer();
							if (text != null)
							{
								buffer.append(text);
							}
						}
						buffer.append(getPlaceholderAt(editState.position + counter));
						if (textLength > 0 && editState.invalidIndex == -1)
						{
							editState.invalidIndex = editState.position + counter;
						}
					}
				}
				else
				{
					char maskedChar;

					// Valid character.
					if ((maskedChar = getMaskedChar(editState.position + counter, aChar)) != aChar &&
						buffer == null)
					{
						buffer = new StringBuffer();
						if (mIndex > 0)
						{
							buffer.append(text.substring(0, mIndex));
						}
					}
					if (buffer != null)
					{
						buffer.append(maskedChar);
					}
					// Must advance after we've used mIndex for getMaskedChar.
					mIndex++;
				}
			}
			if (buffer != null)
			{
				// Only update if we have to.
				editState.text = buffer.toString();
			}
			else if (text != null && editState.position + textLength > getMaskLength())
			{
				// We didn't modify the text, but it extends past the
				// length of the mask, so it is cut off there.
				editState.text = text.substring(0, getMaskLength() - editState.position);
			}
			if (isMoveCaretToEnd() && editState.text != null)
			{
				editState.length = editState.text.length();
			}
		}
		return super.replaceText(editState);
	}

	/**
	 * Converts a formatted string back to its unmasked form, or null when it equals the placeholder
	 * or the formatted empty value.
	 */
	public String unformat(String value) throws ParseException
	{
		if (value == null || value.length() == 0)
		{
			return value;
		}

		if (value != null && value.equals(getPlaceholder()))
		{
			return null;
		}
		if (value.equals(valueToString(null)))
		{
			return null;
		}

		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			if (isValidCharAt(i, value.charAt(i)))
			{
				result.append(getMaskedChar(i, value.charAt(i)));
			}
			else
			{
				throw new ParseException(value, i);
			}
		}

		return isIncludeLiterals() ? result.toString() : stripPlaceholders(result.toString());
	}
}
