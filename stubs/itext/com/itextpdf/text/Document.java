/*
 * Stand-in for iText 5 com.itextpdf.text.Document, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.Document: open, add, newPage, close,
 * setMargins, the metadata calls and left/right/bottom/getPageSize are inherited.
 */
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {

    public Document(com.lowagie.text.Rectangle pageSize, float marginLeft, float marginRight,
                    float marginTop, float marginBottom) {
        super(pageSize, marginLeft, marginRight, marginTop, marginBottom);
    }
}
