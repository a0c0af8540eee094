/*
 * Getter and setter pair for an element's tab sequence number.
 */
package com.pritalia.j2db.persistence;

public interface TabSequenced
{
	public int getTabSeq();

	public void setTabSeq(int tabseq);
}
