/*
 * Stand-in for iText 5 com.itextpdf.text.PageSize, which this project does not use (AGPL).
 * The sizes are OpenPDF's com.lowagie.text.PageSize ones.
 */
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

public class PageSize {
    /** 210 x 297 mm, in points. */
    public static final Rectangle A4 = com.lowagie.text.PageSize.A4;

    private PageSize() {
    }
}
