/*
 * Creates and migrates the local SQLite database that holds per-user login, lock and gesture
 * settings, push messages and OTP entries. Schema changes are applied step by step in onUpgrade.
 * onCreate reuses that path, so a fresh install ends with the same schema as an upgraded one.
 */
package com.meltera.idp4.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserLoginAndLockHelper extends SQLiteOpenHelper {

    /**
     * Raising this to 6 would make onUpgrade run case 5, so a new migration must be added as case
     * VERSION-1 before the number is increased.
     */
    private static final int VERSION = 5;

    public UserLoginAndLockHelper(Context context) {
        super(context, "idp_user_type.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists user_login_and_lock_type" +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "username TEXT," +
                "login TEXT," +
                "lock TEXT," +
                "gesture TEXT)";

        db.execSQL(sql);
        // Runs every migration from version 1 up, because the table created above only has the
        // version-1 columns. With VERSION 5 this applies cases 1 through 4.
        onUpgrade(db, 1, VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Step i turns schema version i into i+1. For example, an upgrade from 3 to 5 runs only
        // cases 3 and 4, adding the account columns and then the OTP table.
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 1:
                    //five gesture
                    db.execSQL("ALTER table user_login_and_lock_type ADD five_gesture TEXT");
                    break;
                case 2:
                    //show push message
                    String pushMessageSql = "create table if not exists push_show_table" +
                            "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "type TEXT," +
                            "message TEXT," +
                            "read TEXT," +
                            "time TEXT)";
                    db.execSQL(pushMessageSql);
                    break;
                case 3:
                    //accountUuid and p12 columns
                    db.execSQL("ALTER table user_login_and_lock_type ADD accountUuid TEXT");
                    db.execSQL("ALTER table user_login_and_lock_type ADD p12Data TEXT");
                    db.execSQL("ALTER table user_login_and_lock_type ADD p12Pwd TEXT");

                    break;
                case 4:
                    //otp
                    String otpTableSql = "create table if not exists otp_table" +
                            "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "app_name TEXT," +
                            "username TEXT," +
                            "secret TEXT," +
                            "qr_code TEXT," +
                            "application_id TEXT," +
                            "device_id TEXT," +
                            "type TEXT," +
                            "is_inaccessible TEXT," +
                            "send_time TEXT," +
                            "createTime TEXT," +
                            "uuid TEXT" +
                            ")";
                    db.execSQL(otpTableSql);
                    break;
                default:
                    break;
            }
        }
    }
}
