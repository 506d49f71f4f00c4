/*
 * Writes an ExportModel to the stream as a one-sheet workbook of the chosen kind, column by
 * column. Each column's header goes on the second row and its values below it, so value r of
 * column c lands in row r + 2, cell c. Columns may differ in length, because cell creates each row
 * on first need.
 */
package com.valdador.pwfl.export.service;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Service;

/**
 * Writes an export as a spreadsheet: the title in the first row, the headers in the second,
 * then one row per value.
 */
@Service
public class ExportService {

    public void export(ExportModel model, ExportExtension extension, OutputStream out) throws IOException {
        // The try-with-resources closes the workbook after it has been written to the stream.
        try (Workbook workbook = extension.newWorkbook()) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue(model.getTitle());
            List<ExportColumn> columns = model.getColumns();
            for (int c = 0; c < columns.size(); c++) {
                List<?> values = columns.get(c).getValues();
                cell(sheet, 1, c).setCellValue(columns.get(c).getName());
                for (int r = 0; r < values.size(); r++) {
                    // A null value becomes an empty cell, and any other value is written as its
                    // toString text.
                    cell(sheet, r + 2, c).setCellValue(values.get(r) == null ? "" : values.get(r).toString());
                }
            }
            workbook.write(out);
        }
    }

    private org.apache.poi.ss.usermodel.Cell cell(Sheet sheet, int row, int column) {
        // After the first column, most rows already exist; the row is reused so that the cells
        // earlier columns wrote on it are kept.
        Row sheetRow = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
        return sheetRow.createCell(column);
    }
}
