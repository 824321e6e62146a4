/*
 * Stores lock sites and their opening reports in a local SQLite database through ORMLite. The
 * static methods each open a new helper, run one operation and close it again, logging SQL errors
 * instead of throwing them. The instance queries use DAOs that are fetched on first use and
 * dropped by close. importSiteCards merges one notification JSON object into the sites table,
 * using its type and app_id to decide whether a site is created, updated or ignored. onCreate
 * builds both tables for a new install, and onUpgrade adds columns and tables step by step for
 * older schema versions.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class DataBaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Cached on the first call of getSiteDao and reset to null by close.
     */
    private Dao<DatabaseSite, Integer> siteDao = null;
    private Dao<DatabaseSiteOpeningReport, Integer> reportDao = null;

    DataBaseHelper(Context context) {
        // Schema version 6; opening a file written at a lower version runs onUpgrade with that
        // version as oldVersion.
        super(context, "lockDB.db", null, 6);
    }

    static ArrayList<SiteCard> importSiteCards(Context context, JSONObject jsonObject){
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        ArrayList<SiteCard> siteCards = new ArrayList<>();
        try{
            // Deleted sites are included in the lookup, so a notification can still reach a site
            // that was soft-deleted earlier.
            DatabaseSite site = dataBaseHelper.findSiteByRemoteId(DatabaseSite.getSiteIdFromJson(jsonObject), false);

            boolean changed = true;

            boolean notificationIsForAdmin;
            try {
                // A type of "1" marks an admin notification, which deletes the site in
                // updateFromJson, and "0" marks a full message for all sites; any failure reading
                // the field counts as neither.
                notificationIsForAdmin = jsonObject.has("type") && !jsonObject.isNull("type") && jsonObject.getString("type").equals("1");
            } catch (Exception e) {
                notificationIsForAdmin = false;
            }

            boolean notificationIsAllSites;
            try {
                notificationIsAllSites = jsonObject.has("type") && !jsonObject.isNull("type") && jsonObject.getString("type").equals("0");
            } catch (Exception e) {
                notificationIsAllSites = false;
            }

            boolean notificationIsNullAppId;
            try {
                notificationIsNullAppId = jsonObject.getString("app_id").equals("-1");
            } catch (Exception e) {
                // a missing app_id counts as -1
                notificationIsNullAppId = true;
            }

            // Unknown site: an admin notification leaves site null, so nothing is stored and the
            // list stays empty. A non-admin one with a real app_id creates a site, with changed
            // still true. One with app_id -1 or no app_id returns at once.
            if (site == null) {

                if(notificationIsForAdmin){
                    changed = false;
                } else if(!notificationIsNullAppId){
                    site = new DatabaseSite(context, jsonObject);
                } else {
                    dataBaseHelper.close();
                    return siteCards;
                }
            } else if(site.isNewerNotification(jsonObject) && (!site.isDeleted() || (notificationIsAllSites && !notificationIsNullAppId)) ){
                changed = site.updateFromJson(context, jsonObject, notificationIsForAdmin);
            } else{
                changed = false;
            }


            // A full message for a non-deleted site is saved even when nothing changed, and it
            // makes the site visible again; the deleted check reads the state after
            // updateFromJson.
            if (site != null && ((notificationIsAllSites && !site.isDeleted()) || changed)) {

                if(notificationIsAllSites) site.setIsHidden(false);

                dataBaseHelper.getSiteDao().createOrUpdate(site);
                siteCards.add(new SiteCard(site));
            }

        }catch (Exception e) {
            // Errors are only logged; the helper is still closed below and the list is returned
            // empty, since the card is added only after a successful save.
            e.printStackTrace();
        }

        dataBaseHelper.close();
        return siteCards;
    }


    static DatabaseSiteOpeningReport saveOpeningReport(Context context, String siteId, LockOpenResponse response){
        // The report is built before the database is touched, so it is returned even when the
        // insert fails.
        DatabaseSiteOpeningReport openingReport = new DatabaseSiteOpeningReport(siteId, response);

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.getReportDao().createOrUpdate(openingReport);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        dataBaseHelper.close();
        return openingReport;
    }

    static ArrayList<DatabaseSiteOpeningReport> getOpeningReports(Context context){
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        ArrayList<DatabaseSiteOpeningReport> reports = new ArrayList<DatabaseSiteOpeningReport>();

        try {
            reports.addAll(dataBaseHelper.getReportDao().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dataBaseHelper.close();

        return reports;
    }

    static void deleteOpeningReports(Context context, ArrayList<DatabaseSiteOpeningReport> reports){
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            for(DatabaseSiteOpeningReport report: reports){
                // An error stops the loop, leaving that report and the ones after it in the table.
                dataBaseHelper.getReportDao().delete(report);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        dataBaseHelper.close();
    }
    
    static DatabaseSite findSiteNeedingCrossScript(Context context){
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try{
            // The finally block closes the helper after the query; the caller gets the found site,
            // or null when no site is pending or the query fails.
            return dataBaseHelper.findSiteWithPendingCrossScript();
        }catch (SQLException e){
            e.printStackTrace();
        }finally {
            dataBaseHelper.close();
        }

        return null;
    }


    /**
     * A fresh install gets both tables at the current schema directly, so none of the onUpgrade
     * steps apply to it.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DatabaseSite.class);
            TableUtils.createTable(connectionSource, DatabaseSiteOpeningReport.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Each step is guarded by the old version alone, so the steps run in order from the first
        // missing one. Example: upgrading from 4 to 6 creates the reports table, then adds the
        // deleted column and both notification timestamp columns. The column names must match the
        // columnName values in DatabaseSite.
        if(oldVersion < newVersion){

            if(oldVersion < 2) database.execSQL("ALTER TABLE sites ADD COLUMN ota_key TEXT DEFAULT NULL");
            if(oldVersion < 3) database.execSQL("ALTER TABLE sites ADD COLUMN cross_scr BLOB DEFAULT NULL");
            if(oldVersion < 4){
                database.execSQL("ALTER TABLE sites ADD COLUMN crossScriptLink TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE sites ADD COLUMN hasLoadedCrossScript INTEGER DEFAULT 0");
            }
            if(oldVersion < 5){
                try {
                    // Version 5 introduced the reports table as a whole, so it is created from the
                    // entity class rather than altered.
                    TableUtils.createTable(connectionSource, DatabaseSiteOpeningReport.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(oldVersion < 6){
                database.execSQL("ALTER TABLE sites ADD COLUMN deleted INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE sites ADD COLUMN full_notification_timestamp INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE sites ADD COLUMN partial_notification_timestamp INTEGER DEFAULT 0");
            }
        }
    }

    private Dao<DatabaseSite, Integer> getSiteDao() throws SQLException {
        // Lazy lookup; the DAO is reused for the helper's lifetime until close clears it.
        if(siteDao == null) {
            siteDao = getDao(DatabaseSite.class);
        }
        return siteDao;
    }

    private Dao<DatabaseSiteOpeningReport, Integer> getReportDao() throws SQLException {
        if(reportDao == null) {
            reportDao = getDao(DatabaseSiteOpeningReport.class);
        }
        return reportDao;
    }

    @Override
    public void close() {
        // With the cached DAOs dropped, any later call on this helper fetches them again through
        // getDao.
        siteDao = null;
        reportDao = null;
        super.close();
    }

    //queries

    ArrayList<SiteCard> getVisibleSiteCards() throws SQLException {
        ArrayList<SiteCard> siteCards = new ArrayList<>();
        // Deleted rows are filtered in SQL, and hidden ones are filtered in Java afterwards.
        for (DatabaseSite site : getSiteDao().queryBuilder().where().eq("deleted", false).query()) {
            if (!site.getIsHidden()) {
                siteCards.add(new SiteCard(site));
            }
        }
        return siteCards;
    }

    ArrayList<SiteCard> getSiteCardsWithOtaKey() throws SQLException {
        ArrayList<SiteCard> siteCards = new ArrayList<>();
        for (DatabaseSite site : getSiteDao().queryBuilder().where().eq("deleted", false).query()) {
            // Only sites that are neither deleted nor hidden and that hold an ota key are
            // returned.
            if (!site.getIsHidden() && site.getOtaKey() != null) {
                siteCards.add(new SiteCard(site));
            }
        }
        return siteCards;
    }

    DatabaseSite findActiveSiteByRemoteId(String remoteId) throws SQLException {
        return findSiteByRemoteId(remoteId, true);
    }

    /**
     * remote_id is unique in the table, so the limit of one only saves work. With excludeDeleted
     * false, soft-deleted sites are found too. Returns null when nothing matches.
     */
    DatabaseSite findSiteByRemoteId(String remoteId, boolean excludeDeleted) throws SQLException {
        Where<DatabaseSite, Integer> query = getSiteDao().queryBuilder()
                .limit(1L)
                .where()
                .eq("remote_id",remoteId);
        if (excludeDeleted) {
            query = query.and().eq("deleted", false);
        }
        List<DatabaseSite> sites = query.query();
        if (sites.size() > 0) {
            return sites.get(0);
        }
        return null;
    }

    private DatabaseSite findSiteWithPendingCrossScript() throws SQLException {
        // Picks a site whose cross script link is set but whose script has not been loaded yet;
        // when several qualify, the database decides which comes first.
        List<DatabaseSite> sites = getSiteDao().queryBuilder()
                .limit(1L)
                .where()
                .eq("hasLoadedCrossScript",false)
                .and().isNotNull("crossScriptLink")
                .query();

        if(sites.size() > 0){
            return sites.get(0);
        }
        return null;
    }

    CommandPayload getSiteCredentials(SiteCard siteCard) throws SQLException {
        // The card id is matched against the local generated id column, not the remote id. The
        // payload bundles remote id, open key and cross script, and the method returns null when
        // the row no longer exists.
        List<DatabaseSite> sites = getSiteDao().queryBuilder()
                .limit(1L)
                .where()
                .eq("id",siteCard.getCardId())
                .query();

        if(sites.size() > 0){
            return new CommandPayload(sites.get(0).getRemoteId(), sites.get(0).getOpenKey(), sites.get(0).getCrossScript());
        }

        return null;
    }

    String getOtaKey(SiteCard siteCard) throws SQLException {
        List<DatabaseSite> sites = getSiteDao().queryBuilder()
                .limit(1L)
                .where()
                .eq("id",siteCard.getCardId()).query();

        if(sites.size() > 0){
            return sites.get(0).getOtaKey();
        }

        return null;
    }

    DatabaseSite getSite(SiteCard siteCard) throws SQLException {
        List<DatabaseSite> sites = getSiteDao().queryBuilder()
                .limit(1L)
                .where()
                .eq("id",siteCard.getCardId())
                .query();

        if(sites.size() > 0){
            return sites.get(0);
        }

        return null;
    }

    void saveSite(DatabaseSite site) {
        try {
            getSiteDao().createOrUpdate(site);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    void clearDatabase(Context context){
        try {
            // Both tables are emptied but kept, then stored keys are cleared; an error in either
            // clear skips the steps after it.
            TableUtils.clearTable(getSiteDao().getConnectionSource(), DatabaseSite.class);
            TableUtils.clearTable(getReportDao().getConnectionSource(), DatabaseSiteOpeningReport.class);
            LockPreferences.clearKeys(context);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
