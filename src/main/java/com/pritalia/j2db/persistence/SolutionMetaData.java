package com.pritalia.j2db.persistence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import com.pritalia.j2db.util.UUID;

/**
 * Meta data of a solution: beside the root object data, the solution type (flags), the protection password hash and
 * whether users must log in.
 */
public class SolutionMetaData extends RootObjectMetaData
{
	private static final long serialVersionUID = 1L;

	/* solution type flags */
	public static final int SOLUTION = 1;
	public static final int MODULE = 2;
	public static final int WEB_CLIENT_ONLY = 4;
	public static final int SMART_CLIENT_ONLY = 8;
	public static final int LOGIN_SOLUTION = 16;
	/** A solution that authenticates users of other solutions. */
	public static final int AUTHENTICATOR = 32;
	/** A solution run before an import. */
	public static final int PRE_IMPORT_HOOK = 64;
	/** A solution run after an import. */
	public static final int POST_IMPORT_HOOK = 128;

	private int solutionType = SOLUTION;
	private String protectionPassword;
	private boolean mustAuthenticate = false;

	public SolutionMetaData(int rootObjectId, UUID rootObjectUuid, String name, int objectTypeId, int activeRelease, int latestRelease)
	{
		super(rootObjectId, rootObjectUuid, name, objectTypeId, activeRelease, latestRelease);
		this.protectionPassword = calculateProtectionPasswordHash(null);
	}

	/** false for a solution that an import may not replace (one that a deployed web application brings) */
	private boolean canOverride = true;

	public void setCanOverride(boolean canOverride)
	{
		this.canOverride = canOverride;
	}

	public int getSolutionType()
	{
		return solutionType;
	}

	public void setSolutionType(int solutionType)
	{
		this.solutionType = solutionType;
		flagChanged();
	}

	public String getProtectionPassword()
	{
		return protectionPassword;
	}

	public void setProtectionPassword(String protectionPassword)
	{
		this.protectionPassword = protectionPassword;
		flagChanged();
	}

	public boolean getMustAuthenticate()
	{
		return mustAuthenticate;
	}

	public void setMustAuthenticate(boolean mustAuthenticate)
	{
		this.mustAuthenticate = mustAuthenticate;
		flagChanged();
	}

	/**
	 * @return true when the stored hash is that of the given password
	 */
	public boolean isProtectionPassword(String password)
	{
		return calculateProtectionPasswordHash(password).equals(protectionPassword);
	}

	/**
	 * @return the hash of the given password for this solution (null for no password)
	 */
	public String calculateProtectionPasswordHash(String password)
	{
		return calculateProtectionPasswordHash(getName(), getRootObjectUuid() == null ? null : getRootObjectUuid().toString(), password);
	}

	/**
	 * @return the hash of the password (null for no password) of the solution with the given name and UUID
	 */
	public static String calculateProtectionPasswordHash(String name, String uuid, String password)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			if (name != null) md.update(name.getBytes(StandardCharsets.UTF_8));
			md.update((byte)0);
			if (uuid != null) md.update(uuid.getBytes(StandardCharsets.UTF_8));
			md.update((byte)0);
			if (password != null) md.update(password.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(md.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Same as {@link #calculateProtectionPasswordHash(String, String, String)}.
	 */
	public static String calculateProtectionPasswordHash2(String name, String uuid, String password)
	{
		return calculateProtectionPasswordHash(name, uuid, password);
	}

	public static boolean isPreImportHook(IRootObject rootObject)
	{
		return rootObject instanceof Solution && (((Solution)rootObject).getSolutionType() & PRE_IMPORT_HOOK) != 0;
	}

	public static boolean isPostImportHook(IRootObject rootObject)
	{
		return rootObject instanceof Solution && (((Solution)rootObject).getSolutionType() & POST_IMPORT_HOOK) != 0;
	}

	/**
	 * A hook is told by its solution type; a name alone does not tell, so this is false.
	 */
	public static boolean isPreImportHook(String solutionName)
	{
		return false;
	}

	public static boolean isImportHook(SolutionMetaData metaData)
	{
		return metaData != null && (metaData.getSolutionType() & (PRE_IMPORT_HOOK | POST_IMPORT_HOOK)) != 0;
	}
}
