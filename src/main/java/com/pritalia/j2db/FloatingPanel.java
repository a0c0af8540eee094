package com.pritalia.j2db;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A panel floating over the client's main window that shows an image; a click hides it, and so does its timer when it
 * has one.
 */
public class FloatingPanel extends JPanel
{
	private final J2DBClient client;

	public FloatingPanel(J2DBClient client, URL imgUrl, int autoHide)
	{
		super(new BorderLayout());
		this.client = client;
		setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
		add(new JLabel(new ImageIcon(imgUrl)), BorderLayout.CENTER);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				hidePanel();
			}
		});
		if (autoHide > 0)
		{
			Timer timer = new Timer(autoHide, e -> hidePanel());
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Takes the panel off the main window.
	 */
	public void hidePanel()
	{
		Container parent = getParent();
		if (parent == null) return;
		parent.remove(this);
		parent.repaint();
		client.getMainApplicationFrame().getRootPane().repaint();
	}
}
