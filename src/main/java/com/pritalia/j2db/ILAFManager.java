package com.pritalia.j2db;

import java.util.List;

import javax.swing.UIManager;

/**
 * The look and feels a client can choose from.
 */
public interface ILAFManager
{
	List<UIManager.LookAndFeelInfo> getLAFInfos();
}
