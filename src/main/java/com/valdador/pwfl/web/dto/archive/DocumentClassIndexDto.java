/*
 * Converts a document class index between its entity and the form's shape. toEntity joins the
 * values list into one string and fromEntity splits it back, and both directions copy each pattern
 * field by field.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * An index of a document class as the index form sends and shows it; the values list is stored joined by ";".
 */
@Getter
@Setter
public class DocumentClassIndexDto {

    private Long id;
    private String name;
    private String type;
    private String description;
    private List<String> values;
    private List<DocumentClassIndexPatternDto> indexPatterns;

    public DocumentClassIndex toEntity() {
        DocumentClassIndex index = new DocumentClassIndex();
        index.setId(id);
        index.setName(name);
        index.setType(type);
        index.setDescription(description);
        // A null list stays null instead of becoming an empty string. For example, ["A","B"] is
        // stored as "A;B", and a value that itself contains ";" comes back as two values.
        index.setValues(values == null ? null : String.join(";", values));
        // Missing patterns become an empty list, not null.
        index.setPatterns(indexPatterns == null ? new ArrayList<>() : indexPatterns.stream()
                .map(p -> new DocumentClassIndexPattern(p.getPattern(), p.getReplacement(), p.getIsRegex()))
                .collect(Collectors.toList()));
        return index;
    }

    public static DocumentClassIndexDto fromEntity(DocumentClassIndex index) {
        DocumentClassIndexDto dto = new DocumentClassIndexDto();
        dto.setId(index.getId());
        dto.setName(index.getName());
        dto.setType(index.getType());
        dto.setDescription(index.getDescription());
        // Null or empty stored values give an empty list. split drops trailing empty strings, so
        // "A;B;" yields [A, B]. Arrays.asList returns a fixed-size list, so adding to it later
        // throws.
        dto.setValues(StringUtils.isEmpty(index.getValues()) ? new ArrayList<>() : Arrays.asList(index.getValues().split(";")));
        // Unlike toEntity, this step relies on the entity's pattern list being non-null.
        dto.setIndexPatterns(index.getPatterns().stream()
                .map(p -> new DocumentClassIndexPatternDto(p.getPattern(), p.getReplacement(), p.getIsRegex()))
                .collect(Collectors.toList()));
        return dto;
    }
}
