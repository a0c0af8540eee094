/*
 * Parses an XML template obtained from a ContentSource, walks its DOM recursively and rewrites it
 * in place. Elements matched by name get a last-modified timestamp attribute and a prefix
 * attribute, one element kind gets version and href attributes plus a single marker child, and
 * references to nested templates get the summed timestamp of the template they point to.
 * getTimestamp, sumTimestamps and parseTimestamp call one another, so nested templates are
 * followed to any depth. rewriteReferences then serializes the modified document back to a string.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Processes an XML template file to add timestamps to the urls of its parts, so
 * a client can know when it should load a new version.
 */
public class TemplateVersioner
{

	/**
	 * Every template read and every modification time comes through this source, so replacing it
	 * changes where templates and their parts are looked up.
	 */
	private final ContentSource source;


	/**
	 * Creates a versioner reading from a directory that contains the template files you want to process.
	 */
	public TemplateVersioner(File base)
	{
		// FileContentSource also checks its fallback subdirectory for files missing from the base
		// directory.
		source = new FileContentSource(base);
	}

	/**
	 * Creates a versioner reading from some source you provide.
	 */
	public TemplateVersioner(ContentSource source)
	{
		this.source = source;
	}

	/**
	 * Rewrites an XML file specified by name adding timestamps to the urls of refered parts.
	 * Returns null when the file cannot be parsed or transformed.
	 */
	public String rewriteReferences(String templateName, String embeddedCompName, String embeddedCompVersion)
	{
		Document doc = parseDocument(templateName);
		if (doc == null) return null;
		try
		{
			// The DOM is modified in place before serialization, and rewriteNodes recurses from
			// the document's top-level node list.
			rewriteNodes(doc, doc.getChildNodes(), templateName, embeddedCompName, embeddedCompVersion);

			StringWriter sw = new StringWriter(8096);
			Source source = new DOMSource(doc);
			// A transformer created without a stylesheet copies the DOM unchanged into the writer,
			// which yields the returned XML text.
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			t.transform(source, new StreamResult(sw));
			return sw.toString();
		}
		catch (Exception e)
		{
			Debug.error(strings[16] + templateName, e);
		}
		return null;
	}

