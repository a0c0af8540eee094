/*
 * Runnable that loads a stream into a document through its HtmlParserContext and clears the
 * context's loaderThread while holding the context lock. On IOException it gives look-and-feel
 * error feedback, and in every case it then posts an EmptyRunnable to the event thread.
 */
package com.pritalia.j2db.util;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.Document;

class DocumentLoader implements Runnable
{
	InputStream stream;
	Document document;
	final HtmlParserContext context;

	DocumentLoader(HtmlParserContext context, Document document, InputStream stream)
	{
		this.context = context;
		this.stream = stream;
		this.document = document;
	}

	public void run()
	{
		try
		{
			context.load(stream, document);
			synchronized (context)
			{
				context.loaderThread = null;
			}
			new LoadCompletionTask(this);
		}
		catch (IOException e)
		{
			UIManager.getLookAndFeel().provideErrorFeedback(context);
		}
		finally
		{
			SwingUtilities.invokeLater(new EmptyRunnable(this));
		}
	}
}
