package com.pritalia.j2db.server.util;

import org.apache.log4j.HTMLLayout;

/**
 * Layout of the log page of the server: every event becomes one row of a HTML table.
 */
public class Log4JHTMLTableLayout extends HTMLLayout
{
}
