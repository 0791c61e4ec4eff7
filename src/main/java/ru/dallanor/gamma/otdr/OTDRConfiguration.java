/*
 * Serializable holder of OTDR settings: display flags, the last file folder and module parameters,
 * and report format and page margins, each field starting from a default.
 */
package ru.dallanor.gamma.otdr;

import java.io.Serializable;

public class OTDRConfiguration implements Serializable {
    /**
     * Changing this value makes previously serialized settings fail to deserialize.
     */
    static final long serialVersionUID = 1L;   //  для синхронизации в Serializable

    public static enum ReportTypes { PDF, JPEG, PNG }
    public static ReportTypes DEFAULT_REPORT_TYPE = ReportTypes.PDF;

    /**
     * Each object copies these defaults into its margin fields when it is created, so changing a
     * default later affects only objects created afterwards.
     */
    public static float DEFAULT_REPORT_MARGIN_LEFT_MM = 15;
    public static float DEFAULT_REPORT_MARGIN_TOP_MM = 15;
    public static float DEFAULT_REPORT_MARGIN_RIGHT_MM = 15;
    public static float DEFAULT_REPORT_MARGIN_BOTTOM_MM = 15;

    /**
     * Margin limits, in millimetres.
     */
    public static float MAX_REPORT_MARGIN_MM = 50;
    public static float MIN_REPORT_MARGIN_MM = 0;

    public boolean isGoogleMapsShown = false;
    public boolean isEvetsTableShown = false;
    public String currentPath = null;               // Текущая папка файлового диалога
    /**
     * Null until set; once set, its class must be serializable or writing this object fails.
     */
    public OTDRModuleParameters prefferedOTDRModuleParameters = null; // Последние настройки
    public boolean keepScreenOn = true;
    public boolean displayEvents = true;
    public boolean isExampleFilesAreCopied = false;

    public ReportTypes reportType = DEFAULT_REPORT_TYPE;
    public boolean appendReportToExistingPdf = true;    // Добавлять отчет к существующему файлу *.pdf

    public float reportMarginLeft_mm = DEFAULT_REPORT_MARGIN_LEFT_MM;
    public float reportMarginTop_mm = DEFAULT_REPORT_MARGIN_TOP_MM;
    public float reportMarginRight_mm = DEFAULT_REPORT_MARGIN_RIGHT_MM;
    public float reportMarginBottom_mm = DEFAULT_REPORT_MARGIN_BOTTOM_MM;


}
