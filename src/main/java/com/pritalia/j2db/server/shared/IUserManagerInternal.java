package com.pritalia.j2db.server.shared;

/**
 * Server side checks on the user manager that are not offered to the clients.
 */
public interface IUserManagerInternal
{
	public boolean checkIfAdministratorsAreAvailable(String clientId);

	public boolean checkIfUserIsAdministrator(String clientId, String userUid);
}
