package com.pritalia.j2db.persistence;

/**
 * Holds a set of names for its owner.
 * 
 */
class NameHolder
{

	final NameHolderOwner owner;
	String firstName;
	String secondName;
	String thirdName;
	String fourthName;
	String fifthName;


	NameHolder(NameHolderOwner owner)
	{
		this.owner = owner;
		this.firstName = null;
		this.secondName = null;
		this.thirdName = null;
		this.fourthName = null;
		this.fifthName = null;
	}

}
