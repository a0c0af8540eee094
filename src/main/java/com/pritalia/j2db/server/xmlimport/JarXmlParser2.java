/*
 * Reads one XML entry from the import jar with a SAX reader, using this object as both content and
 * error handler, and builds a RootObjectInfo tree of elements with their properties. The raw bytes
 * are hashed while being parsed, and the digest is stored by entry name. Parsing is driven by the
 * inherited expect field, moving through root, root body, then elements and properties. A stack
 * holds each parent element while its children are read. parseJarEntry is the entry point, and
 * startDocument resets the shared fields for every parse.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.xmlxport.RootObjectInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectInfo.PropertyInfo;
import com.pritalia.j2db.util.xmlxport.RootObjectInfo.RootElementInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.jar.JarEntry;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class JarXmlParser2 extends XmlTraceHandler
{
	/**
	 * Supplies the jar file being read and the server user channel used for progress messages.
	 */
	final ImportContext loader;

	/**
	 * Values for the inherited expect field; the handlers also assign 0 after the root body and
	 * property starts, and -1 at the end, and neither matches any of these states.
	 */
	static final int STATE_ROOT = 1;
	static final int STATE_ROOT_BODY = 2;
	static final int STATE_ELEMENTS = 3;
	static final int STATE_PROPERTIES = 4;

	/**
	 * Holds element names, attribute names and message texts, looked up by index throughout the
	 * handlers and filled once by the static block below.
	 */
	private static final String[] strings;

	// decodes the string table
	static
	{
		String[] decoded = new String[23];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 11;
		int position = -1;
		int key = 75;
		boolean lastSegment = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0 :
						mask = 65;
						break;
					case 1 :
						mask = 67;
						break;
					case 2 :
						mask = 108;
						break;
					case 3 :
						mask = 109;
						break;
					case 4 :
						mask = 73;
						break;
					case 5 :
						mask = 60;
						break;
					default :
						mask = 106;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastSegment)
			{
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 4;
			position = -1;
			key = 82;
			lastSegment = true;
		}
		strings = decoded;
	}

	/**
	 * Create new instance
	 */
	public JarXmlParser2(ImportContext loader)
	{
		this.loader = loader;
	}

	/**
	 * Parse state shared across callbacks and reset by startDocument, so one instance can parse
	 * only one document at a time.
	 */
	Stack<RootElementInfo> elementStack;
	RootObjectInfo rootObjectInfo;
	RootElementInfo currentElement;
	PropertyInfo currentProperty;


	/**
	 * Returns the tree for the named entry and records its digest in digests. It fails with
	 * IllegalArgumentException when the loader has no jar file, and with RepositoryException when
	 * the jar has no such entry.
	 */
	RootObjectInfo parseJarEntry(String name, Map<String, byte[]> digests) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException
	{
		try
		{
			try
			{
				loader.getServer().getUserChannel().info(strings[1] + name + "", 0);
				if (loader.getJarFile() == null)
				{
					throw new IllegalArgumentException(strings[4]);
				}
			}
			catch (IOException e)
			{
				throw unwrap(e);
			}

			final JarEntry jarEntry = loader.getJarFile().getJarEntry(name);
			if (jarEntry == null)
			{
				throw new RepositoryException(strings[18] + name + strings[19]);
			}

			final XMLReader reader = XMLUtils.createXMLReader();
			reader.setErrorHandler(this);
			reader.setContentHandler(this);
			reader.setFeature(strings[9], true);
			// The digest stream hashes every byte the parser consumes, so the stored digest
			// matches exactly the content that was parsed.
			final MessageDigest messageDigest = MessageDigest.getInstance(strings[22]);
			final InputStream instream = new DigestInputStream(loader.getJarFile().getInputStream(jarEntry), messageDigest);
			final InputStream in = new BufferedInputStream(instream);
			try
			{
				InputSource isource = new InputSource(in);
				isource.setPublicId(jarEntry.getName());
				reader.parse(isource);
			}
			finally
			{
				// Closing in finally releases the jar stream even when parsing throws.
				in.close();
			}
			// Only reached after a successful parse, so a failed entry leaves no digest in the
			// map.
			digests.put(jarEntry.getName(), messageDigest.digest());
			return rootObjectInfo;
		}
		catch (Throwable ex)
		{
			// Any throwable, checked ones included, is rethrown unchanged, so callers see the
			// original exception type.
			throw sneakyThrow(ex);
		}
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		rootObjectInfo = new RootObjectInfo();
		// A placeholder element acts as the parent of the first real element, so the stack always
		// has a parent to peek at; endElement later takes its single child as the root element.
		currentElement = new RootObjectInfo.RootElementInfo();
		elementStack = new Stack<RootElementInfo>();
		expect = STATE_ROOT;
	}

	/**
	 * Checks each opening tag against expect and falls through to a SAXException naming any tag
	 * the current state does not accept.
	 */
	@Override
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException
	{
		try
		{
			final int[] RECYCLE = AbstractImporter.getSharedInts();

			super.startElement(namespaceURI, sName, qName, attrs);

			try
			{
				if (expect == STATE_ROOT)
				{
					XMLUtils.checkElement(qName, strings[0]);
					expect = STATE_ROOT_BODY;
					if (RECYCLE == null) return;
				}
			}
			catch (SAXException sex)
			{
				throw unwrap(sex);
			}

			try
			{
				if (expect == STATE_ROOT_BODY)
				{
					XMLUtils.checkElement(qName, strings[21]);
					expect = 0;
					if (RECYCLE == null) return;
				}
			}
			catch (SAXException sex)
			{
				throw unwrap(sex);
			}

			try
			{
				// A property tag creates a PropertyInfo whose contentId comes from a required
				// integer attribute; setting expect to 0 means no element may open until it
				// closes.
				if (expect == STATE_PROPERTIES && strings[7].equals(qName))
				{
					expect = 0;
					currentProperty = new PropertyInfo();
					final String ids = attrs.getValue(strings[11]);
					XMLUtils.checkAttributeNotNull(ids, strings[10], strings[7]);
					try
					{
						currentProperty.contentId = XMLUtils.parseInt(ids);
					}
					catch (SAXException sex)
					{
						throw unwrap(sex);
					}
					if (RECYCLE == null) return;
				}
			}
			catch (SAXException ex)
			{
				throw unwrap(ex);
			}

			try
			{
				// An element tag pushes the current element as parent and creates a child with
				// required uuid and integer type attributes, then links it into the parent's
				// children. For example, with two nested elements the stack holds the placeholder
				// and the first element while the second is current.
				if (expect == STATE_PROPERTIES || expect == STATE_ELEMENTS)
				{

					XMLUtils.checkElement(qName, strings[14]);
					elementStack.push(currentElement);
					currentElement = new RootObjectInfo.RootElementInfo();
					currentElement.uuid = attrs.getValue(strings[3]);
					XMLUtils.checkAttributeNotNull(currentElement.uuid, strings[17], strings[14]);
					String types = attrs.getValue(strings[16]);
					XMLUtils.checkAttributeNotNull(types, strings[15], strings[14]);
					currentElement.typeId = XMLUtils.parseInt(types);
					currentElement.children = new ArrayList<RootElementInfo>();
					currentElement.properties = new HashMap<Integer, PropertyInfo>();
					elementStack.peek().children.add(currentElement);
					expect = STATE_PROPERTIES;
					if (RECYCLE == null) return;
				}
			}
			catch (SAXException ex)
			{
				throw unwrap(ex);
			}

			try
			{
				// Reached only when no state accepted qName.
				throw new SAXException(strings[5] + qName + "");
			}
			catch (SAXException ex)
			{
				throw unwrap(ex);
			}
		}
		catch (Throwable ex)
		{
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Handles closing tags: the document end picks the root element, a name tag stores the text,
	 * an element tag returns to the parent, and a property tag stores the value; any other name
	 * raises a SAXException.
	 */
	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException
	{
		try
		{
			final int[] RECYCLE = AbstractImporter.getSharedInts();

			super.endElement(namespaceURI, sName, qName);

			try
			{
				if (strings[13].equals(qName))
				{
					// By the end every element has been popped, so currentElement is the
					// placeholder again. It must hold exactly one top-level element, and zero or
					// several are rejected.
					if (currentElement.children.size() == 1)
						rootObjectInfo.elementInfo = (RootElementInfo)currentElement.children.get(0);
					else
					{
						throw new SAXException(strings[20]);
					}
					expect = -1;
					if (RECYCLE == null) return;
				}
			}
			catch (SAXException sex)
			{
				throw unwrap(sex);
			}

			if (strings[6].equals(qName))
			{
				// textBuffer, filled by the superclass, supplies the text content of the element
				// just closed.
				rootObjectInfo.name = textBuffer.toString();
				expect = 3;
				if (RECYCLE == null) return;
			}

			if (strings[8].equals(qName))
			{
				// Restoring the parent makes later sibling elements attach to the same parent.
				currentElement = elementStack.pop();
				expect = 3;
				if (RECYCLE == null) return;
			}

			if (strings[2].equals(qName))
			{
				currentProperty.value = textBuffer.toString();
				// Keyed by contentId, so a second property with the same id on one element
				// replaces the first.
				currentElement.properties.put(new Integer(currentProperty.contentId), currentProperty);
				expect = STATE_PROPERTIES;
				if (RECYCLE == null) return;
			}

			try
			{
				throw new SAXException(strings[12] + qName + "");
			}
			catch (SAXException sex)
			{
				throw unwrap(sex);
			}
		}
		catch (Throwable ex)
		{
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static Exception unwrap(Exception e)
	{
		return e;
	}

	/**
	 * The cast to the inferred type parameter lets a checked exception escape without being
	 * declared; the return type only allows callers to write throw sneakyThrow(ex).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
