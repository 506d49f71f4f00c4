package com.valdador.pwfl.export.extension;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The kinds of export file, each with its file name suffix and workbook.
 */
@AllArgsConstructor
public enum ExportExtension {
    XLSX("xlsx", XSSFWorkbook::new),
    XLS("xls", HSSFWorkbook::new);

    @Getter
    private final String extension;

    private final Supplier<Workbook> workbook;

    public Workbook newWorkbook() {
        return workbook.get();
    }
}
