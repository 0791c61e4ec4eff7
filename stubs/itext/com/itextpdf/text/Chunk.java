/*
 * Stand-in for iText 5 com.itextpdf.text.Chunk, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.Chunk; getWidthPoint is inherited. A tab in
 * the text shows as a space, which OpenPDF would drop (see shown).
 */
package com.itextpdf.text;

public class Chunk extends com.lowagie.text.Chunk {

    public Chunk(String content, Font font) {
        super(shown(content), font);
    }

    /** The text as it is handed on to OpenPDF: a tab becomes a space. */
    static String shown(String text) {
        return null == text ? null : text.replace('\t', ' ');
    }
}
