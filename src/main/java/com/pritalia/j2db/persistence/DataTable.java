package com.pritalia.j2db.persistence;

import com.pritalia.j2db.query.AbstractBaseQuery;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.util.Utils;

import java.io.Serializable;

public class DataTable implements Serializable
{
	private Object[][] rows;
	private ColumnType[] columnTypes;
	private final boolean readOnly;

	private String name;
	private boolean bracketed;
	private int rowPosition;
	private int columnPosition;

	public DataTable(String name, Object[][] rows, ColumnType[] columnTypes, boolean readOnly)
	{
		this.name = name;
		this.rows = rows;
		this.columnTypes = columnTypes;
		this.readOnly = readOnly;
	}

	public DataTable(String name, Object[][] rows, boolean readOnly)
	{
		this(name, rows, null, readOnly);
	}

	public DataTable(String name, boolean readOnly)
	{
		this(name, new Object[][] { null }, null, readOnly);
	}

	/**
	 * Returns the rows.
	 *
	 * @return Object[][]
	 */
	public Object[][] getRows()
	{
		return rows;
	}

	/**
	 * Returns the column types.
	 *
	 * @return ColumnType[]
	 */
	public ColumnType[] getColumnTypes()
	{
		return columnTypes;
	}

	/**
	 * Returns the name.
	 *
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name The name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the readOnly.
	 *
	 * @return boolean
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * @return Returns the bracketed.
	 */
	public boolean isBracketed()
	{
		return bracketed;
	}

	/**
	 * @return Returns the columnPosition.
	 */
	public int getColumnPosition()
	{
		return columnPosition;
	}

	/**
	 * @return Returns the rowPosition.
	 */
	public int getRowPosition()
	{
		return rowPosition;
	}

	/**
	 * @param bracketed The bracketed to set.
	 */
	public void setBracketed(boolean bracketed)
	{
		this.bracketed = bracketed;
	}

	/**
	 * @param columnPosition The columnPosition to set.
	 */
	public void setColumnPosition(int columnPosition)
	{
		this.columnPosition = columnPosition;
	}

	/**
	 * @param rowPosition The rowPosition to set.
	 */
	public void setRowPosition(int rowPosition)
	{
		this.rowPosition = rowPosition;
	}

	public void insertData(Object[][] newRows, ColumnType[] newColumnTypes, int column)
	{
		if (newRows.length != rows.length)
		{
			throw new IllegalArgumentException(strings[3] + toString());
		}

		if ((column < 0) || ((rows.length > 0) && ((rows[0] != null && column > rows[0].length) || (rows[0] == null && column > 0))))
		{
			throw new IllegalArgumentException(strings[4] + column + strings[2] + toString());
		}

		// the column types are inserted once, sized by the first row
		for (int i = 0; i < rows.length; i++)
		{
			rows[i] = Utils.arrayInsert(rows[i], newRows[i], column, newRows[i].length);
			if (i == 0)
			{
				columnTypes = Utils.arrayInsert(columnTypes, newColumnTypes, column, newRows[0].length);
			}
		}
	}

	public void setData(Object[][] newRows, ColumnType[] newColumnTypes)
	{
		rows = newRows;
		columnTypes = newColumnTypes;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(name);
		if (rows != null)
		{
			sb.append(' ');
			sb.append(AbstractBaseQuery.toString(rows));
		}
		if (bracketed)
		{
			sb.append(strings[0]);
			sb.append(rowPosition);
			sb.append('^');
			sb.append(columnPosition);
			sb.append('>');
		}
		if (readOnly)
		{
			sb.append(strings[1]);
		}
		return sb.toString();
	}

	private static final String[] strings;

	static
	{
		String[] encoded = new String[] { "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
	}

	// the strings are stored xor-ed with a repeating five value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 116;
					break;
				case 1 :
					key = 95;
					break;
				case 2 :
					key = 9;
					break;
				case 3 :
					key = 97;
					break;
				default :
					key = 103;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
