/*
 * Stand-in for iText 5 com.itextpdf.text.Font, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.Font: the style constants NORMAL, BOLD,
 * ITALIC, BOLDITALIC, getSize and setColor (a BaseColor is a java.awt.Color) are inherited.
 */
package com.itextpdf.text;

import com.itextpdf.text.pdf.BaseFont;

public class Font extends com.lowagie.text.Font {

    /** The built-in font families, mapped to OpenPDF's family numbers. */
    public enum FontFamily {
        HELVETICA(com.lowagie.text.Font.HELVETICA);

        private final int code;

        FontFamily(int code) {
            this.code = code;
        }
    }

    public Font(BaseFont baseFont, float size, int style, BaseColor color) {
        super(baseFont.getOpenPdfFont(), size, style, color);
    }

    public Font(FontFamily family, float size, int style, BaseColor color) {
        super(family.code, size, style, color);
    }
}
