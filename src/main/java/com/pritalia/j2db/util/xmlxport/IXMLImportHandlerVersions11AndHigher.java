/*
 * Callback interface that an import engine drives while it reads an export file. Most steps take
 * the shared ImportInfo, and the steps for one root object also take a RootObjectImportInfo.
 * startImport, the two database info steps, executePreImport, importingDone and importingFailed
 * all share one ImportTransactable.
 */
package com.pritalia.j2db.util.xmlxport;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;

import com.pritalia.j2db.persistence.I18NUtil;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ISupportChilds;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.PritaliaException;

/**
 * Stores what an import engine reads from an export file (xml version 11 and higher): root objects, blobs, database info,
 * revisions, security and users, in the repository and the databases.
 */
public interface IXMLImportHandlerVersions11AndHigher
{
	IXMLImportUserChannel getUserChannel();

	void startImport(ImportTransactable importTransactable) throws RepositoryException;

	void importBlobs(JarFile jarFile, List<String> blobs, ImportInfo importInfo, Map<String, byte[]> blobChecksums) throws IOException, RepositoryException,
		NoSuchAlgorithmException;

	/**
	 * It returns nothing, so the chosen id can reach the caller only through the ImportInfo or
	 * RootObjectImportInfo passed in. The same holds for getRootObjectNameForImport.
	 */
	void getRootObjectIdForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException;

	void getRootObjectNameForImport(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws RepositoryException;

	int getObjectId(boolean isCleanImport, String uuid) throws RepositoryException;

	String getPropertyValue(String propertyValue);

	IPersist loadDeletedObjectByElementId(IRootObject rootObject, int elementId, ISupportChilds parent) throws RepositoryException, IllegalAccessException,
		IntrospectionException, InvocationTargetException;

	void addSubstitutionName(ImportInfo importInfo, String substitutionName, RootObjectImportInfo rootObjectImportInfo, int typeId);

	void checkDatabaseInfo(ImportInfo importInfo, ImportTransactable importTransactable) throws RepositoryException;

	/**
	 * It declares plain Exception, so callers must be ready for any checked exception here, as
	 * with handleI18NImport.
	 */
	void importDatabaseInfo(ImportInfo importInfo, ImportTransactable importTransactable) throws Exception;

	void importRevisionInfo(ImportInfo importInfo) throws RepositoryException;

	IRootObject importRootObject(RootObjectImportInfo rootObjectImportInfo) throws IllegalAccessException, IntrospectionException, InvocationTargetException,
		RepositoryException;

	void importSecurityInfo(ImportInfo importInfo, RootObjectImportInfo rootObjectImportInfo) throws PritaliaException;

	void importUserInfo(Set<UserInfo> userInfo);

	void importMetaData(ImportInfo importInfo);

	void importSampleData(JarFile jarFile, ImportInfo importInfo);

	/**
	 * executePreImport and importingDone both receive the newly built root objects together with
	 * the transaction.
	 */
	void executePreImport(ImportInfo importInfo, IRootObject[] newRootObjects, ImportTransactable importTransactable) throws RepositoryException;

	void importingDone(ImportInfo importInfo, IRootObject[] newRootObjects, ImportTransactable importTransactable) throws RepositoryException;

	/**
	 * Receives the exception that ended the import along with the same ImportTransactable, so the
	 * handler sees both the cause and the transaction state.
	 */
	void importingFailed(ImportInfo importInfo, ImportTransactable importTransactable, Exception ex);

	void setStyleActiveRelease(IRootObject[] objectsLoadedOnImport) throws RepositoryException;

	void checkMovedObjects(ImportInfo importInfo) throws RepositoryException, SQLException;

	/**
	 * @return true when i18n messages can be stored (there is a data server and a client to store them with)
	 */
	boolean checkI18NStorage();

	/**
	 * The messages arrive in a TreeMap, so they are sorted by key; serverName and tableName name
	 * where they go.
	 */
	void handleI18NImport(ImportInfo importInfo, String serverName, String tableName, TreeMap<String, I18NUtil.MessageEntry> messages) throws Exception;
}
