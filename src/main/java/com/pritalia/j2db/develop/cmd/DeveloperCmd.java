package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.cmd.AbstractCmd;
import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.AbstractRepository;
import com.pritalia.j2db.persistence.AbstractRootObject;
import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.util.UUID;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.undo.UndoableEdit;

/**
 * Base of the developer's commands: the command runs on the developer; a toggle command keeps its state in the
 * action's selected key (tool bar toggle buttons and check box menu items follow it).
 */
public abstract class DeveloperCmd extends AbstractCmd
{
	protected final J2DBDeveloper developer;

	public DeveloperCmd(J2DBDeveloper developer, String text)
	{
		super(developer, text, text, text, '\0', null);
		this.developer = developer;
		putValue(SHORT_DESCRIPTION, text);
	}

	/**
	 * Makes this a toggle command with the given state.
	 */
	protected void setToggle(boolean selected)
	{
		putValue(Action.SELECTED_KEY, Boolean.valueOf(selected));
	}

	protected boolean isSelected()
	{
		return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
	}

	/**
	 * Called by the developer's command manager when the designer's selection changes; a command that acts on selected
	 * figs enables itself here. By default a command stays as it is.
	 */
	public void selectionChanged(int selectedCount)
	{
	}

	public abstract UndoableEdit doIt(EventObject e);

	protected Component getParent()
	{
		return developer.getMainApplicationFrame();
	}

	protected Solution getSolution()
	{
		return developer.getSolution();
	}

	protected Form getCurrentForm()
	{
		return developer.getEditor() == null ? null : developer.getEditor().getCurrentForm();
	}

	/**
	 * @return the selected figs of the designer
	 */
	protected Vector getSelectedFigs()
	{
		return developer.getEditor() == null ? new Vector() : developer.getEditor().getSelectionSet().getSelectedFigs();
	}

	/**
	 * @return the elements the selected figs stand for
	 */
	protected List<IPersist> getSelectedElements()
	{
		List<IPersist> elements = new ArrayList<IPersist>();
		for (Iterator it = getSelectedFigs().iterator(); it.hasNext();)
		{
			Fig fig = (Fig)it.next();
			if (fig instanceof FigComponent && ((FigComponent)fig).getDelegate() instanceof IPersist)
			{
				elements.add((IPersist)((FigComponent)fig).getDelegate());
			}
		}
		return elements;
	}

	/**
	 * Shows the items in a list to pick one from.
	 *
	 * @return the item picked, null when none was or the dialog was cancelled
	 */
	protected Object showList(String title, List< ? > items)
	{
		JList<Object> list = new JList<Object>(items.toArray());
		list.setVisibleRowCount(Math.min(Math.max(items.size(), 5), 20));
		if (!items.isEmpty()) list.setSelectedIndex(0);
		int result = JOptionPane.showConfirmDialog(getParent(), new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return result == JOptionPane.OK_OPTION ? list.getSelectedValue() : null;
	}

	/**
	 * Orders figs as the tab key goes through them: top to bottom, left to right.
	 */
	public static final Comparator<Fig> TAB_ORDER = new Comparator<Fig>()
	{
		public int compare(Fig f1, Fig f2)
		{
			Rectangle r1 = f1.getBounds(), r2 = f2.getBounds();
			return r1.y != r2.y ? r1.y - r2.y : r1.x - r2.x;
		}
	};

	/**
	 * Creates an element of the type (a form, part or script method) as a new child of the parent, with a new element
	 * id from the parent's repository.
	 */
	protected IPersist createChild(ISupportChilds parent, int typeId) throws RepositoryException
	{
		IRootObject root = parent.getRootObject();
		IRepository repository = root instanceof AbstractRootObject ? ((AbstractRootObject)root).getRepository() : null;
		UUID uuid = UUID.randomUUID();
		int elementId = AbstractRepository.getNewElementID(repository, uuid);
		IPersist child;
		switch (typeId)
		{
			case IRepository.FORMS :
				child = new Form(parent, elementId, uuid);
				break;
			case IRepository.PARTS :
				child = new Part(parent, elementId, uuid);
				break;
			default :
				child = new ScriptMethod(parent, elementId, uuid);
		}
		parent.addChild(child);
		((AbstractRootObject)root).registerNewObject(child);
		return child;
	}

	/**
	 * Creates a form in the open solution, on the table when one is given, and opens it in the designer.
	 *
	 * @return the form, null when it could not be created (the error is reported)
	 */
	protected Form createForm(String name, String serverName, String tableName)
	{
		try
		{
			Form form = (Form)createChild(getSolution(), IRepository.FORMS);
			form.setProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName(), name);
			if (tableName != null)
			{
				form.setProperty(StaticContentSpecLoader.PROPERTY_SERVERNAME.getPropertyName(), serverName);
				form.setProperty(StaticContentSpecLoader.PROPERTY_TABLENAME.getPropertyName(), tableName);
			}
			developer.getEditor().openForm(form);
			return form;
		}
		catch (RepositoryException ex)
		{
			developer.reportError(name, ex);
			return null;
		}
	}

	/**
	 * @return the named elements whose name holds the text (case ignored)
	 */
	protected static List<IPersist> findByName(List<IPersist> elements, String text)
	{
		List<IPersist> found = new ArrayList<IPersist>();
		for (IPersist p : elements)
		{
			String name = p instanceof AbstractBase ? (String)((AbstractBase)p).getProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName()) : null;
			if (name != null && name.toLowerCase().contains(text.toLowerCase())) found.add(p);
		}
		return found;
	}

	/**
	 * @return the elements that have the same type and name as an element before them
	 */
	protected static List<IPersist> findDuplicateNames(List<IPersist> elements)
	{
		List<IPersist> duplicates = new ArrayList<IPersist>();
		Set<String> seen = new HashSet<String>();
		for (IPersist p : elements)
		{
			Object name = p instanceof AbstractBase ? ((AbstractBase)p).getProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName()) : null;
			if (name != null && !seen.add(p.getTypeID() + ":" + name)) duplicates.add(p);
		}
		return duplicates;
	}

	/**
	 * @return the elements of the form in tab order
	 */
	protected static List<IPersist> tabOrder(Form form)
	{
		List<IPersist> elements = new ArrayList<IPersist>();
		for (IPersist p : form.getAllObjectsAsList())
		{
			if (p instanceof BaseComponent) elements.add(p);
		}
		Collections.sort(elements, new Comparator<IPersist>()
		{
			public int compare(IPersist p1, IPersist p2)
			{
				Point l1 = ((BaseComponent)p1).getLocation(), l2 = ((BaseComponent)p2).getLocation();
				if (l1 == null || l2 == null) return l1 == null ? (l2 == null ? 0 : -1) : 1;
				return l1.y != l2.y ? l1.y - l2.y : l1.x - l2.x;
			}
		});
		return elements;
	}
}
