package com.pritalia.j2db.server.headlessclient.dataui;

/**
 * A web component that is never edited (labels, images): it is rendered read-only.
 */
public interface ReadOnlyComponent
{
}
