package com.talrarex.database.files;

import com.valdador.pwfl.database.DBUtils;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * A search of the archive's files by class, file ids and index values, among the classes the user may read
 * (all classes when no user is named). With the rights level 1 (a right held only in part) only the files that meet
 * the condition ("index_&lt;id&gt;=value") of one of the user's or his groups' protections of their class are found.
 */
public class DocumentSearch {

	private static final Pattern CONDITION = Pattern.compile("index_(\\d+)=(.*)");

	private final String userName;
	private final int rights;
	private final StringBuilder where = new StringBuilder(" where 1=1");
	private final List<Object> params = new ArrayList<>();

	public DocumentSearch(String userName, int rights) {
		this.userName = userName;
		this.rights = rights;
	}

	public void addDocClassRestriction(String docClassId) {
		where.append(" and f.docClassId = ?");
		params.add(Long.valueOf(docClassId));
	}

	public void addFileIdInRestriction(Long[] fileIds) {
		where.append(" and f.id in (").append(String.join(",", Collections.nCopies(fileIds.length, "?"))).append(")");
		Collections.addAll(params, (Object[]) fileIds);
	}

	public void addIndexRestriction(Long indexId, String value) {
		where.append(" and exists (select 1 from pwfl_file_index i where i.fileId = f.id and i.indexId = ? and i.indexValue = ?)");
		params.add(indexId);
		params.add(value);
	}

	public long count() throws SQLException {
		return documents().size();
	}

	/** the files found, oldest first */
	public ArrayList<DocumentData> documents() throws SQLException {
		ArrayList<DocumentData> found = new ArrayList<>();
		String sql = "select f.id, f.fileName, f.description, f.docClassId from pwfl_file f" + where + " order by f.id";
		try (Connection connection = DBUtils.connectToDB();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				statement.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					long docClassId = rs.getLong(4);
					if (userName == null || Authorization.checkRight("System.Archive.DocClasses." + docClassId + ".read", userName, false, false) != -1
							&& (rights != 1 || protectionMet(connection, rs.getLong(1), docClassId))) {
						DocumentData document = new DocumentData(rs.getLong(1), rs.getString(2), rs.getString(3), docClassId);
						document.setLDocumentRights(userName == null ? 0 : granted(docClassId, "delete") | granted(docClassId, "modify") << 2);
						found.add(document);
					}
				}
			}
		}
		return found;
	}

	/** 1 when the user holds the right on the class, else 0 (the bits of DocumentData's rights) */
	private long granted(long docClassId, String right) throws SQLException {
		return Authorization.checkRight("System.Archive.DocClasses." + docClassId + "." + right, userName, false, false) == 0 ? 1 : 0;
	}

	private boolean protectionMet(Connection connection, long fileId, long docClassId) throws SQLException {
		List<String> groups = Authorization.GetGroups(connection, userName);
		for (Map<String, Object> protection : DBManagement.query("select userId, isGroup, condition from pwfl_doc_protection where docClassId = ?", docClassId)) {
			Matcher condition = CONDITION.matcher(String.valueOf(protection.get("condition")));
			if (((Boolean) protection.get("isgroup") ? groups.contains(protection.get("userid")) : userName.equals(protection.get("userid")))
					&& condition.matches() && !DBManagement.query("select 1 from pwfl_file_index where fileId = ? and indexId = ? and indexValue = ?",
							fileId, Long.valueOf(condition.group(1)), condition.group(2)).isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
