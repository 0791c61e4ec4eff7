/*
 * Stand-in for iText 5 com.itextpdf.text.Chunk, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.Chunk; getWidthPoint is inherited.
 */
package com.itextpdf.text;

public class Chunk extends com.lowagie.text.Chunk {

    public Chunk(String content, Font font) {
        super(content, font);
    }
}
