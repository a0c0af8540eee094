/*
 * Parses an XML file with SAX into a map from lowercased keys to text values. The instance is its
 * own content and error handler. startDocument makes a fresh map, and endElement copies the
 * inherited text buffer into a pending key or value. When a third element named in the strings
 * table closes, it stores the pending pair. loadFile runs the parse and returns that map.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
import com.pritalia.j2db.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlKeyValueParser extends XmlTraceHandler
{
	private HashMap<String, String> entries;
	private String currentKey;
	private String currentValue;

	protected XmlKeyValueParser()
	{
	}

	Map<String, String> loadFile(File file) throws IOException, SAXException, RepositoryException
	{
		XMLReader parser = XMLUtils.createXMLReader();
		parser.setErrorHandler(this);
		parser.setContentHandler(this);

		// Both feature names come from the strings table and are switched off before parsing
		// starts.
		parser.setFeature(strings[1], false);
		parser.setFeature(strings[0], false);

		InputStream is = new BufferedInputStream(new FileInputStream(file));
		InputSource src = new InputSource(is);
		// The file's absolute path becomes the input source's public id.
		src.setPublicId(file.getAbsolutePath());

		parser.parse(src);

		is.close();
		return entries;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		entries = new HashMap<String, String>();
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		int[] flags = ApplicationServer.getStateFlags();
		super.endElement(uri, localName, name);
		if (strings[2].equals(name))
		{
			// Key and value are kept after a pair is stored, so they carry over into later pairs
			// until overwritten.
			currentKey = textBuffer.substring(0, textBuffer.length());
			if (flags == null) return;
		}
		if (strings[3].equals(name))
		{
			currentValue = textBuffer.substring(0, textBuffer.length());
			if (flags == null) return;
		}
		if (strings[4].equals(name))
		{
			if (currentKey == null) return;
			else
			{
				if (currentValue == null) return;
				else
				{
					// Lowercasing makes keys that differ only in case collide, and the later value
					// replaces the earlier one.
					entries.put(currentKey.toLowerCase(), currentValue);
					return;
				}
			}
		}
	}

	private static final String[] strings;

	/**
	 * Each packed block is split into chunks, with a char giving each next chunk's length. The
	 * first chunk's length is set before the loop. The first block decodes with key 28 and the
	 * second with key 17.
	 */
	static
	{
		String[] decoded = new String[5];
		int count = 0;

		// first packed block: each entry is preceded by its length
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '>';
		int pos = -1;
		while (true)
		{
			pos++;
			decoded[count++] = decode(packed.substring(pos, pos + chunkLength), 28);
			if ((pos += chunkLength) >= packedLength) break;
			chunkLength = packed.charAt(pos);
		}

		// second packed block, decoded with another key
		packed = "";
		packedLength = "".length();
		chunkLength = '\t';
		pos = -1;
		while (true)
		{
			pos++;
			decoded[count++] = decode(packed.substring(pos, pos + chunkLength), 17);
			if ((pos += chunkLength) >= packedLength) break;
			chunkLength = packed.charAt(pos);
		}

		strings = decoded;
	}

	private static String decode(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();
		int i = 0;
		do
		{
			int mask;
			switch (i % 7)
			{
				case 0 :
					mask = 18;
					break;
				case 1 :
					mask = 96;
					break;
				case 2 :
					mask = 39;
					break;
				case 3 :
					mask = 124;
					break;
				case 4 :
					mask = 99;
					break;
				case 5 :
					mask = 92;
					break;
				default :
					mask = 25;
					break;
			}
			// Each char is XORed with key ^ mask, where the mask cycles through seven values by
			// position.
			chars[i] = (char)(chars[i] ^ (key ^ mask));
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}
}
