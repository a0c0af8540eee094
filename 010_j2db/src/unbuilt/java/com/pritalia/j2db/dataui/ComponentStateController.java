package com.pritalia.j2db.dataui;

/**
 * This class controls the state of a target based on whether or not system is busy, the component
 * is enabled, armed, or visible.
 * 
 */
class ComponentStateController
{
	private boolean enabled = true;
	private boolean armed = false;
	private boolean loading = false;
	private boolean visible = true;
	private final EnabledListener target;

	public ComponentStateController(EnabledListener target)
	{
		// Fails at construction because every setter calls refresh, which uses the target.
		if (target == null)
		{
			throw new NullPointerException();
		}

		this.target = target;
	}

	public void refresh()
	{
		// Loading or hidden forces disabled even when enabled is true, and armed is reported only
		// while that combined state holds.
		boolean state = enabled && visible && !loading;

		target.setEnabled(state);
		target.setArmed(state && armed);
		// availability ignores the loading state
		target.setAvailable(enabled && visible);
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		refresh();
	}

	public void setArmed(boolean armed)
	{
		this.armed = armed;
		refresh();
	}

	public void setLoading(boolean loading)
	{
		this.loading = loading;
		refresh();
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		refresh();
	}

	public boolean getVisible()
	{
		return visible;
	}

	public boolean getArmed()
	{
		return armed;
	}

	public boolean getLoading()
	{
		return loading;
	}

	public boolean getEnabled()
	{
		return enabled;
	}
}
