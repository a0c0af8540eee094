package com.pritalia.j2db;

/**
 * The form manager of a Swing client (the client's and the developer application's): it hears when a solution opens
 * and closes.
 */
public interface IFormManager extends IFormManagerInternal
{
}
