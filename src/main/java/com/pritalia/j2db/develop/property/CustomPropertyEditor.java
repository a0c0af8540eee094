/*
 * Adapts a java.beans PropertyEditor to a JTable cell editor for the developer's property table.
 * The constructor picks the inline component. It is the editor's own custom component when that is
 * a text component, combo box or button. Failing that, it is a ComboBoxEditor built from the
 * editor's tags, or else a borderless button whose click opens the editor in a dialog through
 * actionPerformed. Values enter through getTableCellEditorComponent and leave through
 * getCellEditorValue, passing as text between the original and any replacement editor. The dialog
 * and the re-entry flag are static, so one dialog is shared by all instances.
 */
package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.develop.IDeveloper;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.persistence.Portal;
import com.pritalia.j2db.persistence.Relation;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.property.IOptimizedPropertyEditor;
import com.pritalia.j2db.property.SortEditor;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.gui.IPropertyEditorDialog;
import com.pritalia.j2db.util.gui.PropertyEditorDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditor;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class CustomPropertyEditor extends DefaultCellEditor implements ActionListener
{
	/**
	 * STRINGS[1] is the title given to the shared dialog, and STRINGS[0] is the trace message for
	 * an editor that offers no custom editor.
	 */
	private static final String[] STRINGS = { decode("", 36, 10, 82, 70, 103), decode("", 36, 10, 82, 70, 103) };

	/**
	 * Cell value handed in by getTableCellEditorComponent; it is pushed into optimized editors
	 * before their dialog opens and restored into the editor when a dialog edit is cancelled.
	 */
	private Object value;
	/**
	 * The editor given to the constructor; it always produces the value returned to the table,
	 * even after editor has been swapped for a ComboBoxEditor.
	 */
	private final PropertyEditor originalEditor;
	/**
	 * Editor actually shown; it starts equal to originalEditor and is replaced by a ComboBoxEditor
	 * when the original only offers tags, either in the constructor or in actionPerformed.
	 */
	private PropertyEditor editor;
	private final IDeveloper developer;

	protected Component editorComponent;

	/**
	 * One dialog shared by all instances, created on first use with the main application frame as
	 * owner.
	 */
	public static PropertyEditorDialog cd;
	/**
	 * Set while actionPerformed shows a dialog, so an action from any instance during that time
	 * returns at once instead of opening a second dialog.
	 */
	public static boolean isShowing;

	// strings are stored XOR-encoded with a repeating key
	private static String decode(String encoded, int... key)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] ^= key[i % key.length];
		}
		return new String(chars).intern();
	}

	public CustomPropertyEditor(IDeveloper developer, PropertyEditor editor)
	{
		// The check box only satisfies the DefaultCellEditor constructor; the component handed to
		// the table is editorComponent.
		super(new JCheckBox());
		this.developer = developer;

		this.editor = editor;
		originalEditor = editor;

		// Optimized editors receive the developer before getCustomEditor is called, since they may
		// need it to build their component, as FontEditor does for its chooser's owner frame.
		if (this.editor instanceof IOptimizedPropertyEditor)
		{
			((IOptimizedPropertyEditor)this.editor).init(developer);
		}

		if (this.editor.supportsCustomEditor())
		{
			Component c = this.editor.getCustomEditor();
			// Any other custom component is not placed in the cell and falls through to the button
			// below.
			if (c instanceof JTextComponent || c instanceof JComboBox || c instanceof JButton)
			{
				editorComponent = c;
			}
		}
		else
		{
			String[] s = this.editor.getTags();
			if (s != null && s.length != 0)
			{
				// With tags but no custom editor, a combo box is built from the tag array, passed
				// twice to setData.
				this.editor = new ComboBoxEditor();
				((ComboBoxEditor)this.editor).setData(s, s);
				editorComponent = this.editor.getCustomEditor();
			}
		}

		if (editorComponent == null)
		{
			// no inline component, the editor is opened through a button
			JButton source = new JButton();
			source.setOpaque(false);
			source.setBorder(null);
			source.addActionListener(this);
			editorComponent = source;
		}
		else if (editorComponent instanceof JComboBox)
		{
			((JComboBox)editorComponent).addActionListener(new ActionForwarder());
		}
		else if (this.editor instanceof PageFormatEditor)
		{
			((PageFormatEditor)this.editor).addActionListener(new ActionForwarder());
		}
	}

	@Override
	public boolean isCellEditable(EventObject ev)
	{
		// A mouse starts editing only on a double click; keyboard and programmatic starts are
		// always allowed.
		if (ev instanceof MouseEvent)
		{
			return ((MouseEvent)ev).getClickCount() == 2;
		}
		return true;
	}

	public synchronized void actionPerformed(ActionEvent ev)
	{
		// The mask test needs every bit of the shortcut mask set in the event modifiers, and
		// applies only to a MethodEditor.
		if ((ev.getModifiers() & J2DBClient.menuShortcutKeyMask) == J2DBClient.menuShortcutKeyMask && editor instanceof MethodEditor)
		{
			// with the menu shortcut key the edit is cancelled and handed on later
			super.fireEditingCanceled();
			SwingUtilities.invokeLater(new EditRestarter(this));
			return;
		}

		if (isShowing)
		{
			return;
		}
		isShowing = true;
		try
		{
			// Repeats the constructor's tag fallback, so an editor with tags but no custom
			// component is edited through a combo box in the dialog.
			if (!editor.supportsCustomEditor())
			{
				String[] s = editor.getTags();
				if (s != null && s.length != 0)
				{
					ComboBoxEditor elocal = new ComboBoxEditor();
					elocal.setData(s, s);
					this.editor = elocal;
				}
			}

			if (editor.supportsCustomEditor())
			{
				if ((editor instanceof IOptimizedPropertyEditor))
				{
					if (editor instanceof SortEditor)
					{
						// A sort editor is filled from the selected portal by initSortEditor;
						// prepareForVisible runs only when that returns false.
						if (!initSortEditor())
						{
							((IOptimizedPropertyEditor)editor).prepareForVisible(developer, true);
						}
					}
					else
					{
						((IOptimizedPropertyEditor)editor).prepareForVisible(developer, true);
					}
					if (cd == null)
					{
						cd = new PropertyEditorDialog(developer.getMainApplicationFrame(), developer, STRINGS[1]);
					}
					((IOptimizedPropertyEditor)editor).addActionListener(cd);

					editor.setValue(value);
				}

				// A component that is itself an IPropertyEditorDialog shows itself; any other
				// component is placed in the shared dialog.
				Component c = editor.getCustomEditor();
				int answer = 0;
				if (c instanceof IPropertyEditorDialog)
				{
					answer = ((IPropertyEditorDialog)c).showDialog();
				}
				else
				{
					if (cd == null)
					{
						cd = new PropertyEditorDialog(developer.getMainApplicationFrame(), developer, STRINGS[1]);
					}
					cd.setEditorComponent(c);
					answer = cd.showDialog();
				}
				// any answer other than 1 cancels the edit
				if (answer != 1)
				{
					// Restoring the saved value drops whatever was changed in the dialog.
					editor.setValue(value);
					super.fireEditingCanceled();
				}
				else
				{
					// prepareForVisible with false lets an optimized editor copy its component's
					// state into its value before the table reads it, as FontEditor does with the
					// chosen font.
					if (editor instanceof IOptimizedPropertyEditor)
					{
						((IOptimizedPropertyEditor)editor).prepareForVisible(developer, false);
					}
					super.fireEditingStopped();
				}
				if (editor instanceof IOptimizedPropertyEditor)
				{
					((IOptimizedPropertyEditor)editor).removeActionListener(cd);
				}
			}
			else
			{
				Debug.trace(STRINGS[0]);
			}
		}
		finally
		{
			// Cleared in finally, so an exception while the dialog is up does not block every
			// later dialog.
			isShowing = false;
		}
	}

	/**
	 * Initializes the sort editor when exactly one figure is selected and it wraps a Portal. The
	 * portal's relation gives the foreign table, and the portal's initial sort is resolved into
	 * sort columns for that table. Returns true once a portal is found and no RepositoryException
	 * occurs, even when the relation is missing and the editor is left uninitialized. Returns
	 * false when there is no portal or after a logged RepositoryException.
	 */
	private boolean initSortEditor()
	{
		Vector figectors = developer.getEditor().getSelectionManager().getSelectedFigs();

		Portal portal = null;

		if (figectors.size() == 1)
		{
			Fig fig = (Fig)figectors.get(0);
			if (fig instanceof FigComponent)
			{
				FigComponent figcomp = (FigComponent)fig;
				Object comp = figcomp.getDelegate();
				if (comp instanceof Portal)
				{
					portal = (Portal)comp;
				}
			}
		}

		if (portal != null)
		{
			try
			{
				Relation relation = developer.getFlattenedSolution().getRelation(portal.getRelationName());
				if (relation != null)
				{
					List sortcolumns = developer.getFoundSetManager().getSortColumns(relation.getForeignTable(), portal.getInitialSort());
					((SortEditor)editor).init(developer, relation.getForeignTable(), sortcolumns);
				}
				return true;
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
				return false;
			}
		}

		return false;
	}

	@Override
	public Object getCellEditorValue()
	{
		// When a ComboBoxEditor replaced the original, its value is the chosen tag string, which
		// the original parses back into its own type through setAsText.
		if (originalEditor != editor)
		{
			originalEditor.setAsText((String)editor.getValue());
		}
		return originalEditor.getValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object in_value, boolean isSelected, int row, int column)
	{
		// Style editors refresh their choices from the developer each time editing starts.
		if (originalEditor instanceof StyleComboBoxEditor)
		{
			((StyleComboBoxEditor)originalEditor).refresh(developer);
		}
		else if (originalEditor instanceof StyleClassComboBoxEditor)
		{
			((StyleClassComboBoxEditor)originalEditor).refresh(developer);
		}
		this.value = in_value;
		try
		{
			// The value goes through the original editor and reaches a replacement as text, the
			// reverse of getCellEditorValue; a failure is logged and the component is still
			// returned.
			originalEditor.setValue(in_value);
			if (editor != originalEditor)
			{
				editor.setValue(originalEditor.getAsText());
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		editorComponent.setFont(table.getFont());
		return editorComponent;
	}

	/**
	 * Ends editing on any action from an inline combo box or a page format editor.
	 */
	private class ActionForwarder implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			fireEditingStopped();
		}
	}
}
