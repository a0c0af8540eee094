/*
 * Orders edited records so that a record whose related found set hangs below another edited record
 * comes after that record. compare walks the parent records of each side's found set, and then the
 * parents of those records' found sets, looking for the other record by identity. Pairs from the
 * same found set, or with no ancestor link, compare as 0.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class EditRecordComparator implements Comparator<EditedRecord>
{
	final EditRecordList editRecordList;

	EditRecordComparator(EditRecordList editRecordList)
	{
		this.editRecordList = editRecordList;
	}

	public int compare(EditedRecord r1, EditedRecord r2)
	{
		FoundSet foundset1 = r1.getFoundSet();
		FoundSet foundset2 = r2.getFoundSet();
		// Records in the same found set always compare as 0, and so does a found set without a
		// relation name that is checked only from the other side.
		if (foundset1 != foundset2)
		{

			if (foundset1.getRelationName() != null)
			{
				ArrayList fsList = new ArrayList();
				fsList.add(foundset1);
				if (isAncestor(r2.getRecord(), foundset1.getParents(), fsList))
				{
					// r2 is reached through r1's chain of parents, so r1 sorts after r2; the
					// mirrored case below gives -1.
					return 1;
				}
			}
			if (foundset2.getRelationName() != null)
			{
				ArrayList fsList = new ArrayList();
				fsList.add(foundset2);
				if (isAncestor(r1.getRecord(), foundset2.getParents(), fsList))
				{
					return -1;
				}
			}
		}
		return 0;

	}


	private boolean isAncestor(Record rec, List<IRecord> parentRecs, List<IFoundSet> alreadyTraversedFoundSets)
	{
		for (int i = 0; i < parentRecs.size(); i++)
		{
			IRecord rec2 = (IRecord)parentRecs.get(i);
			if (rec == rec2) return true;
			else
			{
				IFoundSet recfs = rec2.getParentFoundSet();
				// The traversed list keeps each found set from being walked twice, so a cycle of
				// parents ends the search instead of recursing forever.
				if (!alreadyTraversedFoundSets.contains(recfs))
				{
					alreadyTraversedFoundSets.add(recfs);
					if (isAncestor(rec, ((FoundSet)recfs).getParents(), alreadyTraversedFoundSets)) return true;
				}
			}
		}
		return false;
	}
}
