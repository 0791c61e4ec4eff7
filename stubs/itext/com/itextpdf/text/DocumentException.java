/*
 * Stand-in for iText 5 com.itextpdf.text.DocumentException, which this project does not use
 * (AGPL). It is OpenPDF's com.lowagie.text.DocumentException, which OpenPDF throws; that one is
 * unchecked, so "throws DocumentException" clauses need no caller to catch it.
 */
package com.itextpdf.text;

public class DocumentException extends com.lowagie.text.DocumentException {
    private static final long serialVersionUID = 1L;
}
