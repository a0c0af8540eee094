package com.pritalia.j2db.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import com.pritalia.j2db.query.ColumnType;

/**
 * XML helpers: escaping text, stripping comments, creating a SAX reader and logging parse problems.
 */
public class XMLUtils
{
	/**
	 * @return the text with the xml markup characters escaped, to be written as element content or attribute value
	 */
	public static String toPCDATA(String text)
	{
		if (text == null) return null;
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&' :
					sb.append("&amp;");
					break;
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
					break;
				case '"' :
					sb.append("&quot;");
					break;
				case '\'' :
					sb.append("&apos;");
					break;
				default :
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the xml text without its comments
	 */
	public static String stripXMLComment(String xml)
	{
		if (xml == null) return null;
		StringBuilder sb = new StringBuilder(xml.length());
		int pos = 0;
		while (true)
		{
			int start = xml.indexOf("<!--", pos);
			if (start < 0) break;
			int end = xml.indexOf("-->", start + 4);
			if (end < 0) break;
			sb.append(xml, pos, start);
			pos = end + 3;
		}
		sb.append(xml.substring(pos));
		return sb.toString();
	}

	/**
	 * @return a new namespace aware SAX reader that does not load external DTDs
	 */
	public static XMLReader createXMLReader() throws SAXException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			try
			{
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (SAXException e)
			{
				// parser without one of those features
			}
			return reader;
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
	}

	/**
	 * @return the column types as text [[sqlType,length,scale],...], null for none
	 */
	public static String serializeColumnTypeArray(List<ColumnType> columnTypes)
	{
		if (columnTypes == null || columnTypes.size() == 0) return null;
		StringBuilder sb = new StringBuilder("[");
		for (ColumnType ct : columnTypes)
		{
			if (sb.length() > 1) sb.append(',');
			sb.append('[').append(ct.getSqlType()).append(',').append(ct.getLength()).append(',').append(ct.getScale()).append(']');
		}
		return sb.append(']').toString();
	}

	/**
	 * @return the column types of a text made by serializeColumnTypeArray, null for none
	 */
	public static List<ColumnType> parseColumnTypeArray(String text)
	{
		if (text == null) return null;
		List<ColumnType> columnTypes = new ArrayList<ColumnType>();
		String[] parts = text.replace(" ", "").split("\\],?");
		for (String part : parts)
		{
			String numbers = part.replace("[", "");
			if (numbers.length() == 0) continue;
			String[] values = numbers.split(",");
			if (values.length < 3) continue;
			columnTypes.add(ColumnType.getInstance(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2])));
		}
		return columnTypes.size() == 0 ? null : columnTypes;
	}

	private static String describe(String message, SAXParseException ex)
	{
		return message + " [" + ex.getSystemId() + ':' + ex.getLineNumber() + ':' + ex.getColumnNumber() + "] " + ex.getMessage();
	}

	public static void trace(String message, SAXParseException ex)
	{
		if (Debug.tracing()) Debug.trace(describe(message, ex));
	}

	public static void error(String message, SAXParseException ex)
	{
		Debug.error(describe(message, ex), ex);
	}

	/**
	 * @throws SAXException when the element is not the one the parser expects at this point
	 */
	public static void checkElement(String element, String expected) throws SAXException
	{
		if (!expected.equals(element)) throw new SAXException("Unexpected element " + element + ", expected " + expected);
	}

	/**
	 * @throws SAXException when the required attribute of the element is missing
	 */
	public static void checkAttributeNotNull(String value, String attribute, String element) throws SAXException
	{
		if (value == null) throw new SAXException("Attribute " + attribute + " missing in element " + element);
	}

	/**
	 * @return the number in the text
	 * @throws SAXException when the text is no number
	 */
	public static int parseInt(String text) throws SAXException
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			throw new SAXException("Not a number: " + text, e);
		}
	}
}
