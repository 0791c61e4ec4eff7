/*
 * Stand-in for iText 5 com.itextpdf.text.pdf.PdfWriter, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.pdf.PdfWriter: getImportedPage,
 * getPageSize, setPageEvent and getPageNumber are inherited.
 */
package com.itextpdf.text.pdf;

import java.io.OutputStream;

import com.itextpdf.text.Document;
import com.lowagie.text.pdf.PdfDocument;

public class PdfWriter extends com.lowagie.text.pdf.PdfWriter {

    private PdfWriter(PdfDocument pdf, OutputStream os) {
        super(pdf, os);
        // the direct content gets the stand-in type that getDirectContent returns
        directContent = new PdfContentByte(this);
    }

    /** A writer that writes what is added to document, as PDF, to os. */
    public static PdfWriter getInstance(Document document, OutputStream os) {
        PdfDocument pdf = new PdfDocument();
        pdf.setTextRenderingOptions(document.getTextRenderingOptions());
        document.addDocListener(pdf);
        PdfWriter writer = new PdfWriter(pdf, os);
        pdf.addWriter(writer);
        return writer;
    }

    /** The content drawn over the page content, e.g. for headers and footers. */
    @Override
    public PdfContentByte getDirectContent() {
        return (PdfContentByte) super.getDirectContent();
    }
}
