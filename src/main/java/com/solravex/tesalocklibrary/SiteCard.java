/*
 * Parcelable snapshot of a stored site, shown to app code as a card. The constructor picks the
 * display name, the header logo file and the validity from a DatabaseSite at creation time. The
 * card id, site id, names, logo file, user name, type and validity are written to a Parcel. The
 * working dates are not written, so a card restored from a Parcel has null dates.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class SiteCard implements Parcelable {
    public enum CARD_TYPE  {
        HOTEL,
        SITE,
        UNKNOWN
    }

    private String cardName;
    private String siteName;
    private String siteId;
    private Integer cardId;
    private String headerLogoFile;
    private Integer siteType;
    private String userName;
    private Date workingFrom;
    private Date workingUntil;
    private boolean valid;

    SiteCard(DatabaseSite databaseSite) {
        cardId = databaseSite.getId();
        // An overridden name, when set, takes the place of the stored site name.
        siteName = databaseSite.getOverriddenName() == null ? databaseSite.getName() : databaseSite.getOverriddenName();
        // The logo file name is kept only once the header has been loaded, so getHeaderLogo
        // returns null before that.
        headerLogoFile = databaseSite.hasLoadedHeader() ? databaseSite.getHeaderLogo() : null;
        siteType = databaseSite.getType();
        workingFrom = databaseSite.getStartDate();
        workingUntil = databaseSite.getEndDate();
        userName = databaseSite.getUserName();
        cardName = databaseSite.getCardInfo();

        // A card is valid only with an open key and when the current time is strictly between the
        // start and end dates. A start of tomorrow or an end of now makes it invalid. The value is
        // fixed at construction and does not change as time passes.
        valid = databaseSite.getOpenKey() == null ? false : true;
        if(getWorkingFrom() != null && getWorkingFrom().getTime() >= new Date().getTime())
            valid = false;
        if(getWorkingUntil() != null && getWorkingUntil().getTime() <= new Date().getTime())
            valid = false;

        siteId = databaseSite.getRemoteId();
    }

    public static final Parcelable.Creator<SiteCard> CREATOR
            = new Parcelable.Creator<SiteCard>() {

        public SiteCard createFromParcel(Parcel in) {
            return new SiteCard(in);
        }

        public SiteCard[] newArray(int size) {
            return new SiteCard[size];
        }
    };

    /**
     * The read order must match writeToParcel exactly. Each nullable Integer is a presence byte,
     * followed by an int only when that byte is non-zero.
     */
    protected SiteCard(Parcel in) {
        if (in.readByte() == 0) {
            cardId = null;
        } else {
            cardId = in.readInt();
        }
        siteId = in.readString();
        siteName = in.readString();
        headerLogoFile = in.readString();
        userName = in.readString();
        cardName = in.readString();

        if (in.readByte() == 0) {
            siteType = null;
        } else {
            siteType = in.readInt();
        }
        valid = in.readByte() != 0;
    }

    public boolean isValid() {
        return valid;
    }
    /**
     * Returns false whenever either id is null, even if both are null.
     */
    public boolean isSameCard(SiteCard site) {
        return this.cardId != null && site.cardId != null && this.cardId.equals(site.cardId);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes byte 0 for a null id, or byte 1 followed by the int, which the Parcel constructor
        // reads back in the same order.
        if (cardId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(cardId);
        }
        dest.writeString(siteId);
        dest.writeString(siteName);
        dest.writeString(headerLogoFile);
        dest.writeString(userName);
        dest.writeString(cardName);

        if (siteType == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(siteType);
        }
        dest.writeByte((byte) (valid ? 1 : 0));
    }

    public String getCardName() {
        return cardName;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Reads the whole logo file from the app's private files in 1 KB chunks and decodes it to the
     * view's size.
     */
    public Bitmap getHeaderLogo(Context context, View view) throws IOException {
        if(headerLogoFile == null)
            return null;

        InputStream stream = context.openFileInput(headerLogoFile);

        byte[] buffer = new byte[1024];
        int size;
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            while((size = stream.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
        } finally {
            stream.close();
        }

        // Default target of 1362 by 250 pixels, used when the view has not been laid out yet and
        // reports a zero size.
        int width = 2724/2;
        int height = 500/2;

        if(view.getHeight() > 0 && view.getWidth() > 0) {
            width = view.getWidth();
            height = view.getHeight();
        }

        return TESALockLib.decodeBitmap(output.toByteArray(), width, height);
    }

    /**
     * Maps stored type 2 to SITE and 3 to HOTEL. Null, negative or any other value gives UNKNOWN.
     */
    public CARD_TYPE getSiteType() {
        if(siteType == null || siteType < 0)
            return CARD_TYPE.UNKNOWN;

        switch (siteType) {
            case 2:
                return CARD_TYPE.SITE;
            case 3:
                return CARD_TYPE.HOTEL;
            default:
                return CARD_TYPE.UNKNOWN;
        }
    }

    public Date getWorkingFrom() {
        return workingFrom;
    }

    public Date getWorkingUntil() {
        return workingUntil;
    }

    Integer getCardId() {
        return cardId;
    }

    /**
     * Unboxes cardId, so a card with a null id throws NullPointerException here and in getId.
     */
    public boolean isCardWithId(int cardId) {
        return this.cardId == cardId;
    }

    public int getId() {
        return cardId;
    }

    public String getSiteId() {
        return siteId;
    }
}
