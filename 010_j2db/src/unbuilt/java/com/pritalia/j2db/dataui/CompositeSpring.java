package com.pritalia.j2db.dataui;

import com.pritalia.j2db.util.gui.ConstantSpring;
import com.pritalia.j2db.util.gui.Spring;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Composite springs hold other springs. The value of the CompositeSpring is determined by
 * combining the values of all sub-springs.
 *
 */
class CompositeSpring extends ConstantSpring
{
	protected List springs;

	/**
	 * Creates a new CompositeSpring
	 */
	public CompositeSpring()
	{
		clearCachedValue();
		springs = new ArrayList();
	}

	@Override
	public String toString()
	{
		return prefix + springs.size();
	}

	/**
	 * adds the passed spring to the collection of springs that determine this spring's value.
	 * 
	 * @param spring The spring to add
	 */
	public void addSpring(Spring spring)
	{
		springs.add(spring);
	}

	@Override
	protected void clearCachedValue()
	{
		this.preferred = this.maximum = this.minimum = this.cachedValue = Integer.MIN_VALUE;
	}

	/**
	 * Sets the value of this spring. Resetting a set value also resets the sub-springs.
	 * 
	 * @param value the new value of this spring
	 */
	@Override
	public void setValue(int value)
	{
		if (value == Integer.MIN_VALUE && this.cachedValue != Integer.MIN_VALUE)
		{
			super.setValue(value);
			for (Iterator i = springs.iterator(); i.hasNext();)
			{
				Spring spring = (Spring)i.next();
				spring.setValue(value);
				if (ComponentFactory.alternateFlow) break;
			}
		}
		else
		{
			super.setValue(value);
		}
	}

	/**
	 * @see com.pritalia.j2db.util.gui.ConstantSpring#getPreferredSize()
	 */
	@Override
	public int getPreferredSize()
	{
		if (minimum == Integer.MIN_VALUE)
		{
			minimum = 0;

			for (Iterator i = springs.iterator(); i.hasNext();)
			{
				Spring spring = (Spring)i.next();
				minimum = Math.max(minimum, spring.getPreferredSize());
				if (ComponentFactory.alternateFlow) break;
			}
		}

		return minimum;
	}

	/**
	 * @see com.pritalia.j2db.util.gui.ConstantSpring#getMinimumSize()
	 */
	@Override
	public int getMinimumSize()
	{
		if (preferred == Integer.MIN_VALUE)
		{
			preferred = 0;

			for (Iterator i = springs.iterator(); i.hasNext();)
			{
				Spring spring = (Spring)i.next();
				preferred = Math.max(preferred, spring.getMinimumSize());
				if (ComponentFactory.alternateFlow) break;
			}
		}

		return preferred;
	}

	/**
	 * @see com.pritalia.j2db.util.gui.ConstantSpring#getMaximumSize()
	 */
	@Override
	public int getMaximumSize()
	{
		if (maximum == Integer.MIN_VALUE)
		{
			maximum = Short.MAX_VALUE;

			for (Iterator i = springs.iterator(); i.hasNext();)
			{
				Spring spring = (Spring)i.next();
				maximum = Math.min(maximum, spring.getMaximumSize());
				if (ComponentFactory.alternateFlow) break;
			}
		}

		return maximum;
	}

	@Override
	public int getValue()
	{
		if (cachedValue == Integer.MIN_VALUE)
		{
			cachedValue = 0;

			for (Iterator i = springs.iterator(); i.hasNext();)
			{
				Spring spring = (Spring)i.next();
				cachedValue = Math.max(cachedValue, spring.getValue());
				if (ComponentFactory.alternateFlow) break;
			}
		}

		return cachedValue;
	}

	private final static String prefix;

	static
	{
		String s = "";
		char[] charArray = s.toCharArray();
		for (int i = 0; i < charArray.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 96;
					break;
				case 1 :
					key = 22;
					break;
				case 2 :
					key = 76;
					break;
				case 3 :
					key = 79;
					break;
				default :
					key = 15;
					break;
			}
			charArray[i] ^= key;
		}
		prefix = new String(charArray).intern();
	}

}
