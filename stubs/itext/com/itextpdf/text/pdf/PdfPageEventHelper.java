/*
 * Stand-in for iText 5 com.itextpdf.text.pdf.PdfPageEventHelper, which this project does not use
 * (AGPL). OpenPDF calls its own onEndPage with its own writer and document types; that call is
 * passed on to onEndPage(PdfWriter, Document) of this package, which subclasses override.
 */
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

public class PdfPageEventHelper extends com.lowagie.text.pdf.PdfPageEventHelper {

    /**
     * Called by OpenPDF when a page ends. The writer is the stand-in one that the event was
     * registered on. The document OpenPDF passes is its internal one, which holds the geometry of
     * the page that ends; a stand-in Document with that page size and those margins is passed on.
     */
    @Override
    public void onEndPage(com.lowagie.text.pdf.PdfWriter writer, com.lowagie.text.Document document) {
        onEndPage((PdfWriter) writer, new Document(document.getPageSize(), document.leftMargin(),
                document.rightMargin(), document.topMargin(), document.bottomMargin()));
    }

    /** Called when a page ends; does nothing unless overridden. */
    public void onEndPage(PdfWriter writer, Document document) {
    }
}
