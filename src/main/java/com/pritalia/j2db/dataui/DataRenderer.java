package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.dataprocessing.DataAdapterList;
import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IRecord;
import com.pritalia.j2db.persistence.Field;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Part;
import com.pritalia.j2db.ui.IDataRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Iterator;

import javax.swing.JList;
import javax.swing.JPanel;

/**
 * The data renderer of a part of a form: the data fields that lie in the part, at their places on it, bound to one record (a row of a list
 * view). Drawing a row binds it to the row's record; while it edits a row, the values committed in its fields go to that record.
 */
public class DataRenderer extends JPanel implements IDataRenderer
{
	private final DataAdapterList dataAdapterList = new DataAdapterList();

	public DataRenderer(IApplication application, Form form, Part part)
	{
		super(null);
		int top = form.getPartStartYPos(part.getID());
		for (Iterator<IPersist> it = form.getObjects(IRepository.FIELDS); it.hasNext();)
		{
			Field field = (Field)it.next();
			Point location = field.getLocation();
			Dimension size = field.getSize();
			if (location == null || size == null || location.y < top || location.y >= part.getHeight()) continue;
			DataField dataField = new DataField(application);
			dataField.setDataProviderID(field.getDataProviderID());
			dataField.setBounds(location.x, location.y - top, size.width, size.height);
			add(dataField);
			dataAdapterList.addDisplay(dataField);
		}
		Dimension formSize = form.getSize();
		setPreferredSize(new Dimension(formSize == null ? 0 : formSize.width, part.getHeight() - top));
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		dataAdapterList.setRecord((IRecord)value, false);
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		return this;
	}

	/**
	 * Commits the values typed in the fields to the record; false when a field refuses its value.
	 */
	public boolean stopUIEditing(boolean looseFocus)
	{
		for (Component c : getComponents())
		{
			if (c instanceof IDisplayData && !((IDisplayData)c).stopUIEditing(looseFocus)) return false;
		}
		return true;
	}
}
