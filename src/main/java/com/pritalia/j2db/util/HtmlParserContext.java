package com.pritalia.j2db.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * An editor pane that parses the documents it shows on an executor's thread (006 DocumentLoader), so a large html
 * text does not hold up the Swing thread; the pane shows the new document while it fills.
 */
public class HtmlParserContext extends JEditorPane
{
	private final Executor executor;

	// the loader of the document being read, null when none is
	Thread loaderThread;

	public HtmlParserContext(Executor executor)
	{
		super();
		this.executor = executor;
	}

	/**
	 * Shows a new document of the pane's editor kit and reads the stream into it on the executor.
	 */
	public void loadDocument(InputStream stream)
	{
		Document document = getEditorKit().createDefaultDocument();
		setDocument(document);
		Thread loader = new Thread(new DocumentLoader(this, document, stream));
		synchronized (this)
		{
			loaderThread = loader;
		}
		if (executor != null) executor.execute(loader);
		else loader.start();
	}

	public synchronized boolean isLoading()
	{
		return loaderThread != null;
	}

	/**
	 * Reads the stream into the document with the pane's editor kit, then closes it.
	 */
	void load(InputStream stream, Document document) throws IOException
	{
		try
		{
			getEditorKit().read(stream, document, 0);
		}
		catch (BadLocationException e)
		{
			throw new IOException(e);
		}
		finally
		{
			stream.close();
		}
	}
}
