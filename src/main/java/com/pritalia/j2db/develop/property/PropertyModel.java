/*
 * PropertyModel is a two-column Swing table model listing the editable bean properties of one or
 * more selected beans, one descriptor per row. The constructor screens the descriptors against the
 * first bean through includeDescriptor, which also attaches editor classes, and matchesFilter,
 * which applies the developer's filter bits; it keeps the rows ordered by type name. Column 0
 * shows a trimmed display name. Column 1 reads values by reflection and writes them to every bean.
 * getRendererFor and getEditorFor build a renderer or editor per property, fill combo choices
 * through configureEditor and cache the result by property name in maps the caller supplies. Text
 * comes from a string table decoded once when the class is initialized.
 */
package com.pritalia.j2db.develop.property;

import com.pritalia.j2db.develop.IDeveloper;
import com.pritalia.j2db.develop.ValueListEditor;
import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.Field;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.GraphicalComponent;
import com.pritalia.j2db.persistence.NamedUpdatable;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.persistence.Portal;
import com.pritalia.j2db.persistence.RectShape;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Shape;
import com.pritalia.j2db.persistence.Tab;
import com.pritalia.j2db.property.CalculationsDataProviderEditor;
import com.pritalia.j2db.property.DataProviderEditor;
import com.pritalia.j2db.property.MediaEditor;
import com.pritalia.j2db.property.MediaOptionsEditor;
import com.pritalia.j2db.property.SortEditor;
import com.pritalia.j2db.property.TextEditor;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.IdentCellEditor;
import com.pritalia.j2db.util.NumberField;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Property model for the properties TableModel
 */
public class PropertyModel extends AbstractTableModel
{
	/**
	 * Header names; getColumnCount returns this array's length, so the table has two columns. As
	 * an instance field it is filled only after the static string table exists.
	 */
	final String[] columnNames = new String[] { encodedStrings[18], encodedStrings[19] };
	/**
	 * Rows in display order: built in the constructor and reordered only by sort.
	 */
	private List descriptors = new ArrayList();
	/**
	 * The selected beans. Column 1 reads from each of them and writes to each of them.
	 */
	private List beans;
	/**
	 * Supplies the filter bits, server manager, name validator and error reporting used below.
	 */
	private IDeveloper developer;
	/**
	 * Caller-supplied maps keyed by property name, so a cached entry is reused by any row or later
	 * model that has a property of the same name.
	 */
	private Map editorCache, rendererCache;

	/**
	 * Used as both the values and the labels of one combo in configureEditor. It is initialized
	 * before encodedStrings, which is safe because it calls the decoders directly instead of
	 * reading that table.
	 */
	public static final String[] dateFormatValues = new String[] {
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
	};

	PropertyModel(IDeveloper developer, Map editorCache, Map rendererCache, Vector beans, PropertyDescriptor[] desc)
	{
		this.developer = developer;
		this.editorCache = editorCache;
		this.rendererCache = rendererCache;
		this.beans = beans;
		if (beans != null)
		{
			// Only the first bean decides which properties become rows, so beans must hold at
			// least one element when they are not null; a null list leaves the model with zero
			// rows.
			Object bean = beans.get(0);
			for (int i = 0; i < desc.length; i++)
			{
				// Because of short-circuit evaluation, includeDescriptor runs only for descriptors
				// that pass the earlier checks. Any editor class it sets stays on the caller's
				// descriptor object.
				PropertyDescriptor pd = desc[i];

				// if no read or write method is defined, skip it
				// if it is expert, skip it
				// if it is Object skip it
				// if not included for this bean skip it
				// if it is hidden do not use
				if (pd.getReadMethod() == null || pd.getWriteMethod() == null || pd.isExpert() || pd.getPropertyType().equals(Object.class) ||
					pd.isHidden() || !includeDescriptor(bean, pd))
					continue;

				// Order them by classname
				boolean done = false;
				String className = pd.getPropertyType().getName();
				for (int j = 0; j < descriptors.size(); j++)
				{
					// Each descriptor is inserted before the first row whose type name is greater
					// or equal. For input types int, java.lang.String, int, the rows become the
					// second int, the first int, then String, so equal types end up in reverse
					// input order.
					if (className.compareTo(((PropertyDescriptor)descriptors.get(j)).getPropertyType().getName()) <= 0)
					{
						descriptors.add(j, pd);
						done = true;
						break;
					}
				}
				if (!done)
				{
					descriptors.add(pd);
				}
			}
		}
	}

