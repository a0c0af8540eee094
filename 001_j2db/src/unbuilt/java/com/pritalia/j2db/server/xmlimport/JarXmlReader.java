package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class JarXmlReader extends XmlTraceHandler
{
	static final int STATE_ROOT = 1;
	static final int STATE_ENTRY = 2;
	static final int STATE_FILE = 3;
	Set<Object> entries;
	ReferenceDefinition currentEntry;
	final ServerContext2 context;

	private JarXmlReader(ServerContext2 context)
	{
		this.context = context;
	}

	JarXmlReader(ServerContext2 context, JarXmlReader unused)
	{
		this(context);
	}

	/**
	 * Parses the descriptor entry of the given directory in the jar and records the digest of that entry.
	 * @param jarfile the jar file to parse
	 * @param directory the directory inside the jar that holds the descriptor entry
	 * @param checkSums receives the digest of the parsed entry, keyed by entry name
	 * @return the reference definitions found in the descriptor
	 */
	Set<Object> parseJar(JarFile jarfile, String directory, TreeMap checkSums) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException
	{
		context.log.info(strings[12] + directory + "", 0);
		if (jarfile == null)
		{
			throw new IllegalArgumentException(strings[0]);
		}
		JarEntry zipEntry = jarfile.getJarEntry(directory + strings[8]);
		if (zipEntry == null)
		{
			throw new RepositoryException(strings[4] + directory + strings[9]);
		}
		XMLReader xr = XMLUtils.createXMLReader();
		XmlTraceHandler dh = this;
		xr.setErrorHandler(dh);
		xr.setContentHandler(dh);
		xr.setFeature(strings[7], true);
		DigestInputStream digestStream = new DigestInputStream(jarfile.getInputStream(zipEntry), MessageDigest.getInstance(strings[11]));
		BufferedInputStream in = new BufferedInputStream(digestStream);
		InputSource source = new InputSource(in);
		source.setPublicId(zipEntry.getName());
		xr.parse(source);
		in.close();
		checkSums.put(zipEntry.getName(), digestStream.getMessageDigest().digest());
		return entries;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		entries = new HashSet<Object>();
		expect = STATE_ROOT;
	}

	@Override
	public void startElement(String ns, String qName, String raw, Attributes attrs) throws SAXException
	{
		super.startElement(ns, qName, raw, attrs);
		switch (expect)
		{
			case STATE_ROOT :
				XMLUtils.checkElement(raw, strings[5]);
				expect = STATE_ENTRY;
				break;
			case STATE_ENTRY :
				XMLUtils.checkElement(raw, strings[13]);
				currentEntry = new ReferenceDefinition(this, null);
				currentEntry.target = attrs.getValue(strings[14]);
				XMLUtils.checkAttributeNotNull(currentEntry.target, strings[2], strings[15]);
				expect = STATE_FILE;
				break;
			case STATE_FILE :
				XMLUtils.checkElement(raw, strings[10]);
				expect = 0;
				break;
			case -1 :
				throw new SAXException(strings[3] + raw + "");
		}
	}

	@Override
	public void endElement(String ns, String qName, String raw) throws SAXException
	{
		super.endElement(ns, qName, raw);
		if (strings[1].equals(raw))
		{
			expect = -1;
		}
		else if (strings[15].equals(raw))
		{
			entries.add(currentEntry);
			expect = STATE_ENTRY;
		}
		else if (strings[6].equals(raw))
		{
			currentEntry.name = textBuffer.substring(0, textBuffer.length()).trim();
			if (currentEntry.name.length() == 0)
			{
				throw new SAXException(strings[16]);
			}
			expect = -1;
		}
	}

	private static final String[] strings;
	// Decodes the string table used by this class.
	static
	{
		String[] decoded = new String[17];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\u000f';
		int position = -1;
		outer : while (true)
		{
			int key = 119;
			position++;
			String part = data.substring(position, position + partLength);
			int mode = -1;
			while (true)
			{
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int i = 0;
				do
				{
					int mask;
					switch (i % 7)
					{
						case 0 :
							mask = 61;
							break;
						case 1 :
							mask = 68;
							break;
						case 2 :
							mask = 69;
							break;
						case 3 :
							mask = 53;
							break;
						case 4 :
							mask = 6;
							break;
						case 5 :
							mask = 109;
							break;
						default :
							mask = 22;
							break;
					}
					chars[i] = (char)(chars[i] ^ (key ^ mask));
					i++;
				}
				while (i < charCount);
				String value = new String(chars).intern();
				switch (mode)
				{
					case 0 :
						decoded[count++] = value;
						if ((position += partLength) < dataLength)
						{
							partLength = data.charAt(position);
							break;
						}
						strings = decoded;
						break outer;
					default :
						decoded[count++] = value;
						if ((position += partLength) < dataLength)
						{
							partLength = data.charAt(position);
							continue outer;
						}
						data = "";
						dataLength = "".length();
						partLength = '\u0005';
						position = -1;
						break;
				}
				key = 82;
				position++;
				part = data.substring(position, position + partLength);
				mode = 0;
			}
		}
	}

}
