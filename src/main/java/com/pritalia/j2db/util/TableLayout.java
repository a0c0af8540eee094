/*
 * Places a container's children in a grid filled row by row, with rows or columns fixed and the
 * other derived from the child count. Each size or layout call first runs computeSizes, which
 * fills the shared rowHeights and columnWidths arrays; the size methods sum them with gaps and
 * insets, and layoutContainer positions children from them. A stored per-component constraint
 * picks vertical placement within a row.
 */
package com.pritalia.j2db.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Hashtable;

public class TableLayout implements LayoutManager
{
	public final int ALIGN_LEFT = 0;
	public final int ALIGN_CENTER = 1;
	public final int ALIGN_RIGHT = 2;

	private int hgap, vgap;
	private int columns, rows;
	private int[] columnWidths, rowHeights;
	private Hashtable constraints = new Hashtable();

	public TableLayout()
	{
		this(-1, 2);
	}

	public TableLayout(int rows, int columns)
	{
		this(rows, columns, 2, 2);
	}

	public TableLayout(int rows, int columns, int hgap, int vgap)
	{
		// With both zero neither dimension can be derived from the other.
		if (rows == 0 && columns == 0) throw new IllegalArgumentException(keys[2]);
		this.rows = rows;
		this.columns = columns;
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(String alignStr, Component com)
	{
		int align = 0;
		// A string matching neither key, null included, keeps ALIGN_LEFT and stores nothing.
		if (keys[1].equals(alignStr)) align = ALIGN_CENTER;
		else
		if (keys[0].equals(alignStr)) align = ALIGN_RIGHT;
		// default is ALIGN_LEFT (not passed to putConstraint())
		if (align != 0) putConstraint(com, align);
	}

	public void removeLayoutComponent(Component com)
	{
		removeConstraint(com);
	}

	private void computeSizes(boolean min, Container cont)
	{
		int n = cont.getComponentCount();
		int numRows = rows;
		int numColumns = columns;

		// Rounds up: two columns and five children give three rows; rows fixed at 2 and seven
		// children give four columns; no children give zero.
		if (numRows <= 0) numRows = (n + numColumns - 1) / numColumns;
		else
			numColumns = (n + numRows - 1) / numRows;

		rowHeights = new int[numRows];
		columnWidths = new int[numColumns];

		for (int i = 0; i < numRows; i++)
			rowHeights[i] = 0;
		for (int i = 0; i < numColumns; i++)
			columnWidths[i] = 0;

		for (int i = 0; i < n; i++)
		{
			Component com = cont.getComponent(i);
			Dimension d = min ? com.getMinimumSize() : com.getPreferredSize();
			// Child i sits in row i / numColumns and column i % numColumns, and each row and
			// column keeps its largest size.
			int row = i / numColumns;
			if (d.height > rowHeights[row])
				rowHeights[row] = d.height;
			int column = i % numColumns;
			if (d.width > columnWidths[column]) columnWidths[column] = d.width;
		}
	}

	private final int sumSizes(int[] sizes)
	{
		int sum = 0;
		if (sizes != null)
			for (int i = 0; i < sizes.length; i++)
				sum += sizes[i];
		return sum;
	}

	public Dimension preferredLayoutSize(Container cont)
	{
		Insets insets = cont.getInsets();
		computeSizes(false, cont);
		int height = sumSizes(rowHeights);
		int width = sumSizes(columnWidths);
		// One gap more than the column or row count: widths 100 and 50 with hgap 2 give 156 plus
		// insets.
		return new Dimension(insets.left + insets.right + width + (columnWidths.length + 1) * hgap, insets.top + insets.bottom + height + (rowHeights.length + 1) * vgap);
	}

	public Dimension minimumLayoutSize(Container cont)
	{
		Insets insets = cont.getInsets();
		computeSizes(true, cont);
		int height = sumSizes(rowHeights);
		int width = sumSizes(columnWidths);
		return new Dimension(insets.left + insets.right + width + (columnWidths.length + 1) * hgap, insets.top + insets.bottom + height + (rowHeights.length + 1) * vgap);
	}

	public void layoutContainer(Container cont)
	{
		Insets insets = cont.getInsets();
		int n = cont.getComponentCount();
		computeSizes(false, cont);
		int numRows = rows;
		int numColumns = columns;
		if (n != 0)
		{
			if (numRows <= 0) numRows = (n + numColumns - 1) / numColumns;
			else
				numColumns = (n + numRows - 1) / numRows;
			Dimension containerSize = cont.getSize();
			int dh = 0, dw = 0;
			// Walks column by column, but k = i * numColumns + j picks the same row-major child
			// measured for that cell.
			for (int j = 0, x = insets.left + hgap; j < numColumns; j++)
			{
				for (int i = 0, y = insets.top + vgap; i < numRows; i++)
				{
					int k = i * numColumns + j;
					if (k < n)
					{
						int w;
						// Inner columns are cut to the space left; the last column stretches to
						// the right inset minus one gap.
						if (j != numColumns - 1) w = Math.min(columnWidths[j], containerSize.width - insets.right - x);
						else
							w = containerSize.width - insets.right - x - hgap;
						if (w < 0) w = 0;
						int h = Math.min(rowHeights[i], containerSize.height - insets.bottom - y);
						if (h < 0) h = 0;
						Component com = cont.getComponent(k);
						int top = y;
						// With no stored constraint the child is centred in h, ALIGN_RIGHT
						// bottom-aligns it, ALIGN_CENTER keeps the row top: h 30, preferred height
						// 20 gives y+5 or y+10.
						switch (getConstraint(com))
						{
							case ALIGN_LEFT :
								top = y + (h - com.getPreferredSize().height) / 2;
								break;
							case ALIGN_RIGHT :
								top = y + (h - com.getPreferredSize().height);
								break;
							default :
								break;
						}
						// The height set is the preferred height, not h.
						com.setBounds(x, top, w, com.getPreferredSize().height);
					}
					y += rowHeights[i] + vgap;
				}
				x += columnWidths[j] + hgap;
			}
		}
	}

	private void putConstraint(Component comp, int access)
	{
		constraints.put(comp, new Integer(access));
	}

	private void removeConstraint(Component comp)
	{
		constraints.remove(comp);
	}

	private int getConstraint(Component comp)
	{
		Integer access = (Integer)constraints.get(comp);
		if (access != null) return access.intValue();
		return 0; // ALIGN_LEFT
	}

	/**
	 * Entries 0 and 1 are matched in addLayoutComponent; entry 2 is the constructor's exception
	 * message.
	 */
	private static final String[] keys = new String[] {"".intern(), "".intern(), // 1
		"".intern() // 2
	};
}
