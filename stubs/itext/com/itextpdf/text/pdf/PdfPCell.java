/*
 * Stand-in for iText 5 com.itextpdf.text.pdf.PdfPCell, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.pdf.PdfPCell: the border constants,
 * disableBorderSide, setFixedHeight, setPhrase, addElement and the alignments are inherited.
 */
package com.itextpdf.text.pdf;

import com.itextpdf.text.Image;

public class PdfPCell extends com.lowagie.text.pdf.PdfPCell {

    public PdfPCell() {
        super();
    }

    /** A cell showing the image at its own size. */
    public PdfPCell(Image image) {
        super(image);
    }
}
