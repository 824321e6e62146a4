/*
 * Stores one lock-opening result per row: the site's remote id, the moment the report was created
 * and the extra data bytes from the lock's response. DataBaseHelper saves, lists and deletes these
 * rows, and toJson turns one into an object with SiteID, Timestamp and OpeningsData keys.
 */
package com.solravex.tesalocklibrary;

import com.bratevio.bluetoothlowenergy.hexUtil.HexManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "DatabaseSiteOpeningReports")
class DatabaseSiteOpeningReport {

    /**
     * UTC with a literal 'Z', in ASCII digits whatever the device's locale. The formatter is
     * shared, so toJson synchronizes on it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "site_id", canBeNull = false)
    private String siteId;
    
    /**
     * Stored as epoch milliseconds; toJson renders it in the UTC pattern.
     */
    @DatabaseField(columnName = "Timestamp", dataType = DataType.DATE_LONG, canBeNull = false)
    private Date reportDate;

    @DatabaseField(columnName = "OpenResponseData", dataType = DataType.BYTE_ARRAY)
    private byte[] receivedMessage;

    @Deprecated
    DatabaseSiteOpeningReport(){}

    DatabaseSiteOpeningReport(String siteId, LockOpenResponse openResponse){
        this.siteId = siteId;
        // Set to the current time when the report is built, not when it is saved.
        reportDate = new Date();
        receivedMessage = openResponse.getExtraData();
    }

    JSONObject toJson(){
        JSONObject successfulReport = new JSONObject();
        // If a put fails, the partly filled object is still returned.
        try{
            successfulReport.put("SiteID", siteId);
            synchronized (dateFormat) {
                successfulReport.put("Timestamp", dateFormat.format(reportDate));
            }
            // The response bytes go out as text produced by HexManager.
            successfulReport.put("OpeningsData", HexManager.byteArrayToString(receivedMessage));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return successfulReport;
    }
}
