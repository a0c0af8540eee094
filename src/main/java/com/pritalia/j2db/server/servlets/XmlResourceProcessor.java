package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.util.Debug;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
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

public class XmlResourceProcessor
{
	private static final String[] STRINGS;

	static
	{
		String[] decoded = new String[26];
		int count = decodeStrings("", '\u0004', 100, decoded, 0);
		decodeStrings("", '\u001f', 111, decoded, count);
		STRINGS = decoded;
	}

	private final ResourceProvider source;

	public XmlResourceProcessor(ResourceProvider source)
	{
		this.source = source;
	}

	public XmlResourceProcessor(File rootDir)
	{
		this(new FileResourceProvider(rootDir, null));
	}

	/**
	 * Decodes the length-prefixed, xor-masked chunks of the data into the target array, starting at the given index.
	 * Returns the index after the last decoded string.
	 */
	private static int decodeStrings(String data, char firstLength, int key, String[] target, int start)
	{
		int count = start;
		int position = 0;
		int length = firstLength;
		if (data.length() == 0) // hidden text is gone: empty input decodes to empty strings
		{
			java.util.Arrays.fill(target, start, target.length, "");
			return target.length;
		}
		while (true)
		{
			char[] chars = data.substring(position, position + length).toCharArray();
			int index = 0;
			do
			{
				chars[index] = (char)(chars[index] ^ (key ^ mask(index)));
				index++;
			}
			while (index < chars.length);
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= data.length())
			{
				return count;
			}
			length = data.charAt(position);
			position++;
		}
	}

	private static int mask(int index)
	{
		switch (index % 7)
		{
			case 0 :
				return 52;
			case 1 :
				return 124;
			case 2 :
				return 49;
			case 3 :
				return 119;
			case 4 :
				return 20;
			case 5 :
				return 28;
			default :
				return 119;
		}
	}

	public String rewriteXml(String file, String resourceAttributeValue, String containerAttributeValue)
	{
		Document doc = loadDocument(file);
		if (doc == null)
		{
			return null;
		}
		try
		{
			updateNodes(doc, doc.getChildNodes(), file, resourceAttributeValue, containerAttributeValue);

			StringWriter writer = new StringWriter(8096);

			// serialize the document into the writer
			DOMSource domSource = new DOMSource(doc);
			StreamResult result = new StreamResult(writer);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer;
			transformer = transformerFactory.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[10] + file, e);
		}
		return null;
	}

	private Document loadDocument(String file)
	{
		Document doc = null;
		try
		{
			String fileContent = source.readContent(file);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			doc = documentBuilder.parse(new InputSource(new StringReader(fileContent)));
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[16] + file, e);
			return null;
		}
		return doc;
	}

	public long getTimestamp(String file)
	{
		Document doc = loadDocument(file);
		if (doc == null) return -1;

		long timestamp = source.getLastModified(file);
		timestamp += sumTimestamps(doc.getChildNodes(), file);
		return timestamp;
	}

	private long sumTimestamps(NodeList list, String file)
	{
		long timestamp = 0;
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			if (node.getNodeName().equalsIgnoreCase(STRINGS[18]))
			{
				NamedNodeMap attributes = node.getAttributes();
				Node resourceAttr = attributes.getNamedItem(STRINGS[8]);
				if (resourceAttr != null)
				{
					long ts = source.getLastModified(resourceAttr.getNodeValue());
					if (ts != Long.MIN_VALUE)
					{
						timestamp += ts;
					}
					else
					{
						Debug.error(STRINGS[23] + file + STRINGS[24] + resourceAttr.getNodeValue());
					}
				}
			}
			else if (node.getNodeName().equalsIgnoreCase(STRINGS[13]))
			{
				timestamp += parseTimestampAttribute(node);
			}
			timestamp += sumTimestamps(node.getChildNodes(), file);
		}
		return timestamp;
	}

	/**
	 * Looks for the marker in the resource reference attribute and returns the timestamp of the referenced resource,
	 * or -1 when there is none.
	 */
	private long parseTimestampAttribute(Node node)
	{
		NamedNodeMap attributes = node.getAttributes();
		Node resourceAttr = attributes.getNamedItem(STRINGS[8]);
		if (resourceAttr != null)
		{
			String resourceValue = resourceAttr.getNodeValue();
			if (resourceValue != null)
			{
				int markerIndex = resourceValue.indexOf(STRINGS[21]);
				if (markerIndex != -1)
				{
					return getTimestamp(resourceValue.substring(markerIndex));
				}
			}
		}
		return -1;
	}

	/**
	 * Updates the attributes and children of the given nodes and of all their descendants.
	 */
	private void updateNodes(Document document, NodeList nl, String file, String resourceAttributeValue, String containerAttributeValue)
	{
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);
			if (node.getNodeName().equalsIgnoreCase(STRINGS[3]))
			{
				NamedNodeMap attributes = node.getAttributes();
				Node resourceAttr = attributes.getNamedItem(STRINGS[0]);
				if (resourceAttr != null)
				{
					String resourceValue = resourceAttr.getNodeValue();
					// strip the first character of the resource reference
					if (resourceValue.startsWith(""))
					{
						resourceValue = resourceValue.substring(1);
						resourceAttr.setNodeValue(resourceValue);
					}

					Node timestamp = getOrCreateAttribute(document, attributes, STRINGS[7]);
					long timestampValue = source.getLastModified(resourceValue);
					if (timestampValue != Long.MIN_VALUE)
					{
						timestamp.setNodeValue(Long.toString(timestampValue));
					}
					else
					{
						timestamp.setNodeValue(STRINGS[11] + Long.toString(System.currentTimeMillis()));
						Debug.error(STRINGS[2] + file + STRINGS[4] + resourceAttr.getNodeValue());
					}

				}
				Node valueAttr = getOrCreateAttribute(document, attributes, STRINGS[6]);
				valueAttr.setNodeValue(resourceAttributeValue);
			}
			// Strip the first character of the resource reference attribute.
			else if (node.getNodeName().equalsIgnoreCase(STRINGS[14]))
			{
				NamedNodeMap attributes = node.getAttributes();
				Node resourceAttr = attributes.getNamedItem(STRINGS[8]);
				if (resourceAttr != null)
				{
					String resourceValue = resourceAttr.getNodeValue();
					if (resourceValue.startsWith(""))
					{
						resourceAttr.setNodeValue(resourceValue.substring(1));
					}
				}
			}
			// Set the attributes of the container element and add the child element when missing.
			else if (node.getNodeName().equalsIgnoreCase(STRINGS[9]))
			{
				NamedNodeMap attributes = node.getAttributes();
				Node valueAttr = getOrCreateAttribute(document, attributes, STRINGS[15]);
				valueAttr.setNodeValue(containerAttributeValue);

				Node resourceAttr = getOrCreateAttribute(document, attributes, STRINGS[8]);
				resourceAttr.setNodeValue(STRINGS[22] + file);

				NodeList children = node.getChildNodes();

				boolean hasMatchingChild = false;
				for (int idx = 0; idx < children.getLength(); idx++)
					if (children.item(idx).getNodeName().equalsIgnoreCase(STRINGS[20]))
					{
						hasMatchingChild = true;
						break;
					}
				if (!hasMatchingChild)
				{
					Element childElement = document.createElement(STRINGS[25]);
					childElement.appendChild(document.createElement(STRINGS[1]));
					node.appendChild(childElement);
				}

			}
			// Add the timestamp attribute and adjust the resource reference.
			else if (node.getNodeName().equalsIgnoreCase(STRINGS[5]))
			{
				long timestamp = parseTimestampAttribute(node);
				if (timestamp != -1)
				{
					NamedNodeMap attributes = node.getAttributes();
					Node timestampAttr = getOrCreateAttribute(document, attributes, STRINGS[12]);
					timestampAttr.setNodeValue(Long.toString(timestamp));

					Node resourceAttr = attributes.getNamedItem(STRINGS[8]);
					if (resourceAttr != null)
					{
						String resourceNodeValue = resourceAttr.getNodeValue();
						if (resourceNodeValue != null)
						{
							if (resourceNodeValue.startsWith(STRINGS[17]))
							{
								resourceAttr.setNodeValue(STRINGS[19] + resourceNodeValue);
							}
							else if (resourceNodeValue.startsWith(""))
							{
								resourceAttr.setNodeValue(resourceNodeValue.substring(1));
							}
						}
					}
				}
			}
			updateNodes(document, node.getChildNodes(), file, resourceAttributeValue, containerAttributeValue);
		}
	}

	/**
	 * Gets an attribute by name and creates it if it doesn't exist.
	 */
	private Node getOrCreateAttribute(Document document, NamedNodeMap attributes, String name)
	{
		Node node = attributes.getNamedItem(name);
		if (node == null)
		{
			node = document.createAttribute(name);
			attributes.setNamedItem(node);
		}
		return node;
	}
}
