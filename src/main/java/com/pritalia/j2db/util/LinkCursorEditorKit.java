/*
 * Supplies the html panes' documents, views and link handling by overriding HTMLEditorKit's
 * factory and install hooks. Every pane the kit is installed on gets the kit's single linkHandler
 * in place of the base kit's LinkController. The kit's default and link cursors are exposed
 * through getNormalCursor and getHoverCursor.
 */
package com.pritalia.j2db.util;

import java.awt.Cursor;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import com.pritalia.j2db.ResourceUrlHandler;

/**
 * Html editor kit of the client's html panes: its documents skip the head text, its views resolve images through the
 * client's resource handler, and its links are followed by an HtmlLinkMouseHandler that shows the hover cursor.
 */
public class LinkCursorEditorKit extends HTMLEditorKit implements HtmlDocumentOwner
{
	private final ResourceUrlHandler resourceHandler;
	private final HtmlLinkMouseHandler linkHandler = new HtmlLinkMouseHandler();

	public LinkCursorEditorKit(ResourceUrlHandler resourceHandler)
	{
		this.resourceHandler = resourceHandler;
	}

	@Override
	public Document createDefaultDocument()
	{
		// The new sheet links the kit's sheet rather than copying it, so rules added to one
		// document stay out of the kit's sheet, which every other document links as well.
		StyleSheet styles = new StyleSheet();
		styles.addStyleSheet(getStyleSheet());
		HTMLDocument doc = new HtmlDocumentWithBase(this, styles);
		doc.setParser(getParser());
		// The document loads asynchronously at priority 4 and buffers 100 parsed tokens before
		// each flush into the document.
		doc.setAsynchronousLoadPriority(4);
		doc.setTokenThreshold(100);
		return doc;
	}

	@Override
	public ViewFactory getViewFactory()
	{
		return new HtmlViewFactory(resourceHandler);
	}

	@Override
	public void install(JEditorPane c)
	{
		// super.install adds the base LinkController as mouse and motion listener; removing it
		// afterwards keeps a click from being handled by both it and linkHandler, so this must
		// follow super.install.
		super.install(c);
		for (MouseListener l : c.getMouseListeners())
		{
			if (l instanceof HTMLEditorKit.LinkController)
			{
				c.removeMouseListener(l);
				c.removeMouseMotionListener((HTMLEditorKit.LinkController)l);
			}
		}
		c.addMouseListener(linkHandler);
		c.addMouseMotionListener(linkHandler);
	}

	@Override
	public void deinstall(JEditorPane c)
	{
		// The handler is removed before super.deinstall, the reverse of the order in install.
		c.removeMouseListener(linkHandler);
		c.removeMouseMotionListener(linkHandler);
		super.deinstall(c);
	}

	public Cursor getNormalCursor()
	{
		return getDefaultCursor();
	}

	public Cursor getHoverCursor()
	{
		return getLinkCursor();
	}

	public void insertHtmlFragment(HTMLDocument doc, int offset, String html, int popDepth, int pushDepth, HTML.Tag insertTag)
		throws BadLocationException, IOException
	{
		insertHTML(doc, offset, html, popDepth, pushDepth, insertTag);
	}
}
