/*
 * Stand-in for iText 5 com.itextpdf.text.Paragraph, which this project does not use (AGPL).
 * The work is handed on to OpenPDF's com.lowagie.text.Paragraph: setAlignment and setFont are
 * inherited. A tab in the text shows as a space, which OpenPDF would drop (Chunk.shown).
 */
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph {
    private static final long serialVersionUID = 1L;

    public Paragraph() {
        super();
    }

    public Paragraph(String string, Font font) {
        super(Chunk.shown(string), font);
    }

    /**
     * Adds an element. A paragraph added to this one stays a paragraph of its own, with its own
     * alignment; OpenPDF alone would merge its text into this paragraph.
     */
    @Override
    public boolean add(com.lowagie.text.Element element) {
        if (element instanceof com.lowagie.text.Paragraph) {
            addSpecial(element);
            return true;
        }
        return super.add(element);
    }
}
