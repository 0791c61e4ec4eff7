/*
 * Stand-in for iText 5 com.itextpdf.text.pdf.PdfContentByte, which this project does not use
 * (AGPL). It is OpenPDF's com.lowagie.text.pdf.PdfContentByte; PdfWriter makes its direct
 * content one of these.
 */
package com.itextpdf.text.pdf;

public class PdfContentByte extends com.lowagie.text.pdf.PdfContentByte {

    PdfContentByte(com.lowagie.text.pdf.PdfWriter writer) {
        super(writer);
    }
}
