/*
 * Rewrites an XML resource obtained from a ResourceLoader and computes a combined modification
 * time for it. Both public paths start in parseXml and then walk the DOM depth-first. rewriteXml
 * passes the tree through updateNodes, which fills version, codebase and other attributes on
 * matching elements, and then serializes the result. getTimestamp adds up last-modified times
 * through sumTimestamps, and elements that reference another XML resource recurse back into
 * getTimestamp through getEmbeddedTimestamp, so nested resources are parsed again. The loader is
 * the only state and is fixed at construction; failures are logged and yield null or -1.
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

public class XmlResourceProcessor
{
	/**
	 * Supplies both resource text and modification times, and every lookup in this class goes
	 * through it; Long.MIN_VALUE from it means the resource was not found.
	 */
	private final ResourceLoader loader;

	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Decodes a string constant; each character is xor-ed with a key that repeats every five characters.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 28;
					break;
				case 1 :
					key = 102;
					break;
				case 2 :
					key = 50;
					break;
				case 3 :
					key = 14;
					break;
				default :
					key = 43;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	public XmlResourceProcessor(ResourceLoader loader)
	{
		super();
		this.loader = loader;
	}

	/**
	 * Resolves resources as files under the given directory, including its fallback subdirectory.
	 */
	public XmlResourceProcessor(File contentDir)
	{
		this.loader = new FileResourceLoader(contentDir);
	}

	/**
	 * Returns null when parsing fails or any step of the rewrite or serialization throws;
	 * otherwise the whole mutated document is returned as text.
	 */
	public String rewriteXml(String resourceName, String webAppUrl, String contextName)
	{
		Document doc = parseXml(resourceName);
		if (doc != null)
		{
			try
			{
				// Mutates the parsed tree in place; starting from the document's child list means
				// the root element itself can match as well.
				updateNodes(doc, doc.getChildNodes(), resourceName, webAppUrl, contextName);
				StringWriter writer = new StringWriter(8096);
				DOMSource domSource = new DOMSource(doc);
				TransformerFactory tf = TransformerFactory.newInstance();
				// A Transformer created without a stylesheet copies the DOM unchanged, so only the
				// edits made by updateNodes show up in the output.
				Transformer transformer = tf.newTransformer();
				StreamResult result = new StreamResult(writer);
				transformer.transform(domSource, result);
				return writer.toString();
			}
			catch (Exception e)
			{
				Debug.error(STRINGS[0] + resourceName, e);
			}
		}
		return null;
	}

	private Document parseXml(String resourceName)
	{
		try
		{
			String content = loader.readContent(resourceName);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the parsed content
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Leaves entity references as reference nodes in the tree instead of replacing them
			// with their text.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(content));
			return db.parse(is);
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[6] + resourceName, e);
		}
		// Callers treat null as failure: rewriteXml then returns null and getTimestamp returns -1.
		return null;
	}

	/**
	 * @return sum of modification times of resource referenced from provided resource name
	 */
	public long getTimestamp(String resourceName)
	{
		Document doc = parseXml(resourceName);
		if (doc == null)
		{
			return -1;
		}
		// Example: two matched references modified at 1000 and 2000, plus the resource itself at
		// 500, give 3500, so a change to any of them changes the sum.
		return sumTimestamps(doc.getChildNodes(), resourceName) + loader.getLastModified(resourceName);
	}

	/**
	 * Visits every node depth-first, summing each node's children after the node itself, so
	 * matches at any nesting level are counted.
	 */
	private long sumTimestamps(NodeList nodelist, String referencingJnlp)
	{
		long timestamp = 0;
		for (int j = 0; j < nodelist.getLength(); j++)
		{
			Node node = nodelist.item(j);
			if (node.getNodeName().equalsIgnoreCase(STRINGS[1]))
			{
				Node href = node.getAttributes().getNamedItem(STRINGS[4]);
				if (href != null)
				{
					long t = loader.getLastModified(href.getNodeValue());
					// A missing reference is logged and skipped, so it adds nothing instead of
					// pulling the sum down by Long.MIN_VALUE.
					if (t != Long.MIN_VALUE)
					{
						timestamp += t;
					}
					else
					{
						Debug.error(STRINGS[2] + referencingJnlp + STRINGS[5] + href.getNodeValue());
					}
				}
			}
			else if (node.getNodeName().equalsIgnoreCase(STRINGS[3]))
			{
				// Adds the whole combined time of the embedded XML resource, which is parsed and
				// summed recursively.
				timestamp += getEmbeddedTimestamp(node);
			}
			timestamp += sumTimestamps(node.getChildNodes(), referencingJnlp);
		}
		return timestamp;
	}

	private void updateNodes(Document doc, NodeList nodelist, String referencingJnlp, String webAppUrl, String contextName)
	{

		for (int j = 0; j < nodelist.getLength(); j++)
		{
			Node node = nodelist.item(j);
			if (node.getNodeName().equalsIgnoreCase(STRINGS[1]))
			{
				NamedNodeMap attributes = node.getAttributes();
				Node href = attributes.getNamedItem(STRINGS[4]);
				if (href != null)
				{
					String hrefValue = href.getNodeValue();
					if (hrefValue.startsWith(""))
					{
						hrefValue = hrefValue.substring(1);
						href.setNodeValue(hrefValue);
					}
					// The version attribute is created if absent and overwritten on every rewrite,
					// so it tracks the referenced resource's current modification time.
					Node version = getOrCreateAttribute(doc, attributes, STRINGS[8]);
					// add version
					long t = loader.getLastModified(hrefValue);
					if (t != Long.MIN_VALUE)
					{
						version.setNodeValue(Long.toString(t));
					}
					else
					{
						// With no modification time available, the version gets a value built from
						// the current clock, so it differs on each rewrite.
						version.setNodeValue(STRINGS[7] + Long.toString(System.currentTimeMillis()));
						Debug.error(STRINGS[2] + referencingJnlp + STRINGS[5] + href.getNodeValue());
					}
				}
				// Codebase is set to webAppUrl on every matching element, even one that has no
				// href.
				Node codebase = getOrCreateAttribute(doc, attributes, STRINGS[13]);
				codebase.setNodeValue(webAppUrl);
			}
			else if (node.getNodeName().equalsIgnoreCase(STRINGS[16]))
			{
				Node href = node.getAttributes().getNamedItem(STRINGS[4]);
				if (href != null)
				{
					String value = href.getNodeValue();
					if (value.startsWith(""))
					{
						href.setNodeValue(value.substring(1));
					}
				}
			}
			else if (node.getNodeName().equalsIgnoreCase(STRINGS[9]))
			{
				NamedNodeMap au = node.getAttributes();
				Node autocodebase = getOrCreateAttribute(doc, au, STRINGS[10]);
				autocodebase.setNodeValue(contextName);
				// The href is built from the name of the resource being rewritten, so it points
				// back at that same resource.
				getOrCreateAttribute(doc, au, STRINGS[4]).setNodeValue(STRINGS[17] + referencingJnlp);
				NodeList nl = node.getChildNodes();

				boolean hasArgument = false;
				for (int l = 0; l < nl.getLength(); l++)
				{
					if (nl.item(l).getNodeName().equalsIgnoreCase(STRINGS[15]))
					{
						hasArgument = true;
						break;
					}
				}
				// A child element is added only when none with that name exists, so repeated
				// rewrites do not stack duplicates; the recursive call below then visits the added
				// element.
				if (!hasArgument)
				{
					Element argument = doc.createElement(STRINGS[15]);
					Node text = doc.createElement(STRINGS[14]);
					argument.appendChild(text);
					node.appendChild(argument);
				}
			}
			else if (node.getNodeName().equalsIgnoreCase(STRINGS[3]))
			{
				long t = getEmbeddedTimestamp(node);
				// -1 means no embedded reference was found or the embedded resource could not be
				// parsed; such elements are left unchanged.
				if (t != -1)
				{
					NamedNodeMap attributes = node.getAttributes();
					Node version = getOrCreateAttribute(doc, attributes, STRINGS[8]);
					version.setNodeValue(Long.toString(t));

					Node href = attributes.getNamedItem(STRINGS[4]);
					if (href != null)
					{
						String hrefValue = href.getNodeValue();
						if (hrefValue != null)
						{
							if (hrefValue.startsWith(STRINGS[12]))
							{
								href.setNodeValue(STRINGS[11] + hrefValue);
							}
							else if (hrefValue.startsWith(""))
							{
								href.setNodeValue(hrefValue.substring(1));
							}
						}
					}
				}
			}
			// Recursion runs after the edits above, so children appended in this pass are visited
			// too.
			updateNodes(doc, node.getChildNodes(), referencingJnlp, webAppUrl, contextName);
		}
	}

	/**
	 * @return the timestamp of the resource referenced from the href attribute of the node, or -1 when there is none
	 */
	private long getEmbeddedTimestamp(Node node)
	{
		Node href = node.getAttributes().getNamedItem(STRINGS[4]);
		if (href != null)
		{
			String hrefValue = href.getNodeValue();
			if (hrefValue != null)
			{
				// The name starts at the matched marker and drops any prefix before it; for
				// example, a marker at index 4 keeps hrefValue from character 4 onward.
				int idx = hrefValue.indexOf(STRINGS[12]);
				if (idx != -1)
				{
					String name = hrefValue.substring(idx);
					return getTimestamp(name);
				}
			}
		}
		return -1L;
	}

	/**
	 * Attribute names are matched exactly, while element names above are compared ignoring case;
	 * the returned node is attached to the element, so setting its value edits the document.
	 */
	private Node getOrCreateAttribute(Document doc, NamedNodeMap attributes, String name)
	{
		Node ret = attributes.getNamedItem(name);
		if (ret == null)
		{
			ret = doc.createAttribute(name);
			attributes.setNamedItem(ret);
		}
		return ret;
	}
}
