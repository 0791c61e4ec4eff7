/*
 * Stand-in for iText 5 com.itextpdf.text.pdf.PdfReader, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.pdf.PdfReader; getNumberOfPages is
 * inherited.
 */
package com.itextpdf.text.pdf;

import java.io.IOException;

public class PdfReader extends com.lowagie.text.pdf.PdfReader {

    /** Reads a whole PDF file held in memory. */
    public PdfReader(byte[] pdfIn) throws IOException {
        super(pdfIn);
    }
}
