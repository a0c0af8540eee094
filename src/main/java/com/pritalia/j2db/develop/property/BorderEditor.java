/*
 * Maps between Swing borders, their kind names and the combo's indices. KINDS, the border array in
 * the constructor and kindOf must keep the same order, since an index means the same kind in all
 * three.
 */
package com.pritalia.j2db.develop.property;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

/**
 * Picks a border for a component: none, line, etched, raised or lowered bevel, or empty. Its text is the kind's name.
 */
public class BorderEditor extends ComboBoxEditor
{
	static final String[] KINDS = { "none", "line", "etched", "raised", "lowered", "empty" };

	public BorderEditor()
	{
		setData(new Border[] { null, BorderFactory.createLineBorder(Color.black), BorderFactory.createEtchedBorder(), BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder() }, KINDS);
	}

	@Override
	public void setValue(Object value)
	{
		// A value is matched by its class, not by equality, so any LineBorder selects line, and
		// null or an unknown class selects none.
		setSelectedIndex(kindOf((Border)value));
	}

	@Override
	public String getAsText()
	{
		int i = getSelectedIndex();
		return i < 0 ? null : KINDS[i];
	}

	@Override
	public void setAsText(String text)
	{
		// Unknown text leaves the none entry: setAsText("etched") selects 2, and
		// setAsText("dotted") selects 0.
		setSelectedIndex(0);
		for (int i = 0; i < KINDS.length; i++)
		{
			if (KINDS[i].equals(text)) setSelectedIndex(i);
		}
	}

	private static int kindOf(Border b)
	{
		if (b instanceof LineBorder) return 1;
		if (b instanceof EtchedBorder) return 2;
		if (b instanceof BevelBorder) return ((BevelBorder)b).getBevelType() == BevelBorder.RAISED ? 3 : 4;
		if (b instanceof EmptyBorder) return 5;
		return 0;
	}
}
