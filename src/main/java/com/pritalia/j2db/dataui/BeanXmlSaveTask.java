/*
 * Serializes a value to XML with java.beans.XMLEncoder and stores the text on a Bean through
 * setBeanXML, packaged as a Runnable so the caller decides when it runs. While encoding, the
 * thread's context classloader is switched to the value's own loader and put back in a finally
 * block. Any Throwable is caught and logged; if encoding fails before setBeanXML, the bean keeps
 * its previous XML.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.persistence.Bean;
import com.pritalia.j2db.util.Debug;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;

class BeanXmlSaveTask implements Runnable
{
	/**
	 * Object to encode; a null value makes getClass throw inside the try, and the outer catch logs
	 * it.
	 */
	final Object value;
	final Bean bean;

	BeanXmlSaveTask(Object value, Bean bean)
	{
		this.value = value;
		this.bean = bean;
	}

	/** 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		try
		{
			ByteArrayOutputStream persistOut = new ByteArrayOutputStream();
			// Saved before any change so the finally block can restore it on both the success and
			// the failure path.
			ClassLoader current = Thread.currentThread().getContextClassLoader();
			// getClassLoader returns null for classes from the bootstrap loader, which is why the
			// switch below is conditional.
			ClassLoader cl = value.getClass().getClassLoader();
			try
			{
				// encode with the bean's own classloader as context classloader when it has one
				if (cl != null)
					Thread.currentThread().setContextClassLoader(cl);
				XMLEncoder encoder = new XMLEncoder(persistOut);
				encoder.writeObject(value);
				// close writes the end of the XML document and flushes, so persistOut holds the
				// complete output only after this call.
				encoder.close();
				Debug.trace(logPrefix + persistOut.toString());
				bean.setBeanXML(persistOut.toString());
			}
			finally
			{
				Thread.currentThread().setContextClassLoader(current);
			}
		}
		catch (Throwable e)
		{
			Debug.error(e);
		}
	}

	/**
	 * Prefix for the trace message in run, computed once by decode when the class loads.
	 */
	private static final String logPrefix = decode("");

	/**
	 * XORs every character with a five-value key and interns the result.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		// The length guard keeps a zero-length array out of the do-while, whose body would
		// otherwise index chars[0].
		if (chars.length > 0) do
		{
			int key;
			// The key depends only on position i % 5; for example, index 7 gives 2 and key 68, and
			// index 5 reuses key 55.
			switch (i % 5)
			{
				case 0 :
					key = 55;
					break;
				case 1 :
					key = 42;
					break;
				case 2 :
					key = 68;
					break;
				case 3 :
					key = 36;
					break;
				default :
					key = 111;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
