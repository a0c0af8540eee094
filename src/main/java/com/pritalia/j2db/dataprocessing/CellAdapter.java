package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.IApplication;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * A table column whose cells a form's controls edit and render: the controls keep the size and location the form gave them. A cell of a
 * related data provider ("relation.column") shows the value of the record's related records, loaded behind the cell.
 */
public class CellAdapter extends TableColumn
{
	private final Component editor;
	private final Component renderer;
	// the related values being loaded, by row_relation_dataprovider (the Swing thread's)
	private final Map<String, RelatedSetUpdater> relatedLoads = new HashMap<String, RelatedSetUpdater>();

	public CellAdapter(int modelIndex, Component editor, Component renderer)
	{
		super(modelIndex);
		this.editor = editor;
		this.renderer = renderer;
	}

	public Component getEditor()
	{
		return editor;
	}

	public Component getRenderer()
	{
		return renderer;
	}

	/**
	 * The value of the related data provider in the record at the row: its value in the selected record of the related records. The first
	 * time these are loaded on the client's thread pool and the cell shows null; once they are, the cell is updated and repainted.
	 */
	public Object getRelatedValue(IApplication application, JTable table, ISwingFoundSet foundSet, int row, String dataProviderID)
	{
		IRecordInternal record = foundSet.getRecord(row);
		int dot = dataProviderID.lastIndexOf('.');
		if (record == null || dot < 0) return null;
		String relationName = dataProviderID.substring(0, dot);
		String dataProvider = dataProviderID.substring(dot + 1);
		if (record.isRelatedFoundSetLoaded(relationName))
		{
			IFoundSet related = record.getRelatedFoundSet(relationName, null);
			return related == null ? null : related.getDataProviderValue(dataProvider);
		}
		String key = row + "_" + relationName + "_" + dataProvider; //$NON-NLS-1$ //$NON-NLS-2$
		if (application != null && !relatedLoads.containsKey(key))
		{
			RelatedSetUpdater updater = new RelatedSetUpdater(this, application, table, foundSet, row, getModelIndex(), relationName, null, dataProvider);
			relatedLoads.put(key, updater);
			application.getThreadPool().execute(updater);
		}
		return null;
	}

	static Map<String, RelatedSetUpdater> _access$400(CellAdapter adapter)
	{
		return adapter.relatedLoads;
	}
}
