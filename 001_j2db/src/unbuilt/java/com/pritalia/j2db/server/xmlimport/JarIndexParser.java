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

/**
 * A SAX parser for a jar index file.
 */
class JarIndexParser extends XmlTraceHandler
{
	static final int STATE_ROOT = 1; // expecting the document element
	static final int STATE_MODULE = 2; // expecting a new entry
	static final int STATE_ENTRY = 3; // expecting the first element of an entry
	static final int STATE_NAME = 4; // expecting the next element of an entry
	static final int STATE_CONTENT = 5; // expecting the first value
	static final int STATE_VALUES = 6; // expecting another value

	// the entries read from the index
	Set<ConstraintDefinition> entries = null;
	// the entry being read
	ConstraintDefinition currentEntry;
	int depth;
	final ServerContext2 context;
	private static final String[] strings;

	// the texts are stored encoded in two packed parts and decoded once here
	static
	{
		String[] decoded = new String[23];
		int count = 0;
		String[] packed = { "", "" };
		char[] firstLengths = { '\u0004', '\u0005' };
		int[] seeds = { 69, 50 };
		for (int part = 0; part < packed.length; part++)
		{
			String data = packed[part];
			int chunkLength = firstLengths[part];
			int pos = 0;
			while (true)
			{
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				int j = 0;
				do
				{
					int mask;
					switch (j % 7)
					{
						case 0 :
							mask = 7;
							break;
						case 1 :
							mask = 103;
							break;
						case 2 :
							mask = 105;
							break;
						case 3 :
							mask = 7;
							break;
						case 4 :
							mask = 121;
							break;
						case 5 :
							mask = 47;
							break;
						default :
							mask = 23;
							break;
					}
					chars[j] = (char)(chars[j] ^ (seeds[part] ^ mask));
				}
				while (++j < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= data.length()) break;
				chunkLength = data.charAt(pos);
				pos++;
			}
		}
		strings = decoded;
	}

	JarIndexParser(ServerContext2 context)
	{
		this.context = context;
	}

	/**
	 * Parse the index entry of the given jar and put the digest of that entry into the checksums map.
	 * Returns null when the jar has no index entry.
	 */
	@SuppressWarnings("nls")
	Set<ConstraintDefinition> parseJarIndex(JarFile solutionJar, String solname, TreeMap checksums) throws IOException, RepositoryException, SAXException,
		NoSuchAlgorithmException
	{
		context.logger.info(new StringBuilder(strings[6]).append(solname).append("").toString(), 0);

		if (solutionJar == null) throw new IllegalArgumentException(strings[14]);

		JarEntry indexEntry;
		BufferedInputStream bufferedStream;
		XMLReader reader;
		InputSource inSource;

		//1. look for the index entry inside the jar
		indexEntry = solutionJar.getJarEntry(solname + strings[1]);
		if (indexEntry == null)
		{
			context.logger.info(new StringBuilder(strings[2]).append(solname).append(strings[11]).toString(), 0);
			return null;
		}

		//2. start parsing
		reader = XMLUtils.createXMLReader();
		reader.setErrorHandler(this);
		reader.setContentHandler(this);

		reader.setFeature(strings[8], true);

		MessageDigest md = MessageDigest.getInstance(strings[3]);
		// DigestInputStream updates the message digest during reading
		DigestInputStream dis = new DigestInputStream(solutionJar.getInputStream(indexEntry), md);
		bufferedStream = new BufferedInputStream(dis);
		inSource = new InputSource(bufferedStream);
		inSource.setPublicId(indexEntry.getName());
		reader.parse(inSource);
		bufferedStream.close();
		checksums.put(indexEntry.getName(), md.digest());

		return entries;
	}

	/**
	 * Init; reset all parsing props.
	 */
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();

		entries = new HashSet<ConstraintDefinition>();

		// we start in the root state
		expect = STATE_ROOT;
	}

	/**
	 * Generic start of an element.
	 * 
	 * <p>Checks the element against the current state and moves to the next state.
	 */
	@Override
	@SuppressWarnings("nls")
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		// older builds skip the structure checks
		if (context.getImportMetaData().getBuildNumber() < 259) return;

		if (expect == STATE_ROOT)
		{
			XMLUtils.checkElement(qName, strings[5]);
			expect = STATE_MODULE;
		}
		else if (expect == STATE_MODULE)
		{
			XMLUtils.checkElement(qName, strings[16]);
			currentEntry = new ConstraintDefinition();
			expect = STATE_ENTRY;
		}
		else if (expect == STATE_ENTRY)
		{
			XMLUtils.checkElement(qName, strings[10]);
			expect = 0;
		}
		else if (expect == STATE_NAME)
		{
			XMLUtils.checkElement(qName, strings[18]);
			expect = 0;
		}
		else if (expect == STATE_CONTENT)
		{
			XMLUtils.checkElement(qName, strings[12]);
			expect = STATE_VALUES;
		}
		else if (expect == STATE_VALUES)
		{
			XMLUtils.checkElement(qName, strings[21]);
			expect = 0;
		}
		else if (expect == -1)
		{
			throw new SAXException(strings[17] + qName + "");
		}
	}

	/**
	 * End of an element.
	 * 
	 * <p>See the transitions in comments below.
	 */
	@Override
	@SuppressWarnings("nls")
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		// older builds skip the structure checks
		if (context.getImportMetaData().getBuildNumber() < 259) return;

		if (strings[19].equals(qName))
		{
			expect = -1; // no more expectations
		}
		else if (strings[0].equals(qName))
		{
			entries.add(currentEntry);
			expect = STATE_MODULE; // another entry may follow
		}
		else if (strings[22].equals(qName))
		{
			currentEntry.name = textBuffer.substring(0, textBuffer.length()).trim();
			if (currentEntry.name.length() == 0) throw new SAXException(strings[9]);

			expect = STATE_NAME;
		}
		else if (strings[15].equals(qName))
		{
			currentEntry.expression = textBuffer.substring(0, textBuffer.length());
			expect = STATE_CONTENT;
		}
		else if (strings[20].equals(qName))
		{
			String regexp = textBuffer.substring(0, textBuffer.length()).trim();
			if (regexp.length() == 0) throw new SAXException(strings[4]);
			if (currentEntry.values.contains(regexp)) throw new SAXException(strings[13]);
			currentEntry.values.add(regexp);
			expect = STATE_VALUES; // another value may follow
		}
		else if (strings[7].equals(qName))
		{
			expect = -1; // no more expectations
		}
	}
	
}
