package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;

/**
 * Private datafield that always paints its background when it is not editable.
 */
class EditableOpaqueField extends DataPopupField
{
	final ExtendedField owner;

	EditableOpaqueField(ExtendedField field, IApplication application)
	{
		super(application);
		this.owner = field;
	}

	/**
	 * @see javax.swing.JComponent#isOpaque()
	 */
	@Override
	public boolean isOpaque()
	{
		if (!isEditable())
		{
			// not editable -> always paint the background
			return true;
		}

		// editable -> paint background according to super.isOpaque()
		return super.isOpaque();
	}
}
