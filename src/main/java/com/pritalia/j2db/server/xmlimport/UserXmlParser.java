package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.xmlxport.UserInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Handles parsing of the users XML of an import into UserInfo objects.
 */
public class UserXmlParser extends XmlTraceHandler
{
	static final int STATE_ROOT = 1;
	static final int STATE_USER = 2;
	static final int STATE_USERS = 3;
	static final int STATE_UID = 4;
	static final int STATE_NAME = 5;
	static final int STATE_PASSWORD = 6;
	static final int STATE_GROUPS = 7;

	Set<UserInfo> users = null;

	// member fields to hold the info we're gathering
	UserInfo currentUser;

	final ImportContext context;
	int count;

	private static final String[] STRINGS;

	static
	{
		String[] decoded = new String[26];
		int next = decodeTable("", '\u001c', 92, decoded, 0);
		decodeTable("", '\u0005', 85, decoded, next);
		STRINGS = decoded;
	}

	public UserXmlParser(ImportContext context)
	{
		super();
		this.context = context;
	}

	/**
	 * Decodes the length-prefixed parts of an encoded string into the table, starting at the given index.
	 * Returns the next free index of the table.
	 */
	private static int decodeTable(String data, int firstLength, int key, String[] table, int index)
	{
		int length = firstLength;
		int pos = 0;
		while (true)
		{
			table[index++] = decodePart(data.substring(pos, pos + length), key);
			pos += length;
			if (pos >= data.length())
			{
				return index;
			}
			length = data.charAt(pos);
			pos++;
		}
	}

	private static String decodePart(String part, int key)
	{
		char[] chars = part.toCharArray();
		int i = 0;
		do
		{
			int mask;
			switch (i % 7)
			{
				case 0 :
					mask = 44;
					break;
				case 1 :
					mask = 37;
					break;
				case 2 :
					mask = 114;
					break;
				case 3 :
					mask = 100;
					break;
				case 4 :
					mask = 76;
					break;
				case 5 :
					mask = 102;
					break;
				default :
					mask = 38;
					break;
			}
			chars[i] = (char)(chars[i] ^ (key ^ mask));
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	Set<UserInfo> readUsers(String entryname, Map<String, byte[]> message_digests) throws IOException, RepositoryException, SAXException,
		NoSuchAlgorithmException
	{
		context.getUserChannel().info(STRINGS[0] + entryname + "", 0);

		if (context.getJarFile() == null)
		{
			throw new IllegalArgumentException(STRINGS[14]);
		}

		JarEntry entry = context.getJarFile().getJarEntry(entryname);
		if (entry == null)
		{
			context.getUserChannel().info(STRINGS[23] + entryname + STRINGS[7], 0);
			return null;
		}

		XMLReader reader = XMLUtils.createXMLReader();

		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		reader.setFeature(STRINGS[20], true);

		MessageDigest dig = MessageDigest.getInstance(STRINGS[21]);
		DigestInputStream dis = new DigestInputStream(context.getJarFile().getInputStream(entry), dig);
		InputStream is = new BufferedInputStream(dis);

		try
		{
			InputSource input = new InputSource(is);
			input.setPublicId(entry.getName());
			reader.parse(input);
		}
		finally
		{
			is.close();
		}
		// calculate and save the digest of the input file
		message_digests.put(entry.getName(), dig.digest());

		return users;
	}


	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();

		// now init the expected state
		users = new HashSet<UserInfo>();
		expect = STATE_ROOT;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		super.startElement(namespaceURI, localName, qName, atts);

		if (context.getBuildNumber() < 259) return;

		// really handle it; state 0 means text content is expected
		switch (expect)
		{
			case STATE_ROOT :
				XMLUtils.checkElement(qName, STRINGS[4]);
				expect = STATE_USERS;
				break;

			case STATE_USERS :
				XMLUtils.checkElement(qName, STRINGS[25]);
				currentUser = new UserInfo();
				expect = STATE_USER;
				break;

			case STATE_USER :
				XMLUtils.checkElement(qName, STRINGS[2]);
				expect = 0;
				break;

			case STATE_UID :
				XMLUtils.checkElement(qName, STRINGS[17]);
				expect = 0;
				break;
			case STATE_NAME :
				XMLUtils.checkElement(qName, STRINGS[10]);
				expect = 0;
				break;
			case STATE_PASSWORD :
				XMLUtils.checkElement(qName, STRINGS[16]);
				expect = STATE_GROUPS;
				break;
			case STATE_GROUPS :
				XMLUtils.checkElement(qName, STRINGS[24]);
				expect = 0;
				break;

			default :
				throw new SAXException(STRINGS[18] + qName + "");
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		super.endElement(namespaceURI, localName, qName);

		if (context.getBuildNumber() < 259) return;

		if (STRINGS[9].equals(qName))
		{
			expect = -1;
		}
		else if (STRINGS[3].equals(qName))
		{
			// user is complete, keep it and expect the next one
			users.add(currentUser);
			expect = STATE_USERS;
		}
		else if (STRINGS[6].equals(qName))
		{
			currentUser.uid = textBuffer.substring(0, textBuffer.length()).trim();
			if (currentUser.uid.length() == 0)
			{
				throw new SAXException(STRINGS[22]);
			}
			expect = STATE_UID;
		}
		else if (STRINGS[8].equals(qName))
		{
			currentUser.name = textBuffer.substring(0, textBuffer.length()).trim();
			if (currentUser.name.length() == 0)
			{
				throw new SAXException(STRINGS[5]);
			}
			expect = STATE_NAME;
		}
		else if (STRINGS[15].equals(qName))
		{
			currentUser.password = textBuffer.substring(0, textBuffer.length());
			expect = STATE_PASSWORD;
		}
		else if (STRINGS[19].equals(qName))
		{
			// groups are kept in a set, duplicates are rejected
			String group = textBuffer.substring(0, textBuffer.length()).trim();
			if (group.length() == 0)
			{
				throw new SAXException(STRINGS[12]);
			}
			if (currentUser.groupSet.contains(group))
			{
				throw new SAXException(STRINGS[13]);
			}
			currentUser.groupSet.add(group);
			expect = STATE_GROUPS;
		}
		else if (STRINGS[11].equals(qName))
		{
			expect = -1;
		}
		else
		{
			throw new SAXException(STRINGS[1] + qName + "");
		}
	}

}
