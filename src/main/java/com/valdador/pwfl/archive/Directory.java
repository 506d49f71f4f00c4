package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A watched directory, below its root directory (null for a root).
 */
@Getter
@AllArgsConstructor
public class Directory {

    private Long id;
    private String directoryName;
    private Directory rootDir;
}
