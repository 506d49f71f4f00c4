/*
 * Runs an archive search as the user logged in on the session. It opens a DocumentSearch, adds a
 * class restriction and one restriction per index entry when these are given, and maps each found
 * document to a DocumentDto.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.database.files.DocumentSearch;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * A search of the archive: the documents of a class whose index values ({indexId: value}) equal those given.
 */
@Getter
@Setter
public class DocumentFilters {

    private Long documentClassId;
    private Map<Long, String> indexes;

    public List<DocumentDto> resolve() throws SQLException {
        // The session's user name goes into the search, so the results depend on who is logged in.
        DocumentSearch search = new DocumentSearch(SessionUtils.getLoggedUserName(), 0);
        // With no class and no indexes, the search runs without restrictions of either kind.
        if (documentClassId != null) {
            search.addDocClassRestriction(documentClassId.toString());
        }
        if (indexes != null) {
            indexes.forEach(search::addIndexRestriction);
        }
        return search.documents().stream().map(d -> new DocumentDto(d.getLFileId(), d.getFileName(), d.getDescription(),
                d.getDocClassId())).collect(Collectors.toList());
    }
}
