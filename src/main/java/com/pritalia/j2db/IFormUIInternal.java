package com.pritalia.j2db;

/**
 * The user interface of a form as the panels that hold forms see it.
 */
public interface IFormUIInternal extends IFormUI
{
}
