/*
 * Stand-in for iText 5 com.itextpdf.text.Image, which this project does not use (AGPL).
 * OpenPDF's com.lowagie.text.Image.getInstance does the decoding (JPEG bytes) or wraps an
 * imported page; the result is copied into this subclass so that it has the stand-in type.
 * scaleAbsolute, scalePercent, setAlignment and ALIGN_CENTER are inherited.
 */
package com.itextpdf.text;

import java.io.IOException;

import com.lowagie.text.pdf.PdfTemplate;

public class Image extends com.lowagie.text.Image {

    /**
     * Copies an OpenPDF image. OpenPDF also calls this, by reflection, whenever it copies an image
     * (for instance when a cell holding one is added to a table), so it must stay public.
     */
    public Image(com.lowagie.text.Image image) {
        super(image);
    }

    /** An image from the bytes of an image file (JPEG, PNG, GIF, BMP...). */
    public static Image getInstance(byte[] imgb) throws IOException {
        return new Image(com.lowagie.text.Image.getInstance(imgb));
    }

    /** An image that draws the given template, e.g. a page from PdfWriter.getImportedPage. */
    public static Image getInstance(PdfTemplate template) {
        return new Image(com.lowagie.text.Image.getInstance(template));
    }
}
