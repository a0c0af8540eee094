/*
 * Parses an XML descriptor obtained from a ResourceProvider and either computes a combined version
 * number for it or rewrites it with version stamps and URL attributes. getVersion sums the
 * last-modified times of the resources the descriptor references and adds the descriptor's own
 * time. It recurses into nested descriptors through readVersionAttribute. rewriteDocument walks
 * the same tree, setting attributes in place, then serializes the DOM back to text. Both start
 * from parseDocument, which returns null on any read or parse failure.
 */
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

public class XmlVersionProcessor
{
	private final ResourceProvider contentSource;

	private static final String[] STRINGS = { //
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), //
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), //
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	// reverses the character-wise XOR encoding of the string table
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 109;
					break;
				case 1 :
					key = 1;
					break;
				case 2 :
					key = 88;
					break;
				case 3 :
					key = 54;
					break;
				default :
					key = 54;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public XmlVersionProcessor(ResourceProvider contentSource)
	{
		this.contentSource = contentSource;
	}

	/**
	 * Reads descriptors and timestamps from files under rootFile through a FileContentSource.
	 */
	public XmlVersionProcessor(File rootFile)
	{
		this.contentSource = new FileContentSource(rootFile);
	}

	/**
	 * Returns the rewritten XML, or null if parsing or serialization fails; jarName and pageURL
	 * are copied into attributes of the matching elements.
	 */
	public String rewriteDocument(String xmlFile, String jarName, String pageURL)
	{
		Document doc = parseDocument(xmlFile);
		if (doc == null)
		{
			return null;
		}
		try
		{
			rewriteNodes(doc, doc.getChildNodes(), xmlFile, jarName, pageURL);
			// 8096 is only an initial capacity; the writer grows as needed.
			StringWriter sw = new StringWriter(8096);
			DOMSource domSource = new DOMSource(doc);

			// A transformer created without a stylesheet copies the modified DOM to text
			// unchanged.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(domSource, new StreamResult(sw));

			return sw.toString();
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[17] + xmlFile, e);
		}

		return null;
	}

	private Document parseDocument(String xmlFile)
	{
		try
		{
			// Content that is not well-formed makes parse throw, which is logged and turned into a
			// null result.
			String xml = contentSource.readContent(xmlFile);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not needed and must not be resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			return parser.parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[5] + xmlFile, e);
		}

		return null;
	}

	// returns -1 if error..
	public long getVersion(String xmlFile)
	{
		Document doc = parseDocument(xmlFile);
		if (doc == null)
		{
			return -1;
		}

		// The descriptor's own time is added, so changing either the descriptor or a resource it
		// references changes the version. Example: resources at 1000 and 2000 and a descriptor at
		// 500 give 3500.
		long version = sumVersions(doc.getChildNodes(), xmlFile) + contentSource.getLastModified(xmlFile);
		return version;
	}

	/**
	 * Walks the subtree depth-first. Elements named STRINGS[1] add their resource's time, elements
	 * named STRINGS[2] add the version of the nested descriptor, and each child's descendants are
	 * then summed as well.
	 */
	private long sumVersions(NodeList children, String xmlFile)
	{
		long version = 0;
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeName().equalsIgnoreCase(STRINGS[1]))
			{
				Node jarNode = child.getAttributes().getNamedItem(STRINGS[4]);

				if (jarNode != null)
				{
					long l = contentSource.getLastModified(jarNode.getNodeValue());
					// A missing resource is logged and skipped rather than adding Long.MIN_VALUE,
					// which would make the sum meaningless.
					if (l != Long.MIN_VALUE)
					{
						version += l;
					}
					else
					{
						Debug.error(STRINGS[3] + xmlFile + STRINGS[0] + jarNode.getNodeValue());
					}
				}
			}
			else if (child.getNodeName().equalsIgnoreCase(STRINGS[2]))
			{
				version += readVersionAttribute(child);
			}

			version += sumVersions(child.getChildNodes(), xmlFile);
		}

		return version;
	}

	// updates the version, path and url attributes of the given nodes and of all their descendants
	private void rewriteNodes(Document doc, NodeList children, String xmlFile, String jarName, String pageURL)
	{
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeName().equalsIgnoreCase(STRINGS[1]))
			{
				NamedNodeMap nodeMap = child.getAttributes();

				Node jarNode = nodeMap.getNamedItem(STRINGS[4]);
				if (jarNode != null)
				{
					String path = jarNode.getNodeValue();
					if (path.startsWith(""))
					{
						path = path.substring(1);
						jarNode.setNodeValue(path);
					}

					// The version attribute is created if absent, so each such element with a path
					// attribute ends up carrying one.
					Node version = getOrCreateAttribute(doc, nodeMap, STRINGS[15]);

					long l = contentSource.getLastModified(path);

					if (l != Long.MIN_VALUE)
					{
						version.setNodeValue(Long.toString(l));
					}
					else
					{
						// With no known time, the value is STRINGS[14] followed by the current
						// time, so it differs on each rewrite.
						version.setNodeValue(STRINGS[14] + Long.toString(System.currentTimeMillis()));
						Debug.error(STRINGS[3] + xmlFile + STRINGS[0] + jarNode.getNodeValue());
					}
				}

				// Set on every element of this kind, even one without a path attribute.
				Node jarNameNode = getOrCreateAttribute(doc, nodeMap, STRINGS[12]);
				jarNameNode.setNodeValue(jarName);
			}
			else if (child.getNodeName().equalsIgnoreCase(STRINGS[11]))
			{
				NamedNodeMap nodeMap = child.getAttributes();
				Node jarNode = nodeMap.getNamedItem(STRINGS[4]);
				if (jarNode != null)
				{
					String path = jarNode.getNodeValue();
					if (path.startsWith(""))
					{
						jarNode.setNodeValue(path.substring(1));
					}
				}
			}
			else if (child.getNodeName().equalsIgnoreCase(STRINGS[8]))
			{
				NamedNodeMap nodeMap = child.getAttributes();
				Node pageURLNode = getOrCreateAttribute(doc, nodeMap, STRINGS[10]);
				pageURLNode.setNodeValue(pageURL);

				Node startUrlNode = getOrCreateAttribute(doc, nodeMap, STRINGS[4]);
				// Built from STRINGS[7] and the descriptor name given to rewriteDocument.
				startUrlNode.setNodeValue(STRINGS[7] + xmlFile);

				boolean hasForwardPage = false;
				NodeList pageNodes = child.getChildNodes();
				for (int pos = 0; pos < pageNodes.getLength(); pos++)
				{
					Node pageNode = pageNodes.item(pos);
					if (pageNode.getNodeName().equalsIgnoreCase(STRINGS[9]))
					{
						hasForwardPage = true;
						break;
					}
				}
				// The STRINGS[9] child, holding an empty STRINGS[6] element, is added only when
				// none exists yet, so rewriting an already rewritten document adds no second one.
				if (!hasForwardPage)
				{
					Element forwardPage = doc.createElement(STRINGS[9]);
					forwardPage.appendChild(doc.createElement(STRINGS[6]));
					child.appendChild(forwardPage);
				}
			}
			else if (child.getNodeName().equalsIgnoreCase(STRINGS[2]))
			{
				long l = readVersionAttribute(child);
				// -1 means no nested descriptor could be named or parsed, and such elements keep
				// their attributes untouched.
				if (l != -1)
				{
					NamedNodeMap nodeMap = child.getAttributes();
					Node versionNode = getOrCreateAttribute(doc, nodeMap, STRINGS[15]);
					versionNode.setNodeValue(Long.toString(l));
					Node pathNode = nodeMap.getNamedItem(STRINGS[4]);
					if (pathNode != null)
					{
						String path = pathNode.getNodeValue();
						if (path != null)
						{
							if (path.startsWith(STRINGS[16]))
							{
								// Paths starting with STRINGS[16] get STRINGS[13] prepended.
								pathNode.setNodeValue(STRINGS[13] + path);
							}
							else if (path.startsWith(""))
							{
								pathNode.setNodeValue(path.substring(1));
							}
						}
					}
				}
			}

			// The child is handled before its descendants, and getChildNodes is a live list, so an
			// element appended above is visited too.
			rewriteNodes(doc, child.getChildNodes(), xmlFile, jarName, pageURL);
		}
	}

	private long readVersionAttribute(Node node)
	{
		NamedNodeMap nodeMap = node.getAttributes();
		Node jarNode = nodeMap.getNamedItem(STRINGS[4]);

		if (jarNode != null)
		{
			String name = jarNode.getNodeValue();
			if (name != null)
			{
				// The nested descriptor name is the suffix from the first occurrence of
				// STRINGS[16]. For example, if it occurs at index 4, characters from index 4
				// onward go to getVersion.
				int idx = name.indexOf(STRINGS[16]);
				if (idx != -1)
				{
					String jarName = name.substring(idx);
					// Calls back into getVersion, so nested descriptors are parsed and summed in
					// turn.
					return getVersion(jarName);
				}
			}
		}

		return -1;
	}

	/**
	 * Returns the existing attribute so its value can be overwritten, or adds a new empty one to
	 * the element; in both cases the caller sets the value.
	 */
	private Node getOrCreateAttribute(Document doc, NamedNodeMap nodeMap, String name)
	{
		Node node = nodeMap.getNamedItem(name);
		if (node == null)
		{
			node = doc.createAttribute(name);
			nodeMap.setNamedItem(node);
		}

		return node;
	}
}
