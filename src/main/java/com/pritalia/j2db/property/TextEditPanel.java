/*
 * Lays out an editor pane, a source area and a preview pane as three tabs, and hands this panel to
 * listeners that reach its parts through the package-level static accessors. The panel's own text
 * changes only in performEditAction, which reads the view of the selected tab and fires a "text"
 * property change. Both insertText and performEditAction route by tab index: 0 is the editor, 1
 * the source and 2 the preview.
 */
package com.pritalia.j2db.property;

import com.pritalia.j2db.persistence.Relation;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Edits a text property, plain or rich (HTML): an editor tab, an HTML source tab for rich text and a plain preview tab;
 * a combo inserts the data providers (of the relation, when there is one) as tags, the apply button takes the text.
 */
public class TextEditPanel extends JPanel
{
	private final Relation relation;
	private final JEditorPane editorPane = new JEditorPane();
	private final JTextArea sourceArea = new JTextArea();
	private final PreviewPanel previewPanel = new PreviewPanel();
	private final JTabbedPane tabbedPane = new JTabbedPane();
	private final JCheckBox richTextCheckBox = new JCheckBox("HTML");
	private final EditorKit richEditorKit = new HTMLEditorKit();
	private final EditorKit plainEditorKit = new DefaultEditorKit();
	private final FormattingToolBar formattingToolBar = new FormattingToolBar();
	/**
	 * Starts at 0; it is only read and written through the static accessors.
	 */
	private int previousTabIndex;
	/**
	 * The applied text, which is not the live editor content; performEditAction replaces it.
	 */
	private String text;

	public TextEditPanel(String text, boolean rich, Relation relation, String[] dataProviders)
	{
		super(new BorderLayout());
		this.relation = relation;
		this.text = text;
		tabbedPane.addTab("1", new JScrollPane(editorPane));
		tabbedPane.addTab("2", new JScrollPane(sourceArea));
		tabbedPane.addTab("3", new JScrollPane(previewPanel));
		tabbedPane.addChangeListener(new EditorTabChangeListener(this));

		JComboBox dataProviderCombo = new JComboBox(dataProviders);
		// Clears the selection before the item listener is added, so no data provider shows as
		// chosen and no event reaches the listener.
		dataProviderCombo.setSelectedIndex(-1);
		dataProviderCombo.addItemListener(new RelationInsertItemListener(this, dataProviderCombo));
		richTextCheckBox.addItemListener(new EditorKitSelectionListener(this));
		JButton applyButton = new JButton("OK");
		applyButton.addActionListener(new EditorTabActionListener(this));

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(richTextCheckBox);
		top.add(formattingToolBar);
		top.add(dataProviderCombo);
		add(top, BorderLayout.NORTH);
		add(tabbedPane, BorderLayout.CENTER);
		add(applyButton, BorderLayout.SOUTH);

		editorPane.setEditorKit(plainEditorKit);
		formattingToolBar.setEnabled(false);
		formattingToolBar.setEditor(editorPane);
		// The source tab starts disabled, which matches the plain kit installed above.
		tabbedPane.setEnabledAt(1, false);
		editorPane.setText(text);
		richTextCheckBox.setSelected(rich);
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		// Deferred with invokeLater so the runnable runs after addNotify has finished making the
		// panel displayable.
		SwingUtilities.invokeLater(new FocusRequestRunnable(this, editorPane));
	}

	public Relation getRelation()
	{
		return relation;
	}

	/**
	 * @return the text as last applied
	 */
	public String getText()
	{
		// Holds the constructor's text until the first performEditAction.
		return text;
	}

	public boolean isRichText()
	{
		return richTextCheckBox.isSelected();
	}

	static TextEditPanel getContext(TextEditPanel owner)
	{
		return owner;
	}

	static JEditorPane getEditorPane(TextEditPanel owner)
	{
		return owner.editorPane;
	}

	static JTextArea getSourceArea(TextEditPanel owner)
	{
		return owner.sourceArea;
	}

	static PreviewPanel getPreviewPanel(TextEditPanel owner)
	{
		return owner.previewPanel;
	}

	static String getPreviewData(TextEditPanel owner)
	{
		return owner.editorPane.getText();
	}

	static JTabbedPane getTabbedPane(TextEditPanel owner)
	{
		return owner.tabbedPane;
	}

	static JCheckBox getRichTextCheckBox(TextEditPanel owner)
	{
		return owner.richTextCheckBox;
	}

	static EditorKit getRichEditorKit(TextEditPanel owner)
	{
		return owner.richEditorKit;
	}

	static EditorKit getPlainEditorKit(TextEditPanel owner)
	{
		return owner.plainEditorKit;
	}

	static FormattingToolBar getFormattingToolBar(TextEditPanel owner)
	{
		return owner.formattingToolBar;
	}

	static int getPreviousTabIndex(TextEditPanel owner)
	{
		return owner.previousTabIndex;
	}

	static void setPreviousTabIndex(TextEditPanel owner, int index)
	{
		owner.previousTabIndex = index;
	}

	/**
	 * Inserts the text at the caret of the view being edited.
	 */
	static void insertText(TextEditPanel owner, String insert)
	{
		// Only tab 1 goes to the source area. With the preview tab (2) selected, the insert still
		// lands in the editor pane behind it.
		if (owner.tabbedPane.getSelectedIndex() == 1) owner.sourceArea.replaceSelection(insert);
		else owner.editorPane.replaceSelection(insert);
	}

	/**
	 * Takes the text of the view being edited as the panel's text.
	 */
	static void performEditAction(TextEditPanel owner)
	{
		String old = owner.text;
		// The default case covers tab 0 and also -1 when no tab is selected.
		switch (owner.tabbedPane.getSelectedIndex())
		{
			case 1 :
				owner.text = owner.sourceArea.getText();
				break;
			case 2 :
				owner.text = owner.previewPanel.getText();
				break;
			default :
				owner.text = owner.editorPane.getText();
		}
		// Component.firePropertyChange sends nothing when the old and new text are equal and
		// non-null.
		owner.firePropertyChange("text", old, owner.text);
	}

	/**
	 * The plain view of the text.
	 */
	static class PreviewPanel extends JEditorPane
	{
		void load(String data, boolean html)
		{
			// The content type is set first because changing it swaps the editor kit and clears
			// the document; setText then parses the data with the chosen kit.
			setContentType(html ? "text/html" : "text/plain");
			setText(data);
		}
	}

	/**
	 * Bold, italic and underline for the rich text editor.
	 */
	static class FormattingToolBar extends JToolBar
	{
		/**
		 * Assigned by setEditor and read only by getEditor. The StyledEditorKit actions find their
		 * pane from the action event or focus, not from this field.
		 */
		private JEditorPane editor;

		FormattingToolBar()
		{
			setFloatable(false);
			add(new StyledEditorKit.BoldAction());
			add(new StyledEditorKit.ItalicAction());
			add(new StyledEditorKit.UnderlineAction());
		}

		void setEditor(JEditorPane editor)
		{
			this.editor = editor;
		}

		JEditorPane getEditor()
		{
			return editor;
		}

		@Override
		public void setEnabled(boolean enabled)
		{
			// JComponent.setEnabled does not reach child components, so each button is switched
			// here as well.
			super.setEnabled(enabled);
			for (int i = 0; i < getComponentCount(); i++)
				getComponent(i).setEnabled(enabled);
		}
	}
}
