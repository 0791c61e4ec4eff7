/*
 * Stand-in for iText 5 com.itextpdf.text.Element, which this project does not use (AGPL).
 * Only the alignment constants are used; they are OpenPDF's com.lowagie.text.Element ones.
 */
package com.itextpdf.text;

public interface Element extends com.lowagie.text.Element {
}