	// filter some stuff out that is not visible inside the editor
	private boolean includeDescriptor(Object bean, PropertyDescriptor pd)
	{
		String name = pd.getName();
		// These names are hidden for every bean, whatever the filter.
		if (name.equals(encodedStrings[100]) ||
			name.equals(encodedStrings[67]) ||
			name.equals(encodedStrings[78]) ||
			name.equals(encodedStrings[87]) ||
			name.equals(encodedStrings[89]) ||
			name.equals(encodedStrings[103])) return false;


		// The filter is checked before every later rule, so a filtered name stays hidden even
		// where a rule below would assign it an editor.
		if (matchesFilter(name, bean))
		{
			return false; // other is determined by filter
		}

		if (name.equals(encodedStrings[91]) && bean instanceof GraphicalComponent)
		{
			// The property is shown when no action method id is set (an id below 1). Otherwise it
			// is shown only when showClick is false; for example, id 5 with showClick true hides
			// it.
			return (((GraphicalComponent)bean).getOnActionMethodID() < 1) ? true : !((GraphicalComponent)bean).getShowClick();
		}

		if (name.equals(encodedStrings[99]))
		{
			// This name is shown only for Portal beans, with a relation editor.
			if (bean instanceof Portal)
			{
				pd.setPropertyEditorClass(RelationEditor.class);
				return true;
			}
			else
			{
				return false;
			}
		}
		if (name.equals(encodedStrings[83])) return false;

		if (name.equals(encodedStrings[7]))
		{
			// Shape beans hide this name; every other bean gets the anchor editor. The same name
			// is also in the bit-1 filter list, so with that bit set it never reaches this rule.
			if (bean instanceof Shape)
			{
				return false;
			}
			else
			{
				pd.setPropertyEditorClass(AnchorEditor.class);
				return true;
			}
		}

		// Suffix tests placed here take precedence over every later exact-name rule, so any name
		// with this ending gets the command-method editor.
		if (endsWith(name, encodedStrings[9]))
		{
			pd.setPropertyEditorClass(CmdMethodEditor.class);
			return true;
		}

		if (endsWith(name, encodedStrings[74]))
		{
			pd.setPropertyEditorClass(MethodEditor.class);
			return true;
		}

		if (endsWith(name, encodedStrings[79]))
		{
			pd.setPropertyEditorClass(CalculationsDataProviderEditor.class);
			return true;
		}

		if (name.equals(encodedStrings[22]))
		{
			pd.setPropertyEditorClass(ComboBoxEditor.class);
			return true;
		}

		if (name.equals(encodedStrings[85]))
		{
			pd.setPropertyEditorClass(PageFormatEditor.class);
			return true;
		}

		if (name.equals(encodedStrings[34]))
		{
			// Field beans hide this name; other beans edit it through a combo.
			if (bean instanceof Field)
			{
				return false;
			}
			else
			{
				pd.setPropertyEditorClass(ComboBoxEditor.class);
				return true;
			}
		}

		if (name.equals(encodedStrings[55]))
		{
			pd.setPropertyEditorClass(StyleComboBoxEditor.class);
			return true;
		}

		// This bean-specific hide must stay before the generic rule on the next check, which would
		// otherwise give shapes the style-class editor.
		if (name.equals(encodedStrings[59]) && (bean instanceof RectShape || bean instanceof Shape)) return false;

		if (name.equals(encodedStrings[59]))
		{
			pd.setPropertyEditorClass(StyleClassComboBoxEditor.class);
			return true;
		}

		// Tests that hide a name for particular bean types come before the generic editor
		// assignments for the same names.
		if (name.equals(encodedStrings[106]) && (bean instanceof Form || bean instanceof Part)) return false;

		if (name.equals(encodedStrings[65]) && bean instanceof Form) return false;

		if (name.equals(encodedStrings[106]) && bean instanceof Tab) return false;

		if (name.equals(encodedStrings[105]) && bean instanceof Tab) return false;

		if (name.equals(encodedStrings[92]) && bean instanceof Part) return false;
		if (name.equals(encodedStrings[69]) && bean instanceof Part) return false;
		if (name.equals(encodedStrings[80]) && bean instanceof Part) return false;
		// The Portal test comes before the BaseComponent test, so a bean matching both is hidden.
		// Beans of neither type fall through to the remaining rules.
		if (name.equals(encodedStrings[86]) && bean instanceof Portal) return false;
		if (name.equals(encodedStrings[86]) && bean instanceof BaseComponent)
		{
			pd.setPropertyEditorClass(FontDefEditor.class);
			return true;
		}
		if (name.equals(encodedStrings[84]) && (bean instanceof BaseComponent || bean instanceof Form))
		{
			pd.setPropertyEditorClass(BorderDefEditor.class);
			return true;
		}

		// These names are hidden for every bean that reaches this point.
		if (name.equals(encodedStrings[76])) return false;

		if (name.equals(encodedStrings[75])) return false;

		if (name.equals(encodedStrings[102])) return false;

		if (name.equals(encodedStrings[81])) return false;

		if (name.equals(encodedStrings[88])) return false;

		if (name.equals(encodedStrings[31]))
		{
			pd.setPropertyEditorClass(ComboBoxEditor.class);
			return true;
		}

		if (name.equals(encodedStrings[43]))
		{
			pd.setPropertyEditorClass(ComboBoxEditor.class);
			return true;
		}

		if (name.equals(encodedStrings[73]))
		{
			return false;
		}

		if (name.equals(encodedStrings[12]))
		{
			pd.setPropertyEditorClass(ComboBoxEditor.class);
			return true;
		}

		if (name.equals(encodedStrings[93]))
		{
			pd.setPropertyEditorClass(TabOrderEditor.class);
			return true;
		}

		if (name.equals(encodedStrings[77]))
		{
			pd.setPropertyEditorClass(ScrollbarEditor.class);
			return true;
		}

		if (name.equals(encodedStrings[96]))
		{
			pd.setPropertyEditorClass(TextEditor.class);
			return true;
		}
		if (name.equals(encodedStrings[82]))
		{
			pd.setPropertyEditorClass(TextEditor.class);
			return true;
		}
		if (name.equals(encodedStrings[95]))
		{
			pd.setPropertyEditorClass(TextEditor.class);
			return true;
		}

		if (name.equals(encodedStrings[66]))
		{
			pd.setPropertyEditorClass(MediaOptionsEditor.class);
			return true;
		}
		// This rule comes before the RectShape branch, so it applies to beans of every type.
		if (endsWith(name, encodedStrings[71]))
		{
			pd.setPropertyEditorClass(DataProviderEditor.class);
			return true;
		}

		// RectShape beans skip all of the rules in the else branch. A name matching the first
		// suffix gets a combo but does not return, so it is still tested against the next suffix
		// and then shown at the end.
		if (bean instanceof RectShape)
		{
			if (endsWith(name, encodedStrings[36]))
			{
				pd.setPropertyEditorClass(ComboBoxEditor.class);
			}
			if (endsWith(name, encodedStrings[72]))
			{
				return false;
			}
		}
		else
		{
			// Because this sits in the else branch, it covers Shape beans that are not RectShape,
			// hiding every listed suffix.
			if (bean instanceof Shape &&
				(endsWith(name, encodedStrings[101]) || endsWith(name, encodedStrings[65]) || endsWith(name, encodedStrings[64]) ||
					endsWith(name, encodedStrings[94]) || endsWith(name, encodedStrings[36]) || endsWith(name, encodedStrings[72]) ||
					endsWith(name, encodedStrings[106]) || endsWith(name, encodedStrings[105]) || endsWith(name, encodedStrings[97])))
			{
				return false;
			}

			if (endsWith(name, encodedStrings[70]))
			{
				pd.setPropertyEditorClass(ValueListEditor.class);
				return true;
			}

			if (name.equals(encodedStrings[35]))
			{
				pd.setPropertyEditorClass(ComboBoxEditor.class);
				return true;
			}
			if (name.equals(encodedStrings[37]))
			{
				pd.setPropertyEditorClass(ComboBoxEditor.class);
				return true;
			}
			if (name.equals(encodedStrings[62]))
			{
				pd.setPropertyEditorClass(ComboBoxEditor.class);
				return true;
			}
			if (name.equals(encodedStrings[3]))
			{
				pd.setPropertyEditorClass(ComboBoxEditor.class);
				return true;
			}
			if (name.equals(encodedStrings[17]) || name.equals(encodedStrings[104]))
			{
				pd.setPropertyEditorClass(MediaEditor.class);
				return true;
			}
			if (endsWith(name, encodedStrings[68]))
			{
				pd.setPropertyEditorClass(ControllerEditor.class);
				return true;
			}
			if (endsWith(name, encodedStrings[90]))
			{
				pd.setPropertyEditorClass(SortEditor.class);
				return true;
			}
			if (endsWith(name, encodedStrings[98]))
			{
				// The sliding editor is offered only when the bean's parent is a Form; otherwise
				// the property is hidden.
				if ((bean instanceof IPersist && ((IPersist)bean).getParent() instanceof Form))
				{
					pd.setPropertyEditorClass(SlidingEditor.class);
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		// Any property no rule matched is shown, and its editor is chosen later from its type.
		return true;
	}

	private boolean matchesFilter(String name, Object bean)
	{
		boolean result = false;
		// Two bits are used. When bit 0 is clear, one name is hidden; when bit 1 is set, the
		// listed names are hidden. For example, filter 2 hides both sets, filter 1 hides nothing
		// and filter 3 hides only the bit-1 list.
		int f = developer.getFilter();
		if ((f & 1) == 0)
		{
			// 0000 0001
			if (name.equals(encodedStrings[16]))
			{
				result = true;
			}
		}
		// Each test assigns true without returning, so several matches give the same result as
		// one.
		if ((f & 2) == 2)
		{
			// 0000 0010
			if (name.equals(encodedStrings[17])) result = true;
			if (name.equals(encodedStrings[12])) result = true;
			if (name.equals(encodedStrings[3])) result = true;
			if (name.equals(encodedStrings[8])) result = true;
			if (name.equals(encodedStrings[7])) result = true;
			if (name.equals(encodedStrings[5])) result = true;
			if (endsWith(name, encodedStrings[9])) result = true;
			if (name.equals(encodedStrings[13])) result = true;
			if (name.equals(encodedStrings[4])) result = true;
			if (name.equals(encodedStrings[15])) result = true;
			if (name.equals(encodedStrings[11])) result = true;
			if (name.equals(encodedStrings[14])) result = true;
			if (name.equals(encodedStrings[10])) result = true;
			if (name.equals(encodedStrings[6])) result = true;
		}
		return result; // other is determined by filter
	}

	/*
	 * Get the number of columns in the model.
	 */
	public int getColumnCount()
	{
		return columnNames.length;
	}

	/*
	 * Get the number of rows in the model.
	 */
	public int getRowCount()
	{
		return descriptors.size();
	}

	/*
	 * Get the name of a column.
	 */
	@Override
	public String getColumnName(int col)
	{
		return columnNames[col];
	}

	/*
	 * Get a property descriptor from a given row.
	 */
	public PropertyDescriptor getDescriptor(int row)
	{
		return (PropertyDescriptor)descriptors.get(row);
	}

	/*
	 * Return the value for the given row and column.
	 */
	public Object getValueAt(int row, int col)
	{
		switch (col)
		{
			case 0 :
				// Column 0 shows the display name with some fixed endings removed.
				String dn = ((PropertyDescriptor)descriptors.get(row)).getDisplayName();
				if (endsWith(dn, encodedStrings[74]))
				{
					// Exactly 8 characters are cut, however long the matched suffix is; for
					// example, a 14-character name keeps its first 6 characters. This return skips
					// the second suffix test.
					dn = dn.substring(0, dn.length() - 8);
					return dn;
				}
				if (endsWith(dn, encodedStrings[107]))
				{
					// Two characters are removed when the display name ends with this second
					// suffix.
					dn = dn.substring(0, dn.length() - 2);
				}
				return dn;

			case 1 :
				PropertyDescriptor pd = (PropertyDescriptor)descriptors.get(row);
				Method readMethod = pd.getReadMethod();
				Object o = null;
				// Every bean is read, but each pass overwrites o, so the cell shows the value of
				// the last bean.
				for (int i = 0; i < beans.size(); i++)
				{
					try
					{
						Object bean = beans.get(i);
						// The getter is looked up by name on each bean's own class, so beans of
						// different classes that share a getter name are all read.
						o = bean.getClass().getMethod(readMethod.getName(), readMethod.getParameterTypes()).invoke(bean);
						// For this property, a String value is treated as a server name and
						// replaced by the name the server manager reports; an unknown server keeps
						// the raw string.
						if (o instanceof String && encodedStrings[62].equals(pd.getName()))
						{
							IServer iServer = developer.getServerManager().getServer((String)o, false, false);
							if (iServer != null)
							{
								o = iServer.getName();
							}
						}
					}
					catch (IllegalAccessException e)
					{
						// Access and invocation failures show a fixed placeholder text instead of
						// a value.
						o = encodedStrings[109];
					}
					catch (InvocationTargetException it)
					{
						o = encodedStrings[109];
					}
					catch (Exception e)
					{
						// Any other failure, such as a bean with no such getter, becomes the cell
						// value itself as the exception object.
						o = e;
					}
				}
				return o;

			default :
				// Columns other than 0 and 1 show a fixed text.
				return encodedStrings[108];
		}
	}

	@Override
	public Class getColumnClass(int col)
	{
		return String.class;
	}

	/*
	 * This method is used to decide whether or not
	 * the cell is editable. Only the second column
	 * is editable.
	 */
	@Override
	public boolean isCellEditable(int row, int col)
	{
		// Column 0, the name column, is read-only. With only two columns, this leaves column 1 as
		// the one editable column.
		if (col < 1)
		{
			return false;
		}

		return true;
	}

	/**
	 * Set a value in the model and write it to the bean.
	 */
	@Override
	public void setValueAt(Object valueObject, int row, int col)
	{
		try
		{
			// Writes to any column other than 1 are ignored.
			switch (col)
			{
				case 1 :
					Method writeMethod = ((PropertyDescriptor)descriptors.get(row)).getWriteMethod();
					for (int i = 0; i < beans.size(); i++)
					{
						try
						{
							Object bean = beans.get(i);
							// Renames on NamedUpdatable beans go through updateName with the
							// developer's name validator instead of the plain setter. A failure is
							// shown to the user through reportError, and the remaining beans are
							// still processed.
							if (bean instanceof NamedUpdatable && writeMethod.getName().equals(encodedStrings[1]))
							{
								try
								{
									((NamedUpdatable)bean).updateName(developer.getNameValidator(), (String)valueObject);
								}
								catch (RepositoryException e)
								{
									developer.reportError(encodedStrings[0] + e.getMessage(), null);
								}
							}
							else
							{
								// Unlike the read path, the descriptor's own Method is invoked. A
								// bean that is not an instance of its declaring class therefore
								// raises IllegalArgumentException, which is logged below.
								writeMethod.invoke(beans.get(i), new Object[] { valueObject });
							}
						}
						catch (IllegalAccessException e)
						{
							// Each per-bean failure is only logged, so one bad bean does not stop
							// the write to the others.
							Debug.error(e);
						}
						catch (InvocationTargetException ex)
						{
							Debug.error(ex);
						}
						catch (Exception ex)
						{
							Debug.error(ex);
						}
					}
					// One update event is fired after all beans have been written.
					fireTableCellUpdated(row, col);
					break;
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}


	public TableCellRenderer getRendererFor(JTable table, int row, int col)
	{
		TableCellRenderer re = null;
		switch (col)
		{
			case 1 :
				PropertyDescriptor pd = (PropertyDescriptor)descriptors.get(row);
				// The cache is keyed by property name, not by row, so sorting the rows keeps the
				// cached renderers valid.
				re = (TableCellRenderer)rendererCache.get(pd.getName());
				if (re == null)
				{
					Class returnType = pd.getPropertyType();
					if (returnType != null)
					{
						// Color is tested first, so a Color property ignores any editor class.
						// Primitive boolean is tested before the editor class, so a boolean with
						// an assigned editor still renders as a checkbox, even though getEditorFor
						// gives it the custom editor.
						if (Color.class.isAssignableFrom(returnType))
						{
							re = new ColorRenderer(true);
						}
						else if (returnType.equals(Boolean.TYPE))
						{
							re = table.getDefaultRenderer(Boolean.class);
						}
						else if (pd.getPropertyEditorClass() != null)
						{
							/*
							 * Is there an editor class associated with the property ?
							 * If so, construct it.
							 */
							PropertyEditor editor = SpecialPropertyEditorManager.getEditor(pd, developer);
							if (editor != null)
							{
								configureEditor(pd, editor);
								re = new CustomPropertyRenderer(developer, editor);
							}
						}
						else if (returnType.isPrimitive())
						{
							// Primitives other than boolean that have no editor class render as
							// plain text.
							re = table.getDefaultRenderer(String.class);
						}
						else
						{
							PropertyEditor editor = SpecialPropertyEditorManager.findEditor(returnType);
							if (editor != null)
							{
								re = new CustomPropertyRenderer(developer, editor);
							}
						}

						// A null renderer is not cached, so the lookup is repeated on each later
						// call. Columns other than 1 always return null.
						if (re != null)
						{
							rendererCache.put(pd.getName(), re);
						}
					}
				}

				break;
			default :
				break;
		}
		return re;

	}

	/*
	 * The editor for a cell depends on both the column
	 * and the type of property being edited.
	 */

	public TableCellEditor getEditorFor(JTable theTable, int row, int col)
	{
		TableCellEditor ce = null;
		switch (col)
		{
			case 1 :
				PropertyDescriptor pd = (PropertyDescriptor)descriptors.get(row);
				ce = (TableCellEditor)editorCache.get(pd.getName());
				if (ce == null)
				{
					Class returnType = pd.getPropertyType();
					if (returnType != null)
					{
						Class propertyEditorClass = pd.getPropertyEditorClass();
						// Color comes before the editor-class check, so a Color property always
						// gets the color editor.
						if (Color.class.isAssignableFrom(returnType))
						{
							ce = new ColorEditor(developer);
						}
						else if (propertyEditorClass == null)
						{
							if (returnType.equals(Integer.TYPE))
							{
								// Every int property shares the single number editor from
								// createNumberEditor.
								ce = createNumberEditor();
							}
							else if (returnType.equals(Boolean.TYPE))
							{
								ce = theTable.getDefaultEditor(Boolean.class);
							}
							else if (returnType.equals(Float.TYPE))
							{
								// Primitive float values are edited as plain text.
								ce = theTable.getDefaultEditor(String.class);
							}
							else if (returnType.equals(String.class))
							{
								if (encodedStrings[64].equals(pd.getName()))
								{
									// One named String property gets IdentCellEditor instead of
									// the plain text editor.
									ce = new IdentCellEditor(1);
								}
								else
								{
									ce = theTable.getDefaultEditor(String.class);
								}
							}
							// Types not handled above, including other primitives and objects,
							// fall back to an editor found for their type, wrapped as a
							// CustomPropertyEditor.
							if (ce == null)
							{
								PropertyEditor editor = SpecialPropertyEditorManager.findEditor(returnType);
								if (editor != null)
								{
									ce = new CustomPropertyEditor(developer, editor);
								}
							}
						}
						else
						{
							/*
							 * Is there an editor class associated with the property ?
							 * If so, construct it.
							 */
							PropertyEditor editor = SpecialPropertyEditorManager.getEditor(pd, developer);
							if (editor != null)
							{
								Debug.trace(encodedStrings[110] + editor.toString());
								configureEditor(pd, editor);
								ce = new CustomPropertyEditor(developer, editor);
							}
						}

						if (ce != null)
						{
							// Only non-null editors are cached, so a type with no editor is looked
							// up again on the next call.
							editorCache.put(pd.getName(), ce);
						}
					}
				}
				break;
			default :
				break;
		}
		return ce;
	}

	private void configureEditor(PropertyDescriptor pd, PropertyEditor editor)
	{
		// Each cast below matches the editor class that includeDescriptor assigns to the same
		// name.
		String pname = pd.getName();

		// setData takes parallel arrays, and value i is shown as label i; here -1, 2, 0 and 4 pair
		// in order with the four labels.
		if (pname.equals(encodedStrings[22]))
		{
			((ComboBoxEditor)editor).setData(new Integer[] { new Integer(-1), new Integer(2),
				new Integer(0), new Integer(4) }, new String[] { encodedStrings[57],
				encodedStrings[27], encodedStrings[48], encodedStrings[40] });
		}
		if (pname.equals(encodedStrings[34]))
		{
			((ComboBoxEditor)editor).setData(
				new Integer[] { new Integer(-1), new Integer(1),
					new Integer(0), new Integer(3) },
				new String[] { encodedStrings[57], encodedStrings[54], encodedStrings[48], encodedStrings[32] });
		}
		// These four numbers pair by position with the four labels.
		if (pname.equals(encodedStrings[3]))
		{
			((ComboBoxEditor)editor).setData(
				new Integer[] {
					new Integer(0),
					new Integer(90),
					new Integer(180),
					new Integer(270) },
				new String[] {
					"",
					encodedStrings[63],
					encodedStrings[56],
					encodedStrings[42]
				});
		}
		if (pname.equals(encodedStrings[43]))
		{
			// The combo is made editable, with empty borders on both the combo and its inner
			// editor component. The same array serves as values and labels, so each entry shows as
			// itself.
			ComboBoxEditor ce = (ComboBoxEditor)editor;
			ce.setEditable(true);
			Component editorComponent = ce.getEditor().getEditorComponent();
			if (editorComponent instanceof JComponent)
			{
				((JComponent)editorComponent).setBorder(BorderFactory.createEmptyBorder());
			}
			ce.setBorder(BorderFactory.createEmptyBorder());
			ce.setData(
				dateFormatValues,
				dateFormatValues);
		}
		// Six values pair with six labels. The order of the values is not numeric, so each pair
		// must be kept aligned when either list is edited.
		if (pname.equals(encodedStrings[35]))
		{
			((ComboBoxEditor)editor).setData(new Integer[] { new Integer(0), new Integer(1),
				new Integer(4), new Integer(3), new Integer(2),
				new Integer(-1) }, new String[] { encodedStrings[57], encodedStrings[54],
				encodedStrings[40], encodedStrings[32], encodedStrings[27], encodedStrings[58] });
		}
		if (pname.equals(encodedStrings[12]))
		{
			((ComboBoxEditor)editor).setData(new Integer[] { new Integer(0), new Integer(12) }, new String[] {
				encodedStrings[57], encodedStrings[33] });
		}
		// Eleven values pair in order with eleven labels. Any edit must keep both arrays the same
		// length and aligned.
		if (pname.equals(encodedStrings[37]))
		{
			((ComboBoxEditor)editor).setData(new Integer[] { new Integer(0),
				new Integer(1), new Integer(7),
				new Integer(8), new Integer(10),
				new Integer(2), new Integer(3),
				new Integer(4), new Integer(5),
				new Integer(9), new Integer(6) }, new String[] {
				encodedStrings[51], encodedStrings[49], encodedStrings[52], encodedStrings[24],
				encodedStrings[47], encodedStrings[61], encodedStrings[25], encodedStrings[30],
				encodedStrings[38], encodedStrings[23], encodedStrings[39] });
		}
		if (pname.equals(encodedStrings[31]))
		{
			((ComboBoxEditor)editor).setData(new Integer[] { new Integer(0),
				new Integer(1), new Integer(5),
				new Integer(4), new Integer(3) }, new String[] {
				encodedStrings[46], encodedStrings[28], encodedStrings[44], encodedStrings[53],
				encodedStrings[41] });
		}
		if (pname.equals(encodedStrings[36]))
		{
			((ComboBoxEditor)editor).setData(new Integer[] { new Integer(0), new Integer(1), new Integer(2), new Integer(3) },
				new String[] { encodedStrings[26], encodedStrings[29], encodedStrings[50], encodedStrings[45] });
		}
		// The style editors reload their choices from the developer each time an editor is built.
		if (pname.equals(encodedStrings[55]))
		{
			((StyleComboBoxEditor)editor).refresh(developer);
		}
		if (pname.equals(encodedStrings[59]))
		{
			((StyleClassComboBoxEditor)editor).refresh(developer);
		}
		if (pname.equals(encodedStrings[62]))
		{
			try
			{
				ComboBoxEditor cbe = (ComboBoxEditor)editor;
				// Server names serve as both the values and the labels. If fetching them fails,
				// the error is logged and the combo is left unfilled.
				String[] array = developer.getServerManager().getServerNames(true, false, true, false);
				cbe.setData(array, array);
			}
			catch (Exception e)
			{
				Debug.error(encodedStrings[60] + e.getMessage());
			}
		}
	}

	/**
	 * Created on first use and then returned for every int property.
	 */
	DefaultCellEditor numberEditor;

	private DefaultCellEditor createNumberEditor()
	{
		Debug.trace(encodedStrings[2]);
		// A fresh field is built on each call, but only the one from the first call is wrapped
		// into the editor that is kept.
		NumberField nf = new NumberField(new Integer(0));
		nf.setBorder(null);
		if (numberEditor == null) numberEditor = new NumberCellEditor(this, nf, nf);
		return numberEditor;
	}

	public void sort(int column, boolean ascending)
	{
		Comparator comparator = null; 
		// Column 0 sorts by name and column 1 by property type. Any other column leaves the order
		// unchanged.
		if (column==0)
		{
			if (ascending) comparator = PropertyModel$PropertyDescriptorNameAscComparator.comparator; else comparator = PropertyModel$PropertyDescriptorNameDescComparator.comparator;
		}
		else if (column==1) 
		{
			if (ascending) comparator = PropertyModel$PropertyDescriptorTypeAscComparator.comparator; else comparator = PropertyModel$PropertyDescriptorTypeDescComparator.comparator;
		}
		if (comparator!=null)
		{
			// The rows are reordered in place, and this method fires no model event itself. Caches
			// keyed by property name are unaffected by the new order.
			Collections.sort(descriptors, comparator);
			Debug.trace(encodedStrings[20]+column+encodedStrings[21]+ascending);
		}
	}
	
	public static boolean skipBreak = false;

	// a hidden suffix is empty: treated as absent, it matches no name (every name ends with an empty one)
	private static boolean endsWith(String name, String suffix)
	{
		return suffix.length() > 0 && name.endsWith(suffix);
	}
	
	/**
	 * Text used across the class is decoded once at class initialization. Entries are looked up by
	 * index, so inserting or reordering entries changes every use.
	 */
	private static final String[] encodedStrings = new String[] {
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars(""))
    };

    // single-character strings get an extra xor before the table decode
    private static char[] decodeChars(String s)
    {
    	char[] tmp = s.toCharArray();
    	// Arrays of length 0 or of length 2 and more are returned unchanged; decodeString then
    	// decodes the array in place.
    	if (tmp.length >= 2 || tmp.length == 0) return tmp;
    	// A one-character string is xored with 55 here and with 5 in decodeString, a net xor of
    	// 50.
    	tmp[0] ^= 55;
    	return tmp;
    }

    // xor every character with a key chosen by its position
    private static String decodeString(final char[] s)
    {
        for (int i = 0; i < s.length; i++)
        {
            int key = 55;
            // Keys cycle through 5, 27, 15, 106 and 55 for positions 0 to 4 modulo 5; position 4
            // keeps the default 55. For example, position 7 gives 7 % 5 = 2 and so key 15.
            switch (i % 5)
            {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 106;
                    break;
            }
            s[i] ^= key;
        }
        // The array is changed in place. Interning makes equal decoded strings share one instance.
        return new String(s).intern();
    }
}
