/*
 * Builds editor panes on the client's link cursor editor kit and reads back the plain text of the
 * documents it creates. It follows links through the mouse handler that the kit adds to the pane.
 * It runs a tag action at the caret to insert a paragraph.
 */
package com.pritalia.j2db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTML;

import org.junit.Test;

/**
 * An html pane on the client's editor kit: head text skipped, links fired by the link handler, tags applied by the tag action.
 */
public class HtmlPaneTest
{
	static
	{
		// Set in a static block so the headless mode is in place before the first pane is built.
		System.setProperty("java.awt.headless", "true");
	}

	private JEditorPane pane(String html)
	{
		JEditorPane pane = new JEditorPane();
		// Every pane in these tests is built here, so each one gets a document from this kit.
		pane.setEditorKit(new LinkCursorEditorKit(null));
		pane.setText(html);
		return pane;
	}

	@Test
	public void readsBodyAndFollowsLinks() throws Exception
	{
		JEditorPane pane = pane("<html><head><title>p006_title</title></head><body>p006_a<br>p006_b <a href=\"http://127.0.0.1/p006\">p006_link</a></body></html>");
		Document doc = pane.getDocument();
		assertTrue(doc instanceof HtmlDocumentWithBase);
		String text = doc.getText(0, doc.getLength());
		assertFalse(text, text.contains("p006_title"));
		// The title in the head is absent from the text, and the br between the two body texts
		// becomes a newline.
		assertTrue(text, text.contains("p006_a\np006_b"));

		pane.setEditable(false);
		final List<HyperlinkEvent> events = new ArrayList<HyperlinkEvent>();
		pane.addHyperlinkListener(e -> events.add(e));
		HtmlLinkMouseHandler handler = null;
		// The handler is looked up among the pane's mouse listeners. If none were installed,
		// handler would stay null and the call below would throw.
		for (Object l : pane.getMouseListeners())
			if (l instanceof HtmlLinkMouseHandler) handler = (HtmlLinkMouseHandler)l;
		// Two characters into "p006_link" is inside the anchor, so one ACTIVATED event fires that
		// carries the anchor's href.
		handler.activateLink(text.indexOf("p006_link") + 2, pane);
		assertEquals(1, events.size());
		assertEquals(HyperlinkEvent.EventType.ACTIVATED, events.get(0).getEventType());
		assertEquals("http://127.0.0.1/p006", events.get(0).getURL().toString());

		// An offset inside plain body text fires nothing, so the event count stays at 1.
		handler.activateLink(text.indexOf("p006_a") + 1, pane);
		assertEquals(1, events.size());
	}

	@Test
	public void tagActionInsertsParagraph() throws Exception
	{
		JEditorPane pane = pane("<html><body><p>p006_first</p></body></html>");
		int offset = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf("p006_first");
		pane.setCaretPosition(offset);
		// The caret is at the start of the existing paragraph. The new paragraph's text ends up
		// before p006_first, separated by a newline.
		new HtmlTagAction("p006", "<p>p006_new</p>", HTML.Tag.P, HTML.Tag.P).actionPerformed(new ActionEvent(pane, 0, "p006"));
		String text = pane.getDocument().getText(0, pane.getDocument().getLength());
		assertTrue(text, text.contains("p006_new\np006_first"));
	}
}
