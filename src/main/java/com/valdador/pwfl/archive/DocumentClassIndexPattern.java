package com.valdador.pwfl.archive;

import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A pattern of an index: text (or a regular expression) and what replaces it.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassIndexPattern {

    private String pattern;

    private String replacement;

    private Boolean isRegex;
}
