/*
 * Stand-in for iText 5 com.itextpdf.text.pdf.ColumnText, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.pdf.ColumnText.
 */
package com.itextpdf.text.pdf;

import com.itextpdf.text.Phrase;

public class ColumnText {

    private ColumnText() {
    }

    /** Writes one line of text at (x, y), aligned there by alignment and turned by rotation degrees. */
    public static void showTextAligned(PdfContentByte canvas, int alignment, Phrase phrase,
                                       float x, float y, float rotation) {
        com.lowagie.text.pdf.ColumnText.showTextAligned(canvas, alignment, phrase, x, y, rotation);
    }
}
