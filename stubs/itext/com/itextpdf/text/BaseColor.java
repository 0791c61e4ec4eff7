/*
 * Stand-in for iText 5 com.itextpdf.text.BaseColor, which this project does not use (AGPL).
 * OpenPDF, which does the PDF work here, takes java.awt.Color for colours, so this class is a
 * java.awt.Color and can be handed to OpenPDF as it is.
 */
package com.itextpdf.text;

public class BaseColor extends java.awt.Color {
    private static final long serialVersionUID = 1L;

    public static final BaseColor BLACK      = new BaseColor(0, 0, 0);
    public static final BaseColor DARK_GRAY  = new BaseColor(64, 64, 64);
    public static final BaseColor GRAY       = new BaseColor(128, 128, 128);
    public static final BaseColor LIGHT_GRAY = new BaseColor(192, 192, 192);
    public static final BaseColor RED        = new BaseColor(255, 0, 0);
    public static final BaseColor GREEN      = new BaseColor(0, 255, 0);
    public static final BaseColor BLUE       = new BaseColor(0, 0, 255);
    public static final BaseColor YELLOW     = new BaseColor(255, 255, 0);
    public static final BaseColor MAGENTA    = new BaseColor(255, 0, 255);
    public static final BaseColor CYAN       = new BaseColor(0, 255, 255);

    /** Opaque colour from red, green and blue in 0..255. */
    public BaseColor(int red, int green, int blue) {
        super(red, green, blue);
    }
}
