package com.pritalia.j2db.server.shared;

/**
 * Information about a client connected to the application server.
 */
public interface IClientInformation extends com.pritalia.j2db.server.IClientInformation
{
}
