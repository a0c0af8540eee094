/*
 * Callback for a loaded Solution in two forms: one receives a concurrent number, the other a
 * separate set of client properties besides the general ones.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Solution;

import java.util.Locale;
import java.util.Properties;

public interface SolutionLoadListener {
  void onSolutionLoad(Solution solution, Properties props, Locale loc, int concurrentNumber,
               String availableReports);
  void onSolutionLoadWithProperties(Solution solution, Properties clientProps, Properties props, Locale loc,
                                    String availableReports);
}
