package com.pritalia.j2db.dataui;

/**
 * A control that a single click works (a button): in a row of a list view a click on it starts editing the row at once.
 */
public interface ClickableComponent
{
}
