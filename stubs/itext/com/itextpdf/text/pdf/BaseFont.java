/*
 * Stand-in for iText 5 com.itextpdf.text.pdf.BaseFont, which this project does not use (AGPL).
 * It holds the font that OpenPDF's com.lowagie.text.pdf.BaseFont.createFont loads; Font hands
 * that one on to OpenPDF.
 */
package com.itextpdf.text.pdf;

import java.io.IOException;

public class BaseFont {
    /** Encoding that addresses the glyphs of a TrueType font by index (horizontal writing). */
    public static final String IDENTITY_H = com.lowagie.text.pdf.BaseFont.IDENTITY_H;

    private final com.lowagie.text.pdf.BaseFont font;

    private BaseFont(com.lowagie.text.pdf.BaseFont font) {
        this.font = font;
    }

    /** Loads the font file at path (e.g. a .ttf) in the given encoding. */
    public static BaseFont createFont(String path, String encoding, boolean embedded) throws IOException {
        return new BaseFont(com.lowagie.text.pdf.BaseFont.createFont(path, encoding, embedded));
    }

    /** The OpenPDF font this one stands for. */
    public com.lowagie.text.pdf.BaseFont getOpenPdfFont() {
        return font;
    }
}
