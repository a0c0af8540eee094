package com.pritalia.j2db.server.main;

import com.pritalia.j2db.dataprocessing.IUserClient;

/**
 * Base of the user clients of clients that run inside the server process (headless and batch clients); the client manager does not count
 * them against the licensed number of clients.
 */
public abstract class LocalUserClient implements IUserClient
{
}
