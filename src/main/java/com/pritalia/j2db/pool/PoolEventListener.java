package com.pritalia.j2db.pool;

import java.sql.SQLException;

/**
 * Pool event listener.
 * 
 *  
 */
public interface PoolEventListener
{

	/**
	 * Called when an object is to be checked out (borrow form pool).
	 * 
	 * @param conn
	 */
	public void onCheckOut(DatabaseConnection conn);

	/**
	 * Called when an object is to be checked in. (returned to pool).
	 * 
	 * @param conn
	 */
	public void onCheckIn(DatabaseConnection conn);

	/**
	 * Called on object creation.
	 * 
	 * @param conn
	 */
	public void onCreate(DatabaseConnection conn);
	
	/**
	 * Called on object destruction.
	 * 
	 * @param conn
	 */
	public void onDestroy(DatabaseConnection conn);

	/**
	 * Called when client checks out.
	 * After init, borrowObject and destroy on the underlying pool.
	 * 
	 * @param conn
	 */
	public void onActivate(DatabaseConnection conn);

	/**
	 * Called when client checks in.
	 * After return, close (return to pool) or release (direct destroy on underlying pool) on the underlying pool.
	 * 
	 * @param conn
	 */
	public void onPassivate(DatabaseConnection conn);
	
	/**
	 * Called on validation of the connection when checked out.
	 * After validate on the underlying pool.
	 * 
	 * @param conn
	 */
	public void onValidate(DatabaseConnection conn);

	/**
	 * Called when failed to connect.
	 * 
	 * @param conn
	 * @param e
	 */
	public void onError(DatabaseConnection conn, SQLException e);
}
