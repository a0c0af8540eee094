/*
 * Popup panel that calls setPage with a URL on a read-only HTML pane from a pool thread, asks the
 * application to show its window, then closes itself after a delay of at least 3000 ms. Pressing
 * the label closes it early, and an activated hyperlink opens through the application and also
 * closes it. Showing and hiding go through invokeLater tasks, while page loading and sleeping stay
 * on the pool thread. The constructor starts the background run, so creating the panel alone
 * starts the whole show-and-close cycle.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.FixedHTMLEditorKit;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;

public class UrlPopupPanel extends JPanel implements HyperlinkListener, MouseListener, Runnable
{
	private final IApplication application;
	private final URL url;
	private final JEditorPane editorPane;
	/**
	 * Not final because run raises values below the minimum.
	 */
	private int delayMillis;
	
	
	UrlPopupPanel(IApplication application, URL url, int delayMillis)
	{
		this.application = application;
		this.url = url;
		this.delayMillis = delayMillis;

		// Stays hidden until ShowWindowTask runs, which happens only after setPage returns without
		// throwing.
		setVisible(false);
		setLayout(new BorderLayout());

		editorPane = new JEditorPane();
		editorPane.setEditable(false);
		FixedHTMLEditorKit kit = new FixedHTMLEditorKit();
		editorPane.setEditorKit(kit);
		editorPane.addHyperlinkListener(this);
		editorPane.setBorder(null);
		editorPane.setOpaque(false);
		// An empty placement string gives a null constraint, which BorderLayout treats as center.
		add(editorPane, strings[1].length() == 0 ? null : strings[1]);

		// strings[2] is a message key, so the label text comes from Messages.
		JLabel l = new JLabel(Messages.getString(strings[2]));
		l.setBorder(null);
		l.addMouseListener(this);
		l.setOpaque(false);
		
		JPanel closePanel = new JPanel();
		closePanel.setLayout(new BoxLayout(closePanel, BoxLayout.X_AXIS));
		closePanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		closePanel.add(l);
		closePanel.add(Box.createHorizontalGlue());
		closePanel.setOpaque(false);

		setOpaque(false);
		// closePanel is placed the same way, using strings[0].
		add(closePanel, strings[0].length() == 0 ? null : strings[0]);
		
		// Submitted last, so run only sees fully built child components.
		application.getThreadPool().execute(this);
	}
	
	public void run()
	{
		try
		{
			editorPane.setPage(url);
			application.invokeLater(new ShowWindowTask(this));
			// Delays below 3000, zero and negative included, are raised: 500 becomes 3000, while
			// 5000 stays 5000.
			if (delayMillis<3000)
			{
				delayMillis = 3000;
			}
			Thread.sleep(delayMillis);
		}
		catch (Exception e)
		{
			// A failed page load or an interrupted sleep is only traced, and close still follows,
			// so the popup is hidden in every outcome.
			Debug.trace(e);
		}
		close();
	}
	
	public void mouseClicked(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		// The pool thread still calls close again when its sleep ends, so hiding is queued twice.
		close();
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * Hiding is queued through invokeLater, so the timer, the label and a link may each call this
	 * from their own thread.
	 */
	public void close()
	{
		application.invokeLater(new HideWindowTask(this));
	}

	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		// In debug mode each branch falls through to the next instead of returning, so the cursor
		// ends up reset to the default.
		boolean debug = ClientVersion.debugMode;

		EventType type = e.getEventType();
		if (type == EventType.ACTIVATED)
		{
			try
			{
				URL u = e.getURL();
				// An activated link whose URL is null returns without opening anything or closing.
				if (u != null)
				{
					application.showURL(u.toString(), null, null, 0);
					close();
				}
				return;
			}
			catch (Exception ee)
			{
				Debug.error(ee);
				if (!debug) return;
			}
		}
		// ENTERED shows the hand cursor; EXITED and any other event type reset the default cursor.
		if (type == EventType.ENTERED)
		{
		
			editorPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			if (!debug) return;
		}
		editorPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	// strings are stored xor-encoded and decoded once at class load
	private static String decode(String encoded)
	{
		// Same scheme as FormShowTask.decode, with its own five keys repeating by index modulo 5.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 72;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 92;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Index 0 places closePanel, index 1 places editorPane, and index 2 is the message key for the
	 * close label.
	 */
	private static final String[] strings = 
	new String[] {
		decode(""),
		decode(""),
		decode(""),
	};

}
