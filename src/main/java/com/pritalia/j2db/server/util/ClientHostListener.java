package com.pritalia.j2db.server.util;

/**
 * Marks the server side client host that keeps the client registry; it stays inside the server and is never exported over RMI
 * (clients get a wrapper around it).
 */
public interface ClientHostListener
{
}
