package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.IWrapModel;

/**
 * The model a component inherits from the record model of its container: the value of the component's data provider in the record.
 */
public class ComponentWrapModel implements IWrapModel
{
	private static final long serialVersionUID = 1L;

	private final DataRecordModel model;
	private final Component component;

	public ComponentWrapModel(DataRecordModel model, Component component)
	{
		this.model = model;
		this.component = component;
		model.rememberDefault(component);
	}

	public IModel getWrappedModel()
	{
		return model;
	}

	public Object getObject()
	{
		String dataProviderId = DataRecordModel._access$100(model, component);
		return dataProviderId == null ? null : model.getComponentValue(component, dataProviderId);
	}

	public void setObject(Object value)
	{
		String dataProviderId = DataRecordModel._access$100(model, component);
		if (dataProviderId != null) model.setComponentValue(component, dataProviderId, value);
	}

	public void detach()
	{
		model.detach();
	}
}
