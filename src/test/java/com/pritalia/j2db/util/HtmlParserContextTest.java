/*
 * Loads html from a stream into a pane whose parsing runs on a given executor. The executor is
 * then drained before the pane's loading flag and document text are checked.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.text.Document;

import org.junit.Test;

/**
 * An html pane that parses its document on its executor: the loader fills the document and clears the loading state.
 */
public class HtmlParserContextTest
{
	@Test
	public void loadsDocumentOnExecutor() throws Exception
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		HtmlParserContext pane = new HtmlParserContext(executor);
		pane.setContentType("text/html");
		// loadDocument hands the parse to the single-thread executor, so the document may still be
		// empty when the call returns.
		pane.loadDocument(new ByteArrayInputStream("<html><body><p>quince</p><p>medlar</p></body></html>".getBytes("UTF-8")));
		executor.shutdown();
		// Shutting down and then awaiting termination waits for the queued parse to finish.
		// Without it the assertions would race the loader.
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
		assertFalse(pane.isLoading());
		Document doc = pane.getDocument();
		String text = doc.getText(0, doc.getLength());
		// The two paragraphs appear in the document text separated by a newline.
		assertTrue(text, text.contains("quince\nmedlar"));
	}
}
