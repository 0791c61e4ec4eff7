/*
 * Stand-in for iText 5 com.itextpdf.text.Chunk, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.Chunk; getWidthPoint is inherited. A tab in
 * the text shows as a space, which OpenPDF would drop.
 */
package com.itextpdf.text;

public class Chunk extends com.lowagie.text.Chunk {

    public Chunk(String content, Font font) {
        super(null == content ? null : content.replace('\t', ' '), font);
    }
}
