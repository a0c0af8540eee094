/*
 * Declares a single query that returns the developer registration text.
 */
package com.pritalia.j2db.server.starter;

public interface ILicenseManager
{
	String getDeveloperRegistrationText();
}
