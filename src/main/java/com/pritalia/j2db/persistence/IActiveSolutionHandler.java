package com.pritalia.j2db.persistence;

/**
 * Gives a client access to the solutions it runs; a client creates its own handler.
 */
public interface IActiveSolutionHandler
{
}
