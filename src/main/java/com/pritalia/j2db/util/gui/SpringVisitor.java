package com.pritalia.j2db.util.gui;

/**
 * What a SizeExpression tree can be checked against (the layout that owns the expressions).
 */
interface SpringVisitor
{
}
