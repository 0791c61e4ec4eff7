/*
 * Stand-in for iText 5 com.itextpdf.text.pdf.PdfPTable, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.pdf.PdfPTable: the widths, spacing,
 * alignment and addCell are inherited.
 */
package com.itextpdf.text.pdf;

public class PdfPTable extends com.lowagie.text.pdf.PdfPTable {

    public PdfPTable(int numColumns) {
        super(numColumns);
    }
}
