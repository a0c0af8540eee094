package com.pritalia.j2db.printing;

import com.pritalia.j2db.dataprocessing.IRecord;

import java.awt.BorderLayout;
import java.awt.print.PageFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The print preview of a form: a page for each record, laid out as printed, with buttons to the previous and the
 * next page.
 */
public class PrintPreview extends JPanel
{
	// never set: the layout steps then go over all components
	static boolean singlePass;

	private final PreviewLayout layout;
	private final List<IRecord> records;
	private final FormPreviewPanel previewPanel;
	private final JLabel pageLabel = new JLabel();
	private int pageIndex = -1;

	public PrintPreview(PrintablePanel panel, List<IRecord> records, PageFormat pageFormat, double scale)
	{
		super(new BorderLayout());
		this.records = records;
		layout = new PreviewLayout(panel, (int)pageFormat.getImageableWidth());
		previewPanel = new FormPreviewPanel(pageFormat);
		previewPanel.setScale(scale);
		JButton previous = new JButton("<");
		previous.addActionListener(e -> showPage(pageIndex - 1));
		JButton next = new JButton(">");
		next.addActionListener(e -> showPage(pageIndex + 1));
		JPanel buttons = new JPanel();
		buttons.add(previous);
		buttons.add(pageLabel);
		buttons.add(next);
		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(previewPanel), BorderLayout.CENTER);
		showPage(0);
	}

	/**
	 * Shows the page of the record at the index (kept within the records).
	 */
	public void showPage(int index)
	{
		if (records.isEmpty()) return;
		int page = Math.max(0, Math.min(records.size() - 1, index));
		if (page == pageIndex) return;
		pageIndex = page;
		previewPanel.setPageImage(layout.createPageImage(records.get(page)));
		pageLabel.setText((page + 1) + " / " + records.size());
		SwingUtilities.invokeLater(new PreviewRepaintTask(previewPanel));
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public FormPreviewPanel getPreviewPanel()
	{
		return previewPanel;
	}

	/**
	 * The preview is shown (in a form window): its page panel takes the keyboard focus.
	 */
	public void activate()
	{
		previewPanel.setFocusable(true);
		previewPanel.requestFocusInWindow();
	}
}
