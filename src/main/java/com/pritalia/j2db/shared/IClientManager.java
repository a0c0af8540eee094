/*
 * Declares integer result codes for client registration, with zero for success and distinct codes
 * for failures.
 */
package com.pritalia.j2db.shared;

public interface IClientManager
{
	public static final int REGISTER_OK = 0;
	public static final int REGISTER_FAILED_NO_MORE_LICENCES = 1;
	public static final int REGISTER_FAILED_MAINTENANCE_MODE = 2;
	public static final int REGISTER_FAILED_SELF_UNREGISTER  = 3;

}
