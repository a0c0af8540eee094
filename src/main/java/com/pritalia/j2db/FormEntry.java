package com.pritalia.j2db;

import com.pritalia.j2db.printing.PrintPreview;

/**
 * A panel shown in a form window in place of a form (a print preview), with the form it covers.
 */
class FormEntry
{
	final BaseFormManager owner;
	final PrintPreview panel;
	final FormController source;

	FormEntry(BaseFormManager owner, PrintPreview panel, FormController source)
	{
		this.owner = owner;
		this.panel = panel;
		this.source = source;
	}

	/**
	 * Takes the panel out of the window; the form it covered is in front again.
	 */
	void close(FormWindow window)
	{
		window.remove(panel);
		if (source != null) window.show(source.getName());
	}
}
