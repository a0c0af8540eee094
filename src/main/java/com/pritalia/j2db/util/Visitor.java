package com.pritalia.j2db.util;

import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * Visitor as the util classes name it: the same role as {@link IVisitor}, the returned object replaces the visited one.
 */
public interface Visitor extends IVisitor
{
}
