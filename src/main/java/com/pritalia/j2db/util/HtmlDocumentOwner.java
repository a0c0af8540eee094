package com.pritalia.j2db.util;

/**
 * What creates an HtmlDocumentWithBase: the editor kit of the html panes.
 */
interface HtmlDocumentOwner
{
}
