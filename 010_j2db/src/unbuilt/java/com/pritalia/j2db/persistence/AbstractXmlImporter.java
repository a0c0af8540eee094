package com.pritalia.j2db.persistence;

import com.pritalia.j2db.dataprocessing.SQLEngine;

import java.util.jar.JarFile;

/**
 * Abstract XML file importer with common functionality.
 *
 */
abstract class AbstractXmlImporter
{
	/**
	 * Constructor
	 *
	 * @param header the XML header.
	 * @param repository the target repository.
	 * @param name the name of this importer.
	 * @param channel the user channel.
	 */
	AbstractXmlImporter(XmlHeader header, Repository repository, SQLEngine sqlEngine, String name, XMLImportUserChannel channel) throws RepositoryException
	{
		if (header == null)
		{
			throw new IllegalArgumentException(messages[0]);
		}
		if (repository == null)
		{
			throw new IllegalArgumentException(messages[1]);
		}
		this.sqlEngine = sqlEngine;
		this.name = name;
		this.header = header;
		this.repository = repository;
		this.channel = (channel != null) ? channel : new DefaultUserChannel();
	}

	/**
	 * Get the XML header.
	 *
	 * @return the XML header.
	 */
	XmlHeader getHeader()
	{
		return header;
	}

	/**
	 * Import a number of objects from the JAR file into the repository.
	 * @param jarfile the JAR file to import.
	 * @param all the import flag.
	 * @return the array of imported elements.
	 * @exception RepositoryException if the requested elements cannot be imported.
	 */
	abstract IRootObject[] importJar(JarFile jarfile, boolean all) throws RepositoryException;


	private static final String[] messages = new String[] {
		decode(""), decode(""),
	};

	/**
	 * Decodes an XOR-encoded string literal.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 123;
					break;
				case 1 :
					key = 2;
					break;
				case 2 :
					key = 34;
					break;
				case 3 :
					key = 32;
					break;
				default :
					key = 121;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	protected String name;
	protected Repository repository;
	protected SQLEngine sqlEngine;
	private XmlHeader header = null;
	protected XMLImportUserChannel channel;
}
