/*
 * Reads a component's bounds as size expressions, combines them by sum, scale, max and minus, and
 * sets values on the combined expressions. It then checks how each set value is split back onto
 * the component's own left and width.
 */
package com.pritalia.j2db.util.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.JPanel;

import org.junit.Test;

public class BoundsLayoutTest
{
	@Test
	public void boundsFollowTheComponentAndSplitSetValues()
	{
		JPanel c = new JPanel();
		c.setBounds(10, 5, 1, 1);
		c.setPreferredSize(new Dimension(40, 20));
		c.setMinimumSize(new Dimension(30, 10));
		c.setMaximumSize(new Dimension(100, 50));
		BoundsLayout bounds = new BoundsLayout(c);
		assertEquals(10, bounds.getLeft().getValue());
		assertEquals(40, bounds.getWidth().getValue());
		// Left comes from the bounds, but width and height come from the preferred size (40 by
		// 20), not from the 1 by 1 bounds.
		assertEquals(20, bounds.getHeight().getValue());

		SizeExpression right = SizeExpression.sum(bounds.getLeft(), SizeExpression.scale(bounds.getWidth(), 2f));
		// Right is left plus twice the width: preferred 10 + 2 × 40 = 90, and minimum 10 + 2 × 30
		// = 70.
		assertEquals(90, right.getPreferred());
		assertEquals(70, right.getMinimum());
		right.setValue(110); // the fixed left keeps its place, the width takes the rest
		assertEquals(10, bounds.getLeft().getValue());
		// 110 - 10 = 100, divided by the scale of 2, gives a width of 50.
		assertEquals(50, bounds.getWidth().getValue());

		SizeExpression widest = SizeExpression.max(bounds.getWidth(), SizeExpression.constant(0, 60, 60));
		widest.setValue(Integer.MIN_VALUE);
		// Setting Integer.MIN_VALUE through the max expression brings the width back from 50 to
		// 40, its preferred size.
		assertEquals(40, bounds.getWidth().getValue());
		widest.setValue(80);
		assertEquals(40, bounds.getWidth().getValue());
		// Negating swaps the bounds. The minimum of widest is 30, from the width's minimum, so the
		// negation's maximum is -30.
		assertEquals(-30, SizeExpression.minus(widest).getMaximum());
	}
}
