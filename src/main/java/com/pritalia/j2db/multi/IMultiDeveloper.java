package com.pritalia.j2db.multi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A developer as the multi-developer server sees it (the developer exports itself over RMI).
 */
public interface IMultiDeveloper extends Remote
{
	public String getNickName() throws RemoteException;
}
