package com.pritalia.j2db.server.shared;

/**
 * The application server entry point of the developer, that logs in with preset users.
 */
public interface IDebugApplicationServer extends IApplicationServer
{
}
