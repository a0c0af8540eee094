package com.pritalia.j2db.scripting;

/**
 * The kinds of events a JSEvent hands to a solution's event method.
 */
public enum JSEventType
{
	action, rightClick, onDrag, onDrop
}
