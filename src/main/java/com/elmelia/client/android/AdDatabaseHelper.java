/*
 * Creates the SQLite schema for the ad client, with tables for ads, playlists, tracking events and
 * key/value channel settings. SQLiteOpenHelper calls onCreate on first open and onUpgrade when the
 * stored version is older than the one passed here. Upgrading drops every table and recreates it,
 * so all stored data is lost.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class to create the DB schema, if it has not been
 * created
 * 
 * 
 */

final class AdDatabaseHelper extends SQLiteOpenHelper {

    AdDatabaseHelper(Context context) {
        // Raising this version number makes existing installs run onUpgrade, which wipes all four
        // tables.
        super(context, "elmelia_2423779_adclient",
              null, 26);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // ads.plid holds the _id of a pls row but is not declared as a foreign key, so deleting a
        // playlist leaves its ads in place.
        String createAdsSql = "create table ads "
                              + "(_id integer primary key autoincrement, "
                              + "plid integer not null, "
                              + "cid text not null, "
                              + "adid text not null, "
                              + "adType text not null, "
                              + "campaignUrl text not null, "
                              + "fileUrl text not null, "
                              + "fileUrlLq text, "
                              + "validFrom integer not null, "
                              + "validTo integer not null, "
                              + "localFile text not null, " + "md5 text not null, "
                              + "adBytes integer not null" + ");";

        String createPlSql = "create table pls "
                             + "(_id integer primary key autoincrement, "
                             + "validTo integer not null"
                             + ");";

        // trs.adId is likewise a plain integer with no foreign key constraint.
        String createTrSql = "create table trs "
                             + "(_id integer primary key autoincrement, "
                             + "adId integer not null, "
                             + "url text not null, type text not null"
                             + ");";

        // Making key the primary key lets a replace on ch overwrite the existing row for that key
        // instead of adding a duplicate.
        String createChannelSql = "create table ch "
                                  + "(key String primary key not null, val String not null);";

        db.execSQL(createAdsSql);
        db.execSQL(createPlSql);
        db.execSQL(createTrSql);
        db.execSQL(createChannelSql);
        Logger.info(this, "Creating database elmelia_2423779_adclient");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db,
    		int oldver, int newver) {
        Logger.info(this, "Upgrading db from v " + oldver + " to " + newver + ", all data destroyed.");
        // IF EXISTS keeps each drop from failing when a table is absent, so the upgrade works from
        // any earlier schema.
        db.execSQL("DROP TABLE IF EXISTS ads");
        db.execSQL("DROP TABLE IF EXISTS pls");
        db.execSQL("DROP TABLE IF EXISTS trs");
        db.execSQL("DROP TABLE IF EXISTS ch");
        onCreate(db);
    }
}
