/*
 * ORMLite open helper that owns the single DownloadEntry table, in a database named after the host
 * app's package, at schema version 1.
 */
package com.dalvino.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalvino.downloader.entities.DownloadEntry;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 数据库辅助类
 */
public class DownloadDbHelper extends OrmLiteSqliteOpenHelper
{

    DownloadDbHelper(Context context)
    {
        // The name is per host app, e.g. "downloader_com.example.app".
        super(context, "downloader_" + context.getPackageName(), null, 1);
    }

    /**
     * A failure here is only printed, which leaves the database without the table.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DownloadEntry.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Any version change drops the table with every stored download and recreates it; true ignores
     * a missing table. Errors are rethrown unchecked.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try {
            TableUtils.dropTable(connectionSource, DownloadEntry.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
