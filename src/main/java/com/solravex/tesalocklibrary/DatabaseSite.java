/*
 * Maps one remote site to a row of the sites table, holding its names, open and ota keys, validity
 * dates, cross script, logo and the timestamps of its last notifications. Notification JSON is
 * merged through updateFromJson, which importSiteCards calls only after isNewerNotification
 * passes. updateFromJson reports whether any stored value changed, so the caller knows to save.
 * Full messages (type "0") and partial messages keep separate timestamps. Only full non-admin
 * messages set the dates, keys and cross script, while admin messages mark the site deleted and
 * wipe them. A new cross script link or logo starts a download through TESALockLib.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "sites")
class DatabaseSite {

    /**
     * Parses the start and end dates of notifications as UTC to the minute; it is shared by all
     * instances, so every parse holds its lock.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    /**
     * Local generated id; SiteCard ids are matched against this column in DataBaseHelper.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * The remote site id taken from site_id; because it is unique, findSiteByRemoteId searches by
     * it.
     */
    @DatabaseField(columnName = "remote_id", canBeNull = false, unique = true)
    private String remote_id;

    /**
     * Stored in the column named "key" and handed out as the open key in the command payload.
     */
    @DatabaseField(columnName = "key", canBeNull = true)
    private String open_key;

    @DatabaseField(columnName = "cross_scr", canBeNull = true, dataType = DataType.BYTE_ARRAY)
    private byte[] cross_script;

    @DatabaseField(columnName = "name", canBeNull = false)
    private String name;

    @DatabaseField(columnName = "overridden_name", canBeNull = true)
    private String overridden_name;

    @DatabaseField(columnName = "card_info", canBeNull = true)
    private String card_info;

    @DatabaseField(columnName = "header_logo", canBeNull = true)
    private String header_logo;

    /**
     * False while a new logo still has to be downloaded; updateFromJson resets it whenever the
     * logo changes.
     */
    @DatabaseField(columnName = "has_loaded_header_logo", canBeNull = false, defaultValue = "false")
    private Boolean has_loaded_header = false;

    //a null value is treated as false when updating from a notification
    @DatabaseField(columnName = "hidden", canBeNull = false, defaultValue = "false")
    private Boolean is_hidden;

    @DatabaseField(columnName = "user_name", canBeNull = true)
    private String user_name;

    /**
     * Stored as text in the same minute pattern that dateFormat parses.
     */
    @DatabaseField(columnName = "start_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm")
    private Date startDate;

    @DatabaseField(columnName = "end_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm")
    private Date endDate;

    /**
     * Set from a numeric app_id; an app_id of -1 keeps the previous value.
     */
    @DatabaseField(columnName = "type")
    private Integer type;
    
    @DatabaseField(columnName = "ota_key", canBeNull = true)
    private String ota_key;

    @DatabaseField(columnName = "crossScriptLink", canBeNull = true)
    private String crossScriptLink;

    /**
     * False together with a non-null crossScriptLink marks the site as still needing its cross
     * script, which is what findSiteWithPendingCrossScript looks for.
     */
    @DatabaseField(columnName = "hasLoadedCrossScript", canBeNull = false, defaultValue = "false")
    private Boolean hasLoadedCrossScript;

    // Defaults to false if null when updating from a notification
    @DatabaseField(columnName = "deleted", canBeNull = false, defaultValue = "false")
    private Boolean isDeleted;

    /**
     * Zero means no full message was seen yet, which makes isNewerNotification accept the next one
     * whatever its timestamp.
     */
    @DatabaseField(columnName = "full_notification_timestamp", canBeNull = true, defaultValue = "0")
    private long last_full_notification_timestamp;

    /**
     * Partial counterpart of the full timestamp; updateFromJson also moves it forward on in-order
     * full messages.
     */
    @DatabaseField(columnName = "partial_notification_timestamp", canBeNull = true, defaultValue = "0")
    private long last_partial_notification_timestamp;

    @Deprecated
    DatabaseSite() { /* required by ORMLite */}

    boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Built as a non-admin update, so a new site starts out neither deleted nor hidden, and any
     * downloads begin before the row has been saved.
     */
    DatabaseSite(Context context, JSONObject jsonObject) throws JSONException {
        //default to false
        updateFromJson(context, jsonObject, false);
    }

    /**
     * Throws JSONException when site_id is missing, which importSiteCards catches as a whole.
     */
    static String getSiteIdFromJson(JSONObject jsonObject) throws JSONException{
        return jsonObject.getString("site_id");
    }

    static boolean hasSiteIdAndName(JSONObject jsonObject){
        return jsonObject.has("site_id") && jsonObject.has("site_name");
    }

    static boolean shouldCleanDb(JSONObject jsonObject){
        try {
            // org.json also accepts the strings "true" and "false" here; any other value throws
            // and is treated as false.
            return jsonObject.has("clean_db") && jsonObject.getBoolean("clean_db") == true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Boolean getHasLoadedCrossScript() {
        return hasLoadedCrossScript;
    }

    void setHasLoadedCrossScript(Boolean hasLoadedCrossScript) {
        this.hasLoadedCrossScript = hasLoadedCrossScript;
    }

    String getOverriddenName() {
        return overridden_name;
    }

    void setOverriddenName(String overriddenName) {
        this.overridden_name = overriddenName;
    }

    Boolean getIsHidden() {
        return is_hidden;
    }

    void setIsHidden(Boolean is_hidden) {
        this.is_hidden = is_hidden;
    }

    String getRemoteId() {
        return remote_id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    String getHeaderLogo() {
        return header_logo;
    }

    public void setHeaderLogo(String header_logo) {
        this.header_logo = header_logo;
    }

    Integer getType() {
        return type;
    }

    /**
     * Check if the message is a new notification.
     *      -Type zero messages are FULL messages. Otherwise it is a PARTIAL message
     *      -A FULL message is compared with the timestamp of the last FULL message received,
     *       a PARTIAL message with the timestamp of the last PARTIAL message received.
     *      -If no such notification was received yet, the message is treated as new.
     */
    boolean isNewerNotification (JSONObject jsonObject){
        boolean isNewerNotification = false;
        try {
            long timestampToTarget;
            boolean isFullMessage = jsonObject.has("type") && jsonObject.getString("type").equals("0");
            if(isFullMessage){
                timestampToTarget = last_full_notification_timestamp;
            }else{
                timestampToTarget = last_partial_notification_timestamp;
            }
            // A missing timestamp counts as 0, which passes only when no message of that kind was
            // seen.
            long notificationTimeStamp = jsonObject.has("timestamp") ? jsonObject.getLong("timestamp") : 0;
            // If we haven't received a notification for this site yet, we examine the notification.
            if(timestampToTarget == 0){
                isNewerNotification = true;
            }else{
                // Strictly greater, so a repeated timestamp is rejected. Example: with last
                // partial 200, a partial at 200 gives false and one at 201 gives true.
                if (notificationTimeStamp > timestampToTarget){
                    isNewerNotification = true;
                }
            }
        } catch (JSONException e) {
            // On a JSON error the result stays false, so the notification is ignored.
            e.printStackTrace();
        }
        return isNewerNotification;
    }

    //region Update from notification

    //return true if changed

    boolean updateFromJson(Context context, JSONObject jsonObject, boolean isAdminNotification) throws JSONException {
        // Starts from whether the timestamp could be read; every later field that differs sets it
        // to true.
        boolean changed;
        boolean ignoreChange = false;

        boolean isFullMessage = jsonObject.has("type") && jsonObject.getString("type").equals("0");
        try {
            // Without a timestamp both stored timestamps stay as they were, and nothing is treated
            // as out of order.
            long notificationTimeStamp = jsonObject.getLong("timestamp");
            // Admin notifications are filed under the full timestamp whatever their type.
            if(!isFullMessage && !isAdminNotification){
                last_partial_notification_timestamp = notificationTimeStamp;
            }else{
                // Example: last full 100, last partial 200, a full message at 150. Its fields are
                // skipped; the full timestamp becomes 150 and the partial one stays 200.
                if((last_partial_notification_timestamp > notificationTimeStamp)
                        && (last_full_notification_timestamp < notificationTimeStamp)){
                    // Notification received out of order so we ignore it
                    ignoreChange = true;
                }
                // The full timestamp always moves. The partial one also moves for an in-order
                // message, so a later partial must be newer than this full one to pass
                // isNewerNotification.
                last_full_notification_timestamp = notificationTimeStamp;
                if (!ignoreChange) last_partial_notification_timestamp = notificationTimeStamp;
            }
            // Any readable timestamp counts as a change, so the site is saved even when no field
            // differs.
            changed = true;
        } catch (JSONException ex) {
            ex.printStackTrace();
            changed = false;
        }

        if (!ignoreChange) {
            // A site built from JSON starts with a null flag, which counts as a change.
            if(isDeleted == null) {
                isDeleted = false;
                changed = true;
            }
            if(isDeleted != isAdminNotification) changed = true;
            // Admin notifications soft-delete the site; any other notification restores it.
            isDeleted = isAdminNotification;

            if (!jsonObject.getString("site_id").equals(remote_id)) changed = true;
            remote_id = jsonObject.getString("site_id");

            // A new name drops the locally overridden one.
            if (!jsonObject.getString("site_name").equals(name)) {
                changed = true;
                name = jsonObject.getString("site_name");
                overridden_name = null;
            }

            //update site type
            try {
                Integer oldType = this.type;
                // A null, absent or -1 app_id keeps the previous type.
                if (jsonObject.has("app_id") && !jsonObject.isNull("app_id") && jsonObject.getInt("app_id") != -1) {
                    this.type = jsonObject.has("app_id") ? jsonObject.getInt("app_id") : null;

                }
                // Compares the old and new type, allowing null on either side.
                if ((oldType == null && this.type != null) || (oldType != null && this.type == null) || (oldType != null && !oldType.equals(this.type))) {
                    changed = true;
                }
            } catch (NumberFormatException e) {
                // A number that cannot be read clears the type.
                if (type != null) changed = true;
                type = null;
            }
        }

        // Dates, keys and cross script come only from non-admin full messages that are not out of
        // order. Partial messages leave them as they are.
        if(isFullMessage && !isAdminNotification && !ignoreChange){
            // An absent username keeps the stored one; an explicit null clears it.
            if(jsonObject.has("username")){
                if(!jsonObject.isNull("username")){
                    if(!jsonObject.getString("username").equals(user_name)) changed = true;
                    user_name = jsonObject.getString("username");
                }
                else{
                    if(user_name != null) changed = true;
                    user_name = null;
                }
                
            }

            // isNull is also true for an absent key, so a missing start date clears the stored
            // one, while an unparsable one keeps the old value.
            if (!jsonObject.isNull("start_date")) {
                String startDateString = jsonObject.getString("start_date");
                Date d;
                synchronized (dateFormat) {
                    try {
                        d = dateFormat.parse(startDateString);
                    } catch (ParseException e) {
                        d = null;
                        e.printStackTrace();
                    }
                }
                if(d != null){
                    if(startDate == null || startDate.getTime() != d.getTime()) changed = true;
                    startDate = d;
                }
            }
            else
            {
                if(startDate != null) changed = true;
                startDate = null;
            }

            // The end date follows the same rules as the start date.
            if (!jsonObject.isNull("end_date")) {
                String endDateString = jsonObject.getString("end_date");
                Date d;
                synchronized (dateFormat) {
                    try {
                        d = dateFormat.parse(endDateString);
                    } catch (ParseException e) {
                        d = null;
                        e.printStackTrace();
                    }
                }
                if(d != null){
                    if(endDate == null || endDate.getTime() != d.getTime()) changed = true;
                    endDate = d;
                }
            }
            else{
                if(endDate != null) changed = true;
                endDate = null;
            }

            // An absent or null key clears the open key.
            if (!jsonObject.isNull("tesa_key")) {
                String key = jsonObject.getString("tesa_key");
                if(!key.equals(open_key)) changed = true;
                open_key = key;
            }
            else{
                if(open_key != null) changed = true;
                open_key = null;
            }

            // An absent or null ota_key clears it, which removes the site from
            // getSiteCardsWithOtaKey.
            if (!jsonObject.isNull("ota_key")) {
                String key = jsonObject.getString("ota_key");
                if(ota_key == null || !ota_key.equals(key)) changed = true;
                ota_key = key;
            }
            else{
                if(ota_key != null) changed = true;
                ota_key = null;
            }

            //Cross script
            if(jsonObject.has("user_plan_id") && !jsonObject.isNull("user_plan_id")) {
                String userPlanId = jsonObject.getString("user_plan_id");
                if(crossScriptLink == null || !crossScriptLink.equals(userPlanId)) changed = true;
                crossScriptLink = userPlanId;
                hasLoadedCrossScript = false;
                cross_script = null;
                TESALockLib.downloadSiteData(context, this);
            }
            else {
                // Without a plan id the link and script are dropped; only a removed script counts
                // as a change.
                if(cross_script != null) changed = true;
                cross_script = null;
                crossScriptLink = null;
                hasLoadedCrossScript = false;
            }
        }
        else {
            // Admin messages wipe these values even when out of order, without setting changed by
            // themselves. Partial and out-of-order non-admin messages leave them as they are.
            if (isAdminNotification) {
                this.startDate = null;
                this.endDate = null;
                this.open_key = null;
                this.ota_key = null;
                this.cross_script = null;
                this.crossScriptLink = null;
                this.hasLoadedCrossScript = false;
            }
        }
        //Logo
        if (!ignoreChange) {
            // The same logo marks it as loaded, and a new or first logo resets the flag and starts
            // an image download. An absent or null logo clears it without touching the flag.
            if (jsonObject.has("site_logo") && !jsonObject.isNull("site_logo")){
                String logo = jsonObject.getString("site_logo");
                if ((header_logo == null) && (logo == null)) {
                    has_loaded_header = true;
                } else {
                    if (header_logo != null && logo != null) {
                        if( !header_logo.equals(logo) ) {
                            //New logo, erase the previous one
                            header_logo = logo;
                            has_loaded_header = false;
                            changed = true;
                            TESALockLib.downloadSiteImage(context, this);
                        } else {
                            //Logo unchanged
                            has_loaded_header = true;
                        }
                    } else {
                        header_logo = logo;
                        //Load the logo for this site
                        has_loaded_header = false;
                        changed = true;
                        TESALockLib.downloadSiteImage(context, this);
                    }
                }
            } else {
                if (header_logo != null) changed = true;
                header_logo = null;
            }


            // A missing or null card_name clears the card info.
            if (!jsonObject.isNull("card_name")) {
                String cardName = jsonObject.getString("card_name");
                if (card_info == null || !card_info.equals(cardName)) changed = true;
                card_info = cardName;
            } else {
                if (card_info != null) changed = true;
                card_info = null;
            }
        }

        // Gives a site built from JSON a value for the not-null hidden column; an existing site's
        // hidden state is left alone here.
        if(is_hidden  == null) {
            is_hidden = false;
        }

        return changed;
    }

    //endregion

    //region getters
    String getCrossScriptLink() {
        return crossScriptLink;
    }

    void setCrossScriptLink(String crossScriptLink) {
        this.crossScriptLink = crossScriptLink;
    }

    String getOpenKey() {
        return open_key;
    }

    public byte[] getCrossScript() {
        return cross_script;
    }

    void setCrossScript(byte[] cross_script) {
        this.cross_script = cross_script;
    }

    Date getStartDate() {
        return startDate;
    }

    Date getEndDate() {
        return endDate;
    }

    String getUserName() {
        return user_name;
    }

    String getCardInfo() {
        return card_info;
    }

    //endregion

    void setHasLoadedHeader(boolean hasLoadedHeader) {
        this.has_loaded_header = hasLoadedHeader;
    }

    boolean hasLoadedHeader() {
        return has_loaded_header;
    }

    String getOtaKey() {
        return ota_key;
    }
}
