package com.pritalia.j2db.util.gui;

import java.awt.Component;

/**
 * The BoundsLayout specifies the layout of a child component within the surrounding container
 * through a set of explicitely specified bounds. Horizontally the layout is described by two of
 * left, width and right; vertically by two of top, height and bottom.
 * The bounds additionally can be specified as absolute values or relative values (e.g.
 * position relative to container size). This specification is left up to the caller through the use
 * of different {@link SizeExpression} subclasses.
 */
public class BoundsLayout
{
	private final static String[] boundNames = new String[] { decode(""), decode(""), decode(""), decode("") };

	/**
	 * Left boundary value.
	 */
	private SizeExpression left;

	/**
	 * Top boundary value.
	 */
	private SizeExpression top;

	/**
	 * Width value.
	 */
	private SizeExpression width;

	/**
	 * Height value.
	 */
	private SizeExpression height;

	/**
	 * Right boundary value.
	 */
	private SizeExpression right;

	/**
	 * Bottom boundary value.
	 */
	private SizeExpression bottom;

	/**
	 * Cache for the derived vertical value.
	 */
	private SizeExpression verticalCache = null;

	/**
	 * Cache for the derived horizontal value.
	 */
	private SizeExpression horizontalCache = null;

	// reverses the XOR encoding of the string constants
	private static String decode(String encoded)
	{
		int[] key = { 34, 89, 106, 69, 32 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

	/**
	 * Create a new BoundsLayout instance with no bounds set.
	 */
	public BoundsLayout()
	{
		this(null, null, null, null);
	}

	/**
	 * Create a new BoundsLayout instance with left and top boundaries specified.
	 */
	public BoundsLayout(SizeExpression left, SizeExpression top)
	{
		this(left, top, null, null);
	}

	/**
	 * Create a new BoundsLayout instance with left anchor, top anchor, size specified.
	 */
	public BoundsLayout(SizeExpression left, SizeExpression top, SizeExpression width, SizeExpression height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Create a new BoundsLayout instance based on the absolute bounds of a component.
	 */
	public BoundsLayout(Component component)
	{
		left = SizeExpression.constant(component.getX());
		top = SizeExpression.constant(component.getY());
		width = SizeExpression.width(component);
		height = SizeExpression.height(component);
	}

	/**
	 * Returns <code>true</code> if horizontal bounds are sufficiently defined.
	 */
	private boolean isHorizontalDefined()
	{
		return (left != null && width != null && right != null);
	}

	/**
	 * Returns <code>true</code> if vertical bounds are sufficiently defined.
	 */
	private boolean isVerticalDefined()
	{
		return (top != null && height != null && bottom != null);
	}

	/**
	 * Returns sum of two anchors, or <code>null</code> if any of the anchors is <code>null</code>.
	 */
	private SizeExpression sumOf(SizeExpression a, SizeExpression b)
	{
		return ((a != null && b != null) ? SizeExpression.sum(a, b) : null);
	}

	/**
	 * Returns difference between two anchors, or <code>null</code> if any of the anchors is
	 * <code>null</code>.
	 */
	private SizeExpression differenceOf(SizeExpression a, SizeExpression b)
	{
		return ((a != null && b != null) ? SizeExpression.difference(a, b) : null);
	}

	/**
	 * Set the left anchor for this layout.
	 * 
	 * @param value The left anchor.
	 */
	public void setLeft(SizeExpression value)
	{
		left = value;
		horizontalCache = null;
		if (isHorizontalDefined())
			width = null; // clear the width to increase performance
	}

	/**
	 * Returns the left anchor. If no left anchor is currently set, the method will attempt the
	 * calculate it based on set right and width anchors; if neither are set -- the method will return
	 * <code>null</code>.
	 */
	public SizeExpression getLeft()
	{
		if (left != null) return left;
		if (horizontalCache == null) horizontalCache = differenceOf(right, width);
		return horizontalCache;
	}

	/**
	 * Set the top anchor for this layout.
	 * 
	 * @param value The top anchor.
	 */
	public void setTop(SizeExpression value)
	{
		top = value;
		verticalCache = null;
		if (isVerticalDefined())
			height = null; // clear the height to increase performance
	}

	/**
	 * Returns the top anchor. If no top anchor is currently set, the method will attempt the calculate
	 * it based on set bottom and height anchors; if neither are set -- the method will return
	 * <code>null</code>.
	 */
	public SizeExpression getTop()
	{
		if (top != null) return top;
		if (verticalCache == null) verticalCache = differenceOf(bottom, height);
		return verticalCache;
	}

	/**
	 * Set the width anchor for this layout.
	 * 
	 * @param value The width anchor.
	 */
	public void setWidth(SizeExpression value)
	{
		width = value;
		horizontalCache = null;
		if (isHorizontalDefined())
			right = null; // clear the right to increase performance
	}

	/**
	 * Returns the width anchor. If no width anchor is currently set, the method will attempt the
	 * calculate it based on set left and right anchors; if neither are set -- the method will return
	 * <code>null</code>.
	 */
	public SizeExpression getWidth()
	{
		if (width != null) return width;
		if (horizontalCache == null) horizontalCache = differenceOf(right, left);
		return horizontalCache;
	}

	/**
	 * Set the height anchor for this layout.
	 * 
	 * @param value The height anchor.
	 */
	public void setHeight(SizeExpression value)
	{
		height = value;
		verticalCache = null;
		if (isVerticalDefined())
			bottom = null; // clear the bottom to increase performance
	}

	/**
	 * Returns the height anchor. If no height anchor is currently set, the method will attempt the
	 * calculate it based on set top and bottom anchors; if neither are set -- the method will return
	 * <code>null</code>.
	 */
	public SizeExpression getHeight()
	{
		if (height != null) return height;
		if (verticalCache == null) verticalCache = differenceOf(bottom, top);
		return verticalCache;
	}

	/**
	 * Set the right anchor for this layout.
	 * 
	 * @param value The right anchor.
	 */
	private void setRight(SizeExpression value)
	{
		right = value;
		horizontalCache = null;
		if (isHorizontalDefined())
			left = null; // clear the left to increase performance
	}

	/**
	 * Returns the right anchor. If no right anchor is currently set, the method will attempt the
	 * calculate it based on set left and width anchors; if neither are set -- the method will return
	 * <code>null</code>.
	 */
	private SizeExpression getRight()
	{
		if (right != null) return right;
		if (horizontalCache == null) horizontalCache = sumOf(left, width);
		return horizontalCache;
	}

	/**
	 * Set the bottom anchor for this layout.
	 * 
	 * @param value The bottom anchor.
	 */
	private void setBottom(SizeExpression value)
	{
		bottom = value;
		verticalCache = null;
		if (isVerticalDefined())
			top = null; // clear the top to increase performance
	}

	/**
	 * Returns the bottom anchor. If no bottom anchor is currently set, the method will attempt the
	 * calculate it based on set top and height anchors; if neither are set -- the method will return
	 * <code>null</code>.
	 */
	private SizeExpression getBottom()
	{
		if (bottom != null) return bottom;
		if (verticalCache == null) verticalCache = sumOf(top, height);
		return verticalCache;
	}

	/**
	 * Sets the anchor for specified boundary type.
	 */
	public void setBoundary(String boundary, SizeExpression value)
	{
		String name = boundary.intern();
		if (name == boundNames[2])
		{
			setLeft(value);
			return;
		}
		if (name == boundNames[1])
		{
			setTop(value);
			return;
		}
		if (name == boundNames[3])
		{
			setRight(value);
			return;
		}
		if (name == boundNames[0])
		{
			setBottom(value);
			return;
		}
	}

	/**
	 * If the layout is defined for specified boundary name, returns the matching anchor. If not,
	 * returns <code>null</code>.
	 */
	public SizeExpression getBoundary(String boundary)
	{
		String name = boundary.intern();
		if (name == boundNames[2]) return getLeft();
		if (name == boundNames[1]) return getTop();
		if (name == boundNames[3]) return getRight();
		if (name == boundNames[0]) return getBottom();
		return null;
	}

	/**
	 * Clear all cached values in the bounds and all the child anchors.
	 */
	void invalidate()
	{
		if (left != null) left.setValue(Integer.MIN_VALUE);
		if (top != null) top.setValue(Integer.MIN_VALUE);
		if (width != null) width.setValue(Integer.MIN_VALUE);
		if (height != null) height.setValue(Integer.MIN_VALUE);
		if (right != null) right.setValue(Integer.MIN_VALUE);
		if (bottom != null) bottom.setValue(Integer.MIN_VALUE);
		if (horizontalCache != null) horizontalCache.setValue(Integer.MIN_VALUE);
		if (verticalCache != null) verticalCache.setValue(Integer.MIN_VALUE);
	}
}
