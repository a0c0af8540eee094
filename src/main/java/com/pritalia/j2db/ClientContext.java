package com.pritalia.j2db;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * What a script or plug-in of the Swing client reaches the client's window through: it shows an image in a panel
 * floating over the main window.
 */
public class ClientContext
{
	final J2DBClient client;

	public ClientContext(J2DBClient client)
	{
		this.client = client;
	}

	/**
	 * Shows the image at the url (args[0]) in a panel of its size over the top right of the main window, on the Swing
	 * thread; the panel hides itself after args[3] milliseconds (0: when clicked).
	 */
	public void showImagePanel(Object[] args)
	{
		ImageIcon image = new ImageIcon((URL)args[0]);
		client.invokeLater(new PanelShowTask(this, args, image.getIconWidth(), image.getIconHeight()));
	}
}
