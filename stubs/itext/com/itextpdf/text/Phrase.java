/*
 * Stand-in for iText 5 com.itextpdf.text.Phrase, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.Phrase. A tab in the text shows as a space,
 * which OpenPDF would drop (Chunk.shown).
 */
package com.itextpdf.text;

public class Phrase extends com.lowagie.text.Phrase {
    private static final long serialVersionUID = 1L;

    public Phrase(String string, Font font) {
        super(Chunk.shown(string), font);
    }
}
