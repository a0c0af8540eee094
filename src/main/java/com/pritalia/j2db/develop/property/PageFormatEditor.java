/*
 * Edits a page format stored as seven comma-separated numbers, through a button that opens the
 * printer job's page dialog. actionPerformed parses the current text with createPageFormat, shows
 * the dialog, turns the result back into text with createPageFormatString and stores it through
 * setValue, which also relabels the button, then notifies the action listeners.
 */
package com.pritalia.j2db.develop.property;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.beans.PropertyEditorSupport;
import java.util.StringTokenizer;

import javax.swing.JButton;

/**
 * Edits a form's page format, kept as "width,height,imageableX,imageableY,imageableWidth,imageableHeight,orientation"
 * (points), through the printer job's page dialog; the listeners hear when the dialog is closed.
 */
public class PageFormatEditor extends PropertyEditorSupport implements ActionListener
{
	private final JButton button = new JButton();
	private ActionListener listeners;

	public PageFormatEditor()
	{
		button.setBorder(null);
		button.addActionListener(this);
	}

	public void addActionListener(ActionListener l)
	{
		// AWTEventMulticaster chains the listeners into one; adding null leaves the chain as it
		// is.
		listeners = java.awt.AWTEventMulticaster.add(listeners, l);
	}

	public void actionPerformed(ActionEvent e)
	{
		PageFormat pf = PrinterJob.getPrinterJob().pageDialog(createPageFormat((String)getValue()));
		setValue(createPageFormatString(pf));
		// Listeners hear about every close of the dialog, cancelled or not.
		if (listeners != null) listeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}

	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
		button.setText(value == null ? "" : value.toString());
	}

	@Override
	public boolean supportsCustomEditor()
	{
		return true;
	}

	@Override
	public Component getCustomEditor()
	{
		return button;
	}

	public static String createPageFormatString(PageFormat pf)
	{
		Paper p = pf.getPaper();
		// The result is the Double texts plus the orientation constant, e.g.
		// 612.0,792.0,72.0,72.0,468.0,648.0,1 for portrait, which createPageFormat reads back.
		return p.getWidth() + "," + p.getHeight() + "," + p.getImageableX() + "," + p.getImageableY() + "," + p.getImageableWidth() + "," +
			p.getImageableHeight() + "," + pf.getOrientation();
	}

	/**
	 * @return the page format of the text, the default one when the text holds none
	 */
	public static PageFormat createPageFormat(String s)
	{
		PageFormat pf = new PageFormat();
		if (s == null) return pf;
		StringTokenizer tk = new StringTokenizer(s, ",");
		// StringTokenizer skips empty fields, so "1,,2" has two tokens; any count other than
		// exactly seven falls back to the default format.
		if (tk.countTokens() != 7) return pf;
		try
		{
			Paper paper = new Paper();
			paper.setSize(Double.parseDouble(tk.nextToken()), Double.parseDouble(tk.nextToken()));
			paper.setImageableArea(Double.parseDouble(tk.nextToken()), Double.parseDouble(tk.nextToken()), Double.parseDouble(tk.nextToken()),
				Double.parseDouble(tk.nextToken()));
			pf.setPaper(paper);
			pf.setOrientation(Integer.parseInt(tk.nextToken()));
		}
		catch (RuntimeException e)
		{
			// A bad number or a bad orientation gives a fresh default, not a half-filled format.
			return new PageFormat();
		}
		return pf;
	}
}
