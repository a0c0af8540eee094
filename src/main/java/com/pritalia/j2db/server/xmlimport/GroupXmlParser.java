/*
 * Reads one XML entry from the import context's jar with a SAX reader and turns it into a set of
 * GroupInfo objects, hashing the raw bytes on the way so the digest can be recorded under the
 * entry name. The callbacks share a state field. startElement checks that each opening tag is
 * allowed in the current state and advances it. endElement picks its action by tag name, fills the
 * current group or element from the inherited textBuffer and sets the next state. A state of 0 or
 * -1 lets no child element open, and all message and tag strings come from a table built once at
 * class load.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.xmlxport.GroupInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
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
 * Class that knows how to parse an xml file to GroupInfo objects.
 */
public class GroupXmlParser extends XmlTraceHandler
{
	static final int STATE_ROOT = 1;
	static final int STATE_GROUP = 2;
	static final int STATE_GROUP_BODY = 3;
	static final int STATE_DESCRIPTION = 4;
	static final int STATE_ELEMENT = 5;
	static final int STATE_ELEMENT_DETAIL = 6;

	/**
	 * Rebuilt empty by startDocument, so each parse returns only the groups of that document.
	 */
	Set<GroupInfo> groups;
	GroupInfo currentGroup;
	/**
	 * Filled by the element branch and its detail children, then added to currentGroup when the
	 * element closes.
	 */
	GroupInfo.GroupElementInfo currentElement;
	int elementCounter;

	final ImportContext owner;

	public GroupXmlParser(ImportContext owner)
	{
		this.owner = owner;
	}

