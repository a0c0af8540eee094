/*
 * Holds what is known of a client as a serializable bean of plain fields with getters and setters.
 * The copy constructor copies every field; it gives the copy its own infos list but shares the
 * userGroups array and the TimeZone. The solution id and release number start at -1, the other
 * numbers at 0 and the references at null.
 */
package com.pritalia.j2db.dataprocessing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * What the server knows about a client: its id, host, user, open solution and times. Sent by the client at register and on changes.
 */
public class ClientInfo implements Serializable
{
	private String clientId;
	private String hostIdentifier;
	private String hostName;
	private String hostAddress;
	private int applicationType;
	private String userUid;
	private String userName;
	private String[] userGroups;
	/**
	 * Stays -1 until setOpenSolutionId is called.
	 */
	private int openSolutionId = -1;
	private long openSolutionTimestamp;
	private int solutionReleaseNumber = -1;
	private long loginTimestamp;
	private long idleTimestamp;
	private TimeZone timeZone;
	/**
	 * Starts as an empty list, but setInfos can replace it with any list, null included.
	 */
	private List<String> infos = new ArrayList<String>();
	private String specialClientIndentifier;
	private String solutionIntendedToBeLoaded;

	public ClientInfo()
	{
	}

	public ClientInfo(ClientInfo info)
	{
		clientId = info.clientId;
		hostIdentifier = info.hostIdentifier;
		hostName = info.hostName;
		hostAddress = info.hostAddress;
		applicationType = info.applicationType;
		userUid = info.userUid;
		userName = info.userName;
		// The same array is shared, so changing an element of it changes both objects.
		userGroups = info.userGroups;
		openSolutionId = info.openSolutionId;
		openSolutionTimestamp = info.openSolutionTimestamp;
		solutionReleaseNumber = info.solutionReleaseNumber;
		loginTimestamp = info.loginTimestamp;
		idleTimestamp = info.idleTimestamp;
		timeZone = info.timeZone;
		// A null infos list in the source becomes an empty list here, so the copy's list is never
		// null after copying.
		infos = info.infos == null ? new ArrayList<String>() : new ArrayList<String>(info.infos);
		specialClientIndentifier = info.specialClientIndentifier;
		solutionIntendedToBeLoaded = info.solutionIntendedToBeLoaded;
	}

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public String getHostIdentifier()
	{
		return hostIdentifier;
	}

	public void setHostIdentifier(String hostIdentifier)
	{
		this.hostIdentifier = hostIdentifier;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getHostAddress()
	{
		return hostAddress;
	}

	public void setHostAddress(String hostAddress)
	{
		this.hostAddress = hostAddress;
	}

	public int getApplicationType()
	{
		return applicationType;
	}

	public void setApplicationType(int applicationType)
	{
		this.applicationType = applicationType;
	}

	public String getUserUid()
	{
		return userUid;
	}

	public void setUserUid(String userUid)
	{
		this.userUid = userUid;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String[] getUserGroups()
	{
		return userGroups;
	}

	public void setUserGroups(String[] userGroups)
	{
		this.userGroups = userGroups;
	}

	/**
	 * Forgets the logged in user.
	 */
	public void clearUserInfo()
	{
		// Only the user fields are cleared; the client id, host and solution fields keep their
		// values.
		userUid = null;
		userName = null;
		userGroups = null;
	}

	public int getOpenSolutionId()
	{
		return openSolutionId;
	}

	public void setOpenSolutionId(int openSolutionId)
	{
		this.openSolutionId = openSolutionId;
	}

	public long getOpenSolutionTimestamp()
	{
		return openSolutionTimestamp;
	}

	public void setOpenSolutionTimestamp(long openSolutionTimestamp)
	{
		this.openSolutionTimestamp = openSolutionTimestamp;
	}

	public int getSolutionReleaseNumber()
	{
		return solutionReleaseNumber;
	}

	public void setSolutionReleaseNumber(int solutionReleaseNumber)
	{
		this.solutionReleaseNumber = solutionReleaseNumber;
	}

	public long getLoginTimestamp()
	{
		return loginTimestamp;
	}

	public void setLoginTimestamp(long loginTimestamp)
	{
		this.loginTimestamp = loginTimestamp;
	}

	public long getIdleTimestamp()
	{
		return idleTimestamp;
	}

	public void setIdleTimestamp(long idleTimestamp)
	{
		this.idleTimestamp = idleTimestamp;
	}

	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone)
	{
		this.timeZone = timeZone;
	}

	public List<String> getInfos()
	{
		// Returns the live list, so callers add to it directly.
		return infos;
	}

	public void setInfos(List<String> infos)
	{
		// The list is stored as given, not copied.
		this.infos = infos;
	}

	public String getSpecialClientIndentifier()
	{
		return specialClientIndentifier;
	}

	public void setSpecialClientIndentifier(String specialClientIndentifier)
	{
		this.specialClientIndentifier = specialClientIndentifier;
	}

	public String getSolutionIntendedToBeLoaded()
	{
		return solutionIntendedToBeLoaded;
	}

	public void setSolutionIntendedToBeLoaded(String solutionIntendedToBeLoaded)
	{
		this.solutionIntendedToBeLoaded = solutionIntendedToBeLoaded;
	}

	@Override
	public String toString()
	{
		// Null fields show as "null": id "c1", host null, user "ann" gives "c1 null ann".
		return clientId + ' ' + hostName + ' ' + userName;
	}
}
