package com.pritalia.j2db.persistence.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>A connection validator implementation that validates
 * connections by performing a simple query and a next() call on the resulting ResultSet.
 * This will succeed if the query returns any records.</p>
 * 
 */
public class QueryConnectionValidator implements ConnectionValidator
{
	protected String validationQuery = null;
	protected boolean acceptEmptyResult = false;

	/** Create a QueryConnectionValidator with the specified validation query. */
    public QueryConnectionValidator(String validationQuery) {
		this(validationQuery, false);
    }

	/** Create a QueryConnectionValidator with the specified validation query, optionally accepting an empty result from the query. */
    public QueryConnectionValidator(String validationQuery, boolean acceptEmptyResult) {
		this.validationQuery = validationQuery;
		this.acceptEmptyResult = acceptEmptyResult;
    }

	/** Return this validator's query. */
	public String getValidationQuery() {
		return validationQuery;
	}

	/** Set this validator's query. */
	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	/** Return true if we are permitting empty result to be returned by validation query. */
	public boolean getAcceptEmptyResult() {
		return acceptEmptyResult;
	}

	/** Set whether to accept or reject an empty result returned by validation query. */
	public void setAcceptEmptyResult(boolean acceptEmptyResult) {
		this.acceptEmptyResult = acceptEmptyResult;
	}


    public boolean validate(Connection conn) {
        if (conn == null)
            return false;

        try {
			if (conn.isClosed())
				return false;
		}
		catch(SQLException e) {
			Debug.error(e);
			return false;
		}

        if (validationQuery == null || validationQuery.length() == 0)
			return true;

		Statement stmt = null;
		ResultSet rset = null;
        try {
        	stmt = conn.createStatement();
        	rset = stmt.executeQuery(validationQuery);
        	return ((acceptEmptyResult) || (rset.next()));
        }        
        catch(Exception e) {
			Debug.error(e);
            return false;		
        }
        finally {
        	try {if (rset != null) rset.close();} catch(Exception e) {}
        	try {if (stmt != null) stmt.close();} catch(Exception e) {}
        }
    }

}