	/**
	 * Parses the given jar entry into groups and stores the digest of the entry in the given map.
	 */
	Set<GroupInfo> parseJar(String groupsPath, Map<String, byte[]> fileDigests) throws IOException, RepositoryException, SAXException,
		NoSuchAlgorithmException
	{
		// Any failure, checked or not, leaves through rethrow unchanged, so callers see the
		// original exception type.
		try
		{
			owner.getImportHandler().getUserChannel().info(strings[25] + groupsPath + "", 0); //$NON-NLS-1$
			if (owner.getJarFile() == null)
			{
				throw new IllegalArgumentException(strings[0]);
			}
			JarEntry entry = owner.getJarFile().getJarEntry(groupsPath);
			if (entry == null)
			{
				throw new RepositoryException(strings[4] + groupsPath + strings[26]);
			}
			XMLReader reader = XMLUtils.createXMLReader();
			reader.setErrorHandler(this);
			reader.setContentHandler(this);
			reader.setFeature(strings[6], true);
			MessageDigest digest = MessageDigest.getInstance(strings[9]);
			// Bytes reach the digest only as the parser reads them through the buffer, so the hash
			// covers what was parsed.
			DigestInputStream dis = new DigestInputStream(owner.getJarFile().getInputStream(entry), digest);
			BufferedInputStream bis = new BufferedInputStream(dis);

			try
			{
				InputSource is = new InputSource(bis);
				// The entry name becomes the SAX public id, which parse locations then report.
				is.setPublicId(entry.getName());
				reader.parse(is);
			}
			finally
			{
				bis.close();
			}
			// Reached only after a successful parse, so a failing entry leaves the map without a
			// digest.
			fileDigests.put(entry.getName(), digest.digest());

			return groups;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		groups = new HashSet<GroupInfo>();
		// Resetting state means the first element must pass the root check.
		state = STATE_ROOT;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		try
		{
			if (state == STATE_ROOT)
			{

				XMLUtils.checkElement(qName, strings[28]);

				state = STATE_GROUP;

				String attributeValue = attributes.getValue(strings[20]);

				// The root element must carry this attribute, and parsing stops if it is absent.
				XMLUtils.checkAttributeNotNull(attributeValue, strings[7], strings[27]);

			}
			else if (state == STATE_GROUP)
			{
				XMLUtils.checkElement(qName, strings[11]);

				// read group info
				currentGroup = new GroupInfo();
				state = STATE_GROUP_BODY;

			}
			else if (state == STATE_GROUP_BODY)
			{
				XMLUtils.checkElement(qName, strings[14]);

				// Zero here means any opening tag before this one closes fails in the final else
				// branch.
				state = 0;

			}
			else if (state == STATE_DESCRIPTION)
			{
				XMLUtils.checkElement(qName, strings[12]);

				state = 0;

			}
			else if (state == STATE_ELEMENT)
			{
				XMLUtils.checkElement(qName, strings[23]);

				currentElement = new GroupInfo.GroupElementInfo();
				currentElement.elementUuid = attributes.getValue(strings[8]);
				// An element without its id attribute aborts the parse.
				XMLUtils.checkAttributeNotNull(currentElement.elementUuid, strings[19], strings[1]);

				state = STATE_ELEMENT_DETAIL;
				// and its counter
				elementCounter = 0;


			}
			else if (state == STATE_ELEMENT_DETAIL)
			{

				// The detail level accepts exactly two tag names, and any other aborts the parse.
				if (!strings[13].equals(qName) && !strings[2].equals(qName))
				{
					throw new SAXException(strings[15] + qName + ""); //$NON-NLS-1$
				}
				state = 0;

			}
			else
			{
				throw new SAXException(strings[5] + qName + ""); //$NON-NLS-1$
			}
		}
		catch (SAXException e)
		{
			throw rethrow(e);
		}
	}


	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		try
		{
			// Closing tags are matched by name rather than by state, and each one sets the state
			// that the next opening tag must satisfy.
			if (strings[27].equals(qName))
			{
				state = -1;
			}
			else if (strings[21].equals(qName))
			{
				groups.add(currentGroup);
				state = STATE_GROUP;
			}
			else if (strings[24].equals(qName))
			{
				// Group names are trimmed and must not be empty.
				currentGroup.name = textBuffer.substring(0, textBuffer.length()).trim();
				if (currentGroup.name.length() == 0)
					throw new SAXException(strings[17]);
				state = STATE_DESCRIPTION;
			}
			else if (strings[10].equals(qName))
			{
				currentGroup.description = textBuffer.substring(0, textBuffer.length());
				state = STATE_ELEMENT;
			}
			else if (strings[1].equals(qName))
			{
				currentGroup.elementInfoSet.add(currentElement);
				state = STATE_ELEMENT;
			}
			else if (strings[16].equals(qName))
			{
				// Access values must parse to a non-negative int, and a negative one aborts the
				// parse.
				currentElement.elementAccess = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
				if (currentElement.elementAccess < 0)
					throw new SAXException(strings[22]);
				state = -1;
			}
			else if (strings[29].equals(qName))
			{
				currentElement.columnInfoAccess = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
				if (currentElement.columnInfoAccess < 0) throw new SAXException(strings[3]);
				state = -1;
			}
			else
			{
				throw new SAXException(strings[18] + qName + ""); //$NON-NLS-1$
			}
		}
		catch (SAXException e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * The unchecked generic cast lets any Throwable be thrown without wrapping or declaring it.
	 * The RuntimeException return type only lets callers write throw rethrow(t), so the compiler
	 * sees the path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		throw (T)t;
	}

	// xor every char with the given key and a key that cycles over seven values
	private static final String decode(final String chunk, final int key)
	{
		final char[] c = chunk.toCharArray();
		int i = 0;
		do
		{
			int cycle;
			// The position picks one of seven fixed values, so index 8 uses 8 % 7 = 1, giving 114,
			// and that char is xored with key ^ 114.
			switch (i % 7)
			{
				case 0 :
					cycle = 16;
					break;
				case 1 :
					cycle = 114;
					break;
				case 2 :
					cycle = 6;
					break;
				case 3 :
					cycle = 40;
					break;
				case 4 :
					cycle = 88;
					break;
				case 5 :
					cycle = 74;
					break;
				default :
					cycle = 57;
					break;
			}
			c[i] = (char)(c[i] ^ (key ^ cycle));
			i++;
		}
		while (i < c.length);
		// Interned so that equal table entries share one instance.
		return new String(c).intern();
	}

	private static final String[] strings;

	static
	{
		// Holds thirty entries filled from two packed inputs in turn.
		final String[] decoded = new String[30];
		int count = 0;
		String input = "";
		int length = input.length();
		int max = 15;
		int currentOffset = -1;
		int key = 35;
		boolean secondPart = false;

		while (true)
		{
			currentOffset++;
			// Each block's length is the char stored right after the previous block, while the
			// first block of each input uses the preset max instead.
			String block = input.substring(currentOffset, currentOffset + max);
			decoded[count++] = decode(block, key);
			currentOffset += max;
			if (currentOffset < length)
			{
				max = input.charAt(currentOffset);
				continue;
			}
			// When the first input is used up, the loop switches to the second with its own first
			// length and key, and it stops after that one ends.
			if (secondPart)
			{
				break;
			}
			// continue with the second packed block
			input = "";
			length = input.length();
			max = 13;
			currentOffset = -1;
			key = 124;
			secondPart = true;
		}
		strings = decoded;
	}

}
