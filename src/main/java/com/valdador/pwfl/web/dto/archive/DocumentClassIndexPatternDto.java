package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A pattern of an index in the index form.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassIndexPatternDto {

    private String pattern;
    private String replacement;
    private Boolean isRegex;
}
