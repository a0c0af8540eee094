package com.pritalia.j2db.server.servlets;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.server.repository.PritaliaRepositoryDb;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<String>());

	@TerracottaRoot
	private final ClusterCacheNotifier clusterNotifier = new ClusterCacheNotifier();

	public static int mode;
	private static final String[] strings;

	private void importPage(final HttpServletRequest request, PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[1111]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		String contentType = request.getContentType();

		// Only a request whose content type starts with the expected prefix is parsed as an
		// upload; any other request, including one with no content type, gets the form instead.
		if ((contentType != null) && (contentType.startsWith(strings[104])))
		{

			File importFile = null;
			String filePath = null;
			ImportProgressLogger progressLogger = null;
			boolean log_details = false;
			boolean exclude_forms = false;
			boolean exclude_functions = false;
			boolean exclude_valuelists = false;
			boolean exclude_media = false;
			boolean exclude_styles = false;
			boolean exclude_menus = false;
			boolean exclude_relations = false;
			boolean exclude_solution = false;
			boolean exclude_translations = false;
			boolean ignore_database_mirror_changes = false;
			boolean exclude_server = false;
			boolean updateRelativeVersioninSolution = false;
			boolean allowDataModelChanges = false;
			boolean skipDatabaseViewTables = false;
			boolean activate_solution = false;
			String solution = null;
			boolean importFromJar = false;
			int importMode = 0;
			boolean versionIsReleaseNumber = false;
			boolean print_imported = false;
			FileUpload upload = new FileUpload(new DefaultFileItemFactory());

			/* The upload processing */
			try
			{
				Iterator iterator = upload.parseRequest(request).iterator();
				while (iterator.hasNext())
				{
					FileItem item = (FileItem)iterator.next();
					if (item.isFormField())
					{
						if (strings[1120].equals(item.getFieldName()))
						{
							// accepted but not used
						}
						else if (strings[1133].equals(item.getFieldName()))
						{
							// Presence alone sets the flag, whatever its value; a browser leaves
							// unchecked checkboxes out of the submission.
							log_details = item.getString() != null;
						}
						else if (strings[1164].equals(item.getFieldName()))
						{
							exclude_forms = item.getString() != null;
						}
						else if (strings[1116].equals(item.getFieldName()))
						{
							exclude_functions = item.getString() != null;
						}
						else if (strings[485].equals(item.getFieldName()))
						{
							exclude_valuelists = "1".equals(item.getString());
						}
						else if (strings[1150].equals(item.getFieldName()))
						{
							exclude_media = "0".equals(item.getString());
						}
						else if (strings[1151].equals(item.getFieldName()))
						{
							exclude_styles = item.getString() != null;
						}
						else if (strings[1119].equals(item.getFieldName()))
						{
							exclude_menus = item.getString() != null;
						}
						else if (strings[1103].equals(item.getFieldName()))
						{
							exclude_translations = item.getString() != null;
						}
						else if (strings[1162].equals(item.getFieldName()))
						{
							exclude_server = item.getString() != null;
						}
						else if (strings[1106].equals(item.getFieldName()))
						{
							updateRelativeVersioninSolution = item.getString() != null;
						}
						else if (strings[1126].equals(item.getFieldName()))
						{
							ignore_database_mirror_changes = item.getString() != null;
						}
						else if (strings[1141].equals(item.getFieldName()))
						{
							exclude_relations = item.getString() != null;
						}
						else if (strings[1149].equals(item.getFieldName()))
						{
							exclude_solution = item.getString() != null;
						}
						else if (strings[1107].equals(item.getFieldName()))
						{
							importMode = Utils.getAsInteger(item.getString());
						}
						else if (strings[1131].equals(item.getFieldName()))
						{
							versionIsReleaseNumber = item.getString() != null;
						}
						else if (strings[1156].equals(item.getFieldName()))
						{
							activate_solution = item.getString() != null;
						}
						else if (strings[1154].equals(item.getFieldName()))
						{
							allowDataModelChanges = item.getString() != null;
						}
						else if (strings[1102].equals(item.getFieldName()))
						{
							skipDatabaseViewTables = item.getString() != null;
						}
						else if (strings[1104].equals(item.getFieldName()))
						{
							print_imported = item.getString() != null;
						}
						// These two checks stand outside the else-if chain, so they run for every
						// form field.
						if (strings[1157].equals(item.getFieldName()))
						{
							importFromJar = item.getString() != null;
						}
						if (strings[1152].equals(item.getFieldName()))
						{
							solution = item.getString();
						}
					}
					else
					{
						// Process a file upload
						if (strings[1125].equals(item.getFieldName()))
						{
							// The upload is copied to a temporary file because the import engine
							// is given a File.
							importFile = File.createTempFile(strings[1148], strings[1142]);
							item.write(importFile);
							filePath = item.getName();
						}
					}
				}
				// Without a file part nothing is imported and only the page frame is written.
				if (importFile != null)
				{
					IRootObject[] ros = null;

					// The file name comes from the client, so it is escaped before going into the
					// page.
					out.println(strings[1139] + (filePath != null ? " " + escapeHtml(filePath) : "") + strings[1159]);
					out.println(strings[210]);
					// Flushed so the heading reaches the browser before the import, which can run
					// long, starts.
					out.flush();
					try
					{
						// Import modes outside 0 to 2 fall back to 0, so -1 or 5 behave as 0.
						if (importMode < 0 || importMode > 2) importMode = 0;

						progressLogger = new ImportProgressLogger(out, log_details, exclude_forms, exclude_functions, exclude_valuelists, exclude_media,
							exclude_styles, exclude_menus, ignore_database_mirror_changes, exclude_relations, exclude_solution, exclude_translations,
							exclude_server, updateRelativeVersioninSolution, importMode, versionIsReleaseNumber, allowDataModelChanges,
							skipDatabaseViewTables, print_imported);
						progressLogger.setSolutionName(solution);
						IXMLImportEngine importEngine = ApplicationServer.getInstance().createXMLImportEngine(importFile,
							(PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository(), ApplicationServer.getInstance().getDataServer(),
							ApplicationServer.getInstance().getClientId(), progressLogger);
						ros = importEngine.importFromJarFile(
							ApplicationServer.getInstance().createXMLInMemoryImportHandler(importEngine.getVersionInfo(),
								ApplicationServer.getInstance().getDataServer(), ApplicationServer.getInstance().getClientId(), progressLogger,
								(PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository()),
							importFromJar);
						progressLogger.info(strings[1137], 1);

						// Each imported root object gets its new release made active only when the
						// import returned objects and the activation field was sent.
						if (ros != null && activate_solution)
						{
							for (IRootObject ro : ros)
							{
								((PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository()).setRootObjectActiveRelease(ro.getID(),
									ro.getReleaseNumber());
								progressLogger.info(strings[1110] + RepositoryHelper.getObjectTypeName(ro.getTypeID()) + " " + ro.getName() +
									strings[1146] + ro.getReleaseNumber(), 1);
							}
						}
						// Cluster nodes are told about the change only after import and activation
						// both completed, since any exception skips this step.
						if (ApplicationServer.getInstance().isRunningInCluster())
						{
							Debug.trace(strings[1165]);
							clusterNotifier.notifyChange(ApplicationServer.getInstance().getClientHost().getClusterInfo().getNodeId());
						}
					}
					catch (Exception e)
					{
						Debug.error(e);
						// The logger is null only if its constructor threw; then the error reaches
						// the log alone, not the page.
						if (progressLogger != null) progressLogger.info(e.getMessage(), 3);
					}
					finally
					{
						// Printed in finally so the closing markup still goes out when the import
						// throws.
						out.println(strings[31]);
					}
				}
			}
			catch (Exception ex)
			{
				// A failed parse of the upload is only logged; the trailing markup below still
				// closes the page.
				Debug.error(ex);
			}
			finally
			{
				// The temporary copy is deleted on every path, whether the import succeeded, the
				// engine threw or parsing the upload failed, and only after the engine has
				// finished reading it.
				if (importFile != null) importFile.delete();
			}
		}
		else
		{
			out.println(strings[103]);
			out.println(strings[1123]);
			out.println(strings[78]);
			out.println(strings[1129]);
			out.println(strings[78]);
			out.println(strings[1101]);
			out.println(strings[78]);
			out.println(strings[1135] + (ApplicationServer.getInstance().isRunningInCluster() ? strings[1109] : "") + strings[1161]);
			out.println(strings[1163]);
			out.println(strings[1115]);
			out.println(strings[1134]);
			out.println(strings[1122]);
			out.println(strings[1138]);
			out.println(strings[1153]);
			out.println(strings[1160]);
			out.println(strings[1108]);
			out.println(strings[1145]);
			out.println(strings[1121]);
			out.println(strings[1147]);
			out.println(strings[1130]);
			out.println(strings[1136]);
			out.println(strings[1118]);
			out.println(strings[78]);
			out.println(strings[1114]);
			out.println(strings[78]);
			out.println(strings[1113]);
			out.println(strings[1105]);
			out.println(strings[1127]);
			out.println(strings[1128]);
			out.println(strings[78]);
			out.println(strings[1143]);
			out.println(strings[78]);
			out.println(strings[1124]);
			out.println(strings[1144]);
			out.println(strings[1117]);
			out.println(strings[1132]);
			out.println(strings[1155]);
			out.println(strings[1112]);
			out.println(strings[1140]);
			out.println(strings[31]);
			out.println(strings[78]);
			out.println(strings[1158]);
			out.println(strings[8]);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);

	}

	private void printSolutionList(PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[177]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		ITeamRepository server = ApplicationServer.getInstance().getTeamRepository();
		try
		{
			if (server == null)
			{
				throw new RepositoryException(strings[55]);
			}
			RootObjectMetaData[] metaDatas = server.getRootObjectMetaDatasForType(10);
			out.println(strings[172]);
			out.println(strings[179]);
			int i = 0;
			for (; i < metaDatas.length; i++)
			{
				// Rows alternate style by index parity: even rows get strings[180], odd rows
				// strings[178].
				String rowStyle = i % 2 == 0 ? strings[180] : strings[178];
				String solutionName = escapeHtml(metaDatas[i].getName());
				out.println(strings[174]);
				out.print(strings[183] + rowStyle + strings[175] + solutionName);
				out.println(strings[176] + rowStyle + strings[181] + solutionName + strings[173]);
				out.println(strings[184]);
			}
			// one more row after the listed solutions
			String rowStyle = i % 2 == 0 ? strings[180] : strings[178];
			out.println(strings[174]);
			out.print(strings[183] + rowStyle + strings[182]);
			out.println(strings[176] + rowStyle + strings[171]);
			out.println(strings[184]);
			out.println(strings[31]);
		}
		catch (Exception ex)
		{
			out.println(strings[185] + ex.getMessage() + strings[134]);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Replaces the five characters that can end text or a quoted attribute value in HTML; null
	 * stays null. For example, a<b"c becomes a&lt;b&quot;c.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&' :
					sb.append("&amp;");
					break;
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
					break;
				case '"' :
					sb.append("&quot;");
					break;
				// The single quote is escaped too, so values also stay intact inside single-quoted
				// attributes.
				case '\'' :
					sb.append("&#39;");
					break;
				default :
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
