package com.pritalia.j2db.dataui;

/**
 * Derives the enabled, focusable and visible state of an edit component
 * from its flags and passes it on to a listener.
 */
class EnabledStateManager
{
	private boolean active = true;
	private boolean focused = false;
	private boolean locked = false;
	private boolean available = true;
	
	private final EditStateListener listener;
	
	public EnabledStateManager(EditStateListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException();
		}
		this.listener = listener;
	}
	
	public void apply()
	{
		boolean writable = active && available && !locked;
		listener.setEnabled(writable);
		listener.setFocusable(writable && focused);
		// Note: an invisible or disabled field is never focusable.
		listener.setVisible(active && available);
	}
	
	public void setAvailable(boolean available)
	{
		this.available = available;
		apply();
	}
	
	public void setFocused(boolean focused)
	{
		this.focused = focused;
		apply();
	}
	
	public void setLocked(boolean locked)
	{
		this.locked = locked;
		apply();
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
		apply();
	}

	public boolean isFocused()
	{
		return focused;
	}

	public boolean isActive()
	{
		return active;
	}
}
