package com.pritalia.j2db.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The panel of a content panel that shows the memory of the running program: a click collects garbage, a double click
 * creates or refreshes the figures, which a timer refreshes while the panel is active.
 */
public class ActionPanel extends JPanel implements ActionListener
{
	JLabel content;

	private final Timer timer = new Timer(2000, this);

	public ActionPanel(ContentPanel target)
	{
		super(new BorderLayout());
		addMouseListener(new ClickListener(this, target));
	}

	void createContent()
	{
		content = new JLabel();
		add(content, BorderLayout.CENTER);
		updateContent();
		revalidate();
	}

	void updateContent()
	{
		if (content == null) return;
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory() / 1024;
		long used = total - runtime.freeMemory() / 1024;
		content.setText(used + "K / " + total + "K");
	}

	public void activate()
	{
		if (content == null) createContent();
		timer.start();
	}

	public void deactivate()
	{
		timer.stop();
	}

	public boolean isActive()
	{
		return timer.isRunning();
	}

	public void actionPerformed(ActionEvent e)
	{
		updateContent();
	}
}
