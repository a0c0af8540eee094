/*
 * Builds an owned, undecorated window once in the constructor. It holds an optional image found by
 * the class's simple name and three centred labels, and is then sized and centred on the screen.
 * close hides the window and disposes of it.
 */
package com.pritalia.j2db.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The window shown while an application starts: its title, version and licence text, over the splash image that lies
 * beside the given class when there is one. It stays until {@link #close()}.
 */
public class SplashScreen extends JWindow
{
	public SplashScreen(Frame owner, Class< ? > resourceBase, String title, String versionTitle, String license)
	{
		super(owner);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.white);
		panel.setBorder(BorderFactory.createLineBorder(Color.gray));

		// For class Foo, the image is Foo.gif in Foo's package; a null class means no image.
		URL image = resourceBase == null ? null : resourceBase.getResource(resourceBase.getSimpleName() + ".gif");
		if (image != null) panel.add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);

		JPanel texts = new JPanel(new GridLayout(0, 1));
		texts.setOpaque(false);
		texts.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		JLabel titleLabel = new JLabel(title, SwingConstants.CENTER);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
		texts.add(titleLabel);
		texts.add(new JLabel(versionTitle, SwingConstants.CENTER));
		texts.add(new JLabel(license, SwingConstants.CENTER));
		// Without an image the texts take the centre; with one they sit below it.
		panel.add(texts, image == null ? BorderLayout.CENTER : BorderLayout.SOUTH);

		setContentPane(panel);
		pack();
		// pack sizes the window to its content, and this raises it to at least 400 by 200.
		setSize(Math.max(getWidth(), 400), Math.max(getHeight(), 200));
		setLocationRelativeTo(null);
	}

	public void close()
	{
		setVisible(false);
		dispose();
	}
}
