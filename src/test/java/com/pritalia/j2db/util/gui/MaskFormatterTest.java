/*
 * Types through a mask formatter in a formatted text field and checks placeholders, upper-casing,
 * backspace, commit and refused characters. It also parses and formats strings directly with a
 * mask that has an escaped literal and literals left out of the value.
 */
package com.pritalia.j2db.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

import org.junit.Test;

public class MaskFormatterTest
{
	static
	{
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	public void typingFollowsTheMask() throws Exception
	{
		// "##-UU" means two digits, a literal dash and two letters that are upper-cased.
		MaskFormatter formatter = new MaskFormatter("##-UU");
		formatter.setPlaceholderChar('_');
		JFormattedTextField field = new JFormattedTextField(formatter);
		assertEquals("__-__", field.getText());

		field.setCaretPosition(0);
		for (char c : "12ab".toCharArray())
			field.replaceSelection(String.valueOf(c));
		// Typing "12ab" skips over the dash and turns ab into AB.
		assertEquals("12-AB", field.getText());
		field.getDocument().remove(4, 1); // backspace at the end puts the place holder back
		assertEquals("12-A_", field.getText());
		// After the placeholder is put back, the caret stays at 4, on the freed place.
		assertEquals(4, field.getCaretPosition());
		field.replaceSelection("b");
		field.commitEdit();
		// The committed value keeps the literal dash.
		assertEquals("12-AB", field.getValue());

		field.setCaretPosition(0);
		field.replaceSelection("x"); // a letter where a digit goes is refused
		assertEquals("12-AB", field.getText());
	}

	@Test
	public void parsingChecksTheMask() throws Exception
	{
		// "H'#*" is a hex digit, an escaped literal #, and any character.
		MaskFormatter formatter = new MaskFormatter("H'#*");
		formatter.setIncludeLiterals(false);
		// With literals left out of the value, "f#z" parses to "fz".
		assertEquals("fz", formatter.stringToValue("f#z"));
		try
		{
			formatter.stringToValue("g#z");
			assertTrue("not hex", false);
		}
		catch (ParseException e)
		{
			// g is not a hex digit, so parsing fails at offset 0.
			assertEquals(0, e.getErrorOffset());
		}
		// Formatting puts the literal # back between the two characters.
		assertEquals("f#z", formatter.valueToString("fz"));
	}
}