	private Document parseDocument(String templateName)
	{
		Document doc = null;
		try
		{
			// templateName is a resource name handed to the ContentSource, not XML text; a read or
			// parse failure is logged and null is returned.
			String fileContents = source.readContent(templateName);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are never resolved while parsing a template
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(new StringReader(fileContents)));
		}
		catch (Exception e)
		{
			Debug.error(strings[17] + templateName, e);
		}
		return doc;
	}

	/**
	 * Returns the sum of the timestamps of the given file and of the parts it refers to, or -1 if it cannot be parsed.
	 */
	public long getTimestamp(String contents)
	{
		// Despite its name, contents is a resource name that is passed to both parseDocument and
		// getLastModified. Example: a template modified at 1000 whose two parts were modified at
		// 200 and 300 gives 1500.
		Document doc = parseDocument(contents);
		if (doc == null) return -1;

		long timestamp = sumTimestamps(doc.getChildNodes(), contents);
		timestamp += source.getLastModified(contents);

		return timestamp;

	}

	/**
	 * Adds up the modification times of the matched references in this subtree. A part that cannot
	 * be found is logged and adds nothing, and a nested-template node adds whatever parseTimestamp
	 * returns, which can be -1.
	 */
	private long sumTimestamps(NodeList list, String contents)
	{
		long timestamp = 0;

		for (int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			if (n.getNodeName().equalsIgnoreCase(strings[4]))
			{
				NamedNodeMap attribute_map = n.getAttributes();
				Node hrefAtt = attribute_map.getNamedItem(strings[0]);

				if (hrefAtt != null)
				{
					long resourceTs = source.getLastModified(hrefAtt.getNodeValue());
					if (resourceTs != Long.MIN_VALUE)
					{
						timestamp += resourceTs;
					}
					else
					{
						Debug.error(strings[1] + contents + strings[3] + hrefAtt.getNodeValue());
					}
				}
			}
			else if (n.getNodeName().equalsIgnoreCase(strings[2]))
			{
				timestamp += parseTimestamp(n);
			}
			// Every node recurses into its children, matched ones included, so references nested
			// inside other references are counted too.
			timestamp += sumTimestamps(n.getChildNodes(), contents);
		}

		return timestamp;
	}

	/**
	 * Handles the same node kinds as sumTimestamps but writes attributes instead of summing. Here
	 * contents is the template name, and prefix and pathTS are the embedded component name and
	 * version passed in by rewriteReferences.
	 */
	private void rewriteNodes(Document doc, NodeList list, String contents, String prefix, String pathTS)
	{
		for (int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			if (n.getNodeName().equalsIgnoreCase(strings[4]))
			{
				NamedNodeMap attribute_map = n.getAttributes();
				Node hrefAtt = attribute_map.getNamedItem(strings[0]);

				if (hrefAtt != null)
				{
					String resourceName = hrefAtt.getNodeValue();
					if (resourceName.startsWith(""))
					{
						resourceName = resourceName.substring(1);
						hrefAtt.setNodeValue(resourceName);
					}

					Node timestampAtt = getOrCreateAttribute(doc, attribute_map, strings[5]);
					// The lookup uses the name as possibly shortened above, so the timestamp
					// belongs to the href that is now stored.
					long resourceTs = source.getLastModified(resourceName);
					if (resourceTs != Long.MIN_VALUE)
					{
						timestampAtt.setNodeValue(Long.toString(resourceTs));
					}
					else
					{
						// When the part cannot be found, a fixed prefix plus the current time is
						// written, so the value differs on each call.
						timestampAtt.setNodeValue(strings[10] + Long.toString(System.currentTimeMillis()));
						Debug.error(strings[1] + contents + strings[3] + hrefAtt.getNodeValue());
					}
				}
				// The prefix attribute is set on every matched element, including one without an
				// href.
				getOrCreateAttribute(doc, attribute_map, strings[9]).setNodeValue(prefix);
			}

			else if (n.getNodeName().equalsIgnoreCase(strings[6]))
			{
				NamedNodeMap attribute_map = n.getAttributes();
				Node hrefAtt = attribute_map.getNamedItem(strings[0]);
				if (hrefAtt != null)
				{
					String str = hrefAtt.getNodeValue();
					if (str.startsWith(""))
					{
						hrefAtt.setNodeValue(str.substring(1));
					}
				}
			}

			else if (n.getNodeName().equalsIgnoreCase(strings[14]))
			{
				NamedNodeMap attribute_map = n.getAttributes();
				getOrCreateAttribute(doc, attribute_map, strings[12]).setNodeValue(pathTS);

				// This overwrites any existing href with a fixed prefix followed by the template
				// name.
				getOrCreateAttribute(doc, attribute_map, strings[0]).setNodeValue(strings[15] + contents);

				// add the marker element only once
				NodeList nl = n.getChildNodes();
				boolean found = false;
				// Only direct children are checked, and the loop stops at the first match, so
				// rewriting an already rewritten document adds no second marker.
				for (int x = 0; !found && x < nl.getLength(); x++)
				{
					Node child = nl.item(x);
					found = child.getNodeName().equalsIgnoreCase(strings[13]);
				}
				if (!found)
				{
					Element marker_plugin = doc.createElement(strings[13]);
					marker_plugin.appendChild(doc.createElement(strings[11]));
					n.appendChild(marker_plugin);
				}
			}

			else if (n.getNodeName().equalsIgnoreCase(strings[2]))
			{
				long timestamp = parseTimestamp(n);
				// A result of -1 (no href, or no marker substring in it) leaves the element
				// untouched.
				if (timestamp != -1)
				{
					NamedNodeMap attribute_map = n.getAttributes();
					Node timestampAtt = getOrCreateAttribute(doc, attribute_map, strings[5]);
					timestampAtt.setNodeValue(Long.toString(timestamp));
					Node hrefAtt = attribute_map.getNamedItem(strings[0]);
					if (hrefAtt != null)
					{
						String str = hrefAtt.getNodeValue();
						if (str != null)
						{
							// The marker-substring check comes first, so the shortening in the
							// else branch applies only to other hrefs.
							if (str.startsWith(strings[7]))
							{
								hrefAtt.setNodeValue(strings[8] + str);
							}
							else if (str.startsWith(""))
							{
								hrefAtt.setNodeValue(str.substring(1));
							}
						}
					}
				}
			}
			rewriteNodes(doc, n.getChildNodes(), contents, prefix, pathTS);
		}
	}

	/**
	 * Returns -1 when there is no href or the href lacks the marker substring. Otherwise the href
	 * is cut so it starts at that substring and is passed to getTimestamp, which recurses into
	 * that template. Example: if the substring starts at index 5, characters 0 to 4 are dropped
	 * before the lookup.
	 */
	private long parseTimestamp(Node n)
	{
		long timestamp;
		timestamp = -1;
		NamedNodeMap attribute_map = n.getAttributes();
		Node hrefAtt = attribute_map.getNamedItem(strings[0]);
		if (hrefAtt != null)
		{
			String str = hrefAtt.getNodeValue();
			if (str != null)
			{
				int index = str.indexOf(strings[7]);
				if (index != -1)
				{
					str = str.substring(index);
					timestamp = getTimestamp(str);
				}
			}
		}
		return timestamp;
	}

	/**
	 * Reuses an existing attribute, so repeated rewrites overwrite values instead of adding
	 * duplicates; a new attribute is attached to the map before it is returned.
	 */
	private Node getOrCreateAttribute(Document doc, NamedNodeMap attribute_map, String name)
	{
		Node timestampAtt = attribute_map.getNamedItem(name);
		if (timestampAtt == null)
		{
			timestampAtt = doc.createAttribute(name);
			attribute_map.setNamedItem(timestampAtt);
		}
		return timestampAtt;
	}


	/**
	 * Element names, attribute names, href prefixes and log messages, each addressed by its
	 * position in the initializer below.
	 */
	private static final String[] strings;

	static
	{
		// the string constants are stored xor-encoded
		String[] encoded = new String[]{ "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int key;
				// The key depends on the character's position modulo 5; for example, character 7
				// uses the case 2 key.
				switch (j % 5)
				{
					case 0 :
						key = 124;
						break;
					case 1 :
						key = 85;
						break;
					case 2 :
						key = 27;
						break;
					case 3 :
						key = 5;
						break;
					default :
						key = 68;
						break;
				}
				chars[j] = (char)(chars[j] ^ key);
			}
			strings[i] = new String(chars).intern();
		}
	}
}
