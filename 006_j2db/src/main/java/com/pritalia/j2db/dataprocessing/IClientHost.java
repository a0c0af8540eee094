package com.pritalia.j2db.dataprocessing;

import java.rmi.RemoteException;

public interface IClientHost extends ILockServer
{
	public int getActiveClientCount(int openSolutionID) throws RemoteException;

	public int getClientCountForInfo(String info) throws RemoteException;

	public void pushClientInfo(String clientId, ClientInfo info) throws RemoteException;

	public Object[] register(String user_uid, IUserClient usr) throws RemoteException;

	public String[] getLicenseNames() throws RemoteException;

	public void logMessage(String message) throws RemoteException;

	public boolean isInGlobalMaintenanceMode() throws RemoteException;

	public void setGlobalMaintenanceMode(boolean enable) throws RemoteException;

	public boolean isInServerMaintenanceMode() throws RemoteException;

	public void setServerMaintenanceMode(boolean enable) throws RemoteException;
}
