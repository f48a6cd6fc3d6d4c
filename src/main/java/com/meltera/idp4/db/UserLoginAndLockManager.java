/*
 * Stores and reads per-user settings (login and lock type, gesture strings, account and P12 data)
 * and push messages through one writable SQLite connection opened by UserLoginAndLockHelper. Most
 * save methods follow one pattern inside a transaction: look up rows by username, insert a row
 * holding only the given columns if none exist, and otherwise update every matching row. Gesture
 * and account values are encrypted with EncryptUtils on write and decrypted on read only when two
 * conditions hold: the username differs from the one hard-coded username, and the isEncryptData
 * flag in CertStatusStore is set. Reads therefore depend on the same decision having been made at
 * write time.
 */
package com.meltera.idp4.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccountAndPTwelve;
import com.meltera.idp4.domain.PushInfo;
import com.meltera.idp4.domain.UserState;

import unnamed.CertStatusStore;
import unnamed.EncryptUtils;
import unnamed.LogUtils;

public class UserLoginAndLockManager {

    private SQLiteDatabase db;

    private UserLoginAndLockHelper helper;

    /**
     * Opens the writable database once; db is then shared by every method for the manager's
     * lifetime. Opening it triggers onCreate or onUpgrade in the helper when needed.
     */
    public UserLoginAndLockManager(Context context) {
        helper = new UserLoginAndLockHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Writes only the lock column, so on insert the other columns stay NULL. Lock type is stored
     * without encryption.
     */
    public void saveLockType(UserState userState) {
        db.beginTransaction();
        try {
            // The select and the write run inside one transaction, so the existence check and the
            // insert or update commit together.
            Cursor cursor = db.rawQuery("select id from user_login_and_lock_type where username = ?", new String[]{String.valueOf(userState.getUsername())});
            if (cursor.getCount() == 0) {
                db.execSQL("insert into user_login_and_lock_type (id,username,lock) values (null,?,?)", new Object[]{userState.getUsername(), userState.getLockType()});
            } else {
                // username has no unique constraint, so several rows may match, and each one is
                // updated.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String sql = "update user_login_and_lock_type set lock = ? where id = ? and username = ?";

                    db.execSQL(sql, new Object[]{userState.getLockType(), id, String.valueOf(userState.getUsername())});
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns an empty UserState, with no username set, when no row matches; if several rows
     * match, the values of the last row read win. login and lock are TEXT columns read with
     * getInt, which relies on SQLite converting the stored text to an integer.
     */
    public UserState getUserState(String username) {
        UserState userState = new UserState();
        Cursor cursor = db.rawQuery("select * from user_login_and_lock_type where username = ?", new String[]{String.valueOf(username)});
        while (cursor.moveToNext()) {
            userState.setUsername(username);
            userState.setLoginType(cursor.getInt(cursor.getColumnIndex("login")));
            userState.setLockType(cursor.getInt(cursor.getColumnIndex("lock")));

            //加密了
            if (!"683777773951403015".equals(username) && CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "isEncryptData")) {
                userState.setGesture(EncryptUtils.decrypt(cursor.getString(cursor.getColumnIndex("gesture"))));
            } else {
                userState.setGesture(cursor.getString(cursor.getColumnIndex("gesture")));
            }

            userState.setFiveGesture(cursor.getInt(cursor.getColumnIndex("five_gesture")));
        }
        cursor.close();
        return userState;
    }

    /**
     * Encrypts before the transaction, so the insert and the update store the same form.
     */
    public void saveGesture(String username, String gesture) {
        if (!"683777773951403015".equals(username) && CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "isEncryptData")) {
            gesture = EncryptUtils.encrypt(gesture);

        }

        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select id from user_login_and_lock_type where username = ?", new String[]{String.valueOf(username)});
            if (cursor.getCount() == 0) {
                db.execSQL("insert into user_login_and_lock_type (id,username,gesture) values (null,?,?)", new Object[]{username, gesture});
            } else {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String sql = "update user_login_and_lock_type set gesture = ? where id = ? and username = ?";

                    db.execSQL(sql, new Object[]{gesture, id, String.valueOf(username)});
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same upsert as saveGesture, but sets lock and gesture in one statement, so both change
     * within a single transaction.
     */
    public void saveLockAndGesture(String username, int lockType, String gesture) {
        if (!"683777773951403015".equals(username) && CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "isEncryptData")) {
            gesture = EncryptUtils.encrypt(gesture);

        }

        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select id from user_login_and_lock_type where username = ?", new String[]{String.valueOf(username)});
            if (cursor.getCount() == 0) {
                db.execSQL("insert into user_login_and_lock_type (id,username,lock,gesture) values (null,?,?,?)", new Object[]{username, lockType, gesture});
            } else {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String sql = "update user_login_and_lock_type set lock = ?, gesture = ? where id = ? and username = ?";

                    db.execSQL(sql, new Object[]{lockType, gesture, id, String.valueOf(username)});
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Encrypts into a local variable instead of changing userState, so the caller's object keeps
     * the plain gesture. five_gesture is not written here: it is kept on update and NULL on
     * insert.
     */
    public void saveUserState(UserState userState) {
        String encryptGesture;
        if (!"683777773951403015".equals(userState.getUsername()) && CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "isEncryptData")) {
            encryptGesture = EncryptUtils.encrypt(userState.getGesture());
        } else {
            encryptGesture = userState.getGesture();
        }

        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select id from user_login_and_lock_type where username = ?", new String[]{String.valueOf(userState.getUsername())});
            if (cursor.getCount() == 0) {
                db.execSQL("insert into user_login_and_lock_type (id,username,login,lock,gesture) values (null,?,?,?,?)",
                        new Object[]{userState.getUsername(), userState.getLoginType(), userState.getLockType(), encryptGesture});
            } else {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String sql = "update user_login_and_lock_type set login = ?, lock = ?, gesture = ? where id = ? and username = ?";

                    db.execSQL(sql, new Object[]{userState.getLoginType(), userState.getLockType(), encryptGesture, id, String.valueOf(userState.getUsername())});
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Not subject to encryption; the value goes into the five_gesture column added by migration
     * step 1.
     */
    public void saveFiveGesture(String username, int fiveGesture) {

        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select id from user_login_and_lock_type where username = ?", new String[]{String.valueOf(username)});
            if (cursor.getCount() == 0) {
                db.execSQL("insert into user_login_and_lock_type (id,username,five_gesture) values (null,?,?)",
                        new Object[]{username, fiveGesture});
            } else {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String sql = "update user_login_and_lock_type set five_gesture = ? where id = ? and username = ?";

                    db.execSQL(sql, new Object[]{fiveGesture, id, String.valueOf(username)});
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Messages are matched by their text, so a message already stored is not inserted again.
     * Instead the read flag is set on the matched row.
     */
    public void savePushInfo(PushInfo pushInfo) {
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select id from push_show_table where message = ?", new String[]{String.valueOf(pushInfo.getMessage())});
            if (cursor.getCount() == 0) {
                db.execSQL("insert into push_show_table (id,type,message,read,time) values (null,?,?,?,?)",
                        new Object[]{pushInfo.getType(), pushInfo.getMessage(), pushInfo.getRead(), pushInfo.getDatetime()});
            } else {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String sql = "update push_show_table set read = ? where id = ?";

                    // Only read is changed; the type and time of the existing row are kept, and
                    // every row with the same text is updated.
                    db.execSQL(sql, new Object[]{pushInfo.getRead(), id});
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Picks the newest unread message by highest id, comparing read with the text '0'. When
     * nothing is unread, an empty PushInfo is returned rather than null, so callers must check its
     * fields.
     */
    public PushInfo getUnreadPush() {
        PushInfo pushInfo = new PushInfo();
        Cursor cursor = db.rawQuery("select * from push_show_table where read = '0' order by id desc", null);
        if (cursor.moveToFirst()) {
            pushInfo.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            pushInfo.setRead(cursor.getInt(cursor.getColumnIndex("read")));
            pushInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
            pushInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
            pushInfo.setDatetime(cursor.getString(cursor.getColumnIndex("time")));
        }

        cursor.close();
        return pushInfo;
    }

    /**
     * Marks every stored message as read, with no filter and no transaction.
     */
    public void markAllPushRead() {
        String sql = "update push_show_table set read = '1'";
        db.execSQL(sql);
    }

    /**
     * Empties only the user table; push messages and OTP entries stay.
     */
    public void clearAllUsers() {
        db.execSQL("delete from user_login_and_lock_type");
    }

    /**
     * 校验是否同时存在AccountUuid、p12Data、P12Pwd
     */
    public boolean hasAccountAndP12(String username) {
        String sql = "select * from user_login_and_lock_type where  username = ?";
        boolean flag = false;
        Cursor cursor = null;
        // Any Exception or other Throwable from the query or the reads closes the cursor and
        // yields false instead of propagating.
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(username)});
            // Only the first matching row is checked. Column 0 is id, which AUTOINCREMENT makes
            // positive, so this test passes for any existing row. The emptiness checks run on the
            // stored form, whether encrypted or not.
            if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                LogUtils.logInfo("UserLoginAndLockManager", "accountUuid-->" + cursor.getColumnIndex("accountUuid"));

                String accountUuid = cursor.getString(cursor.getColumnIndex("accountUuid"));
                String p12Data = cursor.getString(cursor.getColumnIndex("p12Data"));
                String p12Pwd = cursor.getString(cursor.getColumnIndex("p12Pwd"));

                if (!TextUtils.isEmpty(accountUuid) && !TextUtils.isEmpty(p12Data) && !TextUtils.isEmpty(p12Pwd)) {
                    flag = true;
                }

            }
        } catch (Exception ex) {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
        if (cursor != null) {
            cursor.close();
        }

        return flag;
    }

    /**
     * 保存sccountUuid和P12信息
     */
    public void saveAccountAndP12(String username, AccountAndPTwelve accountAndPTwelve) {

        // An empty username or null data leaves the table unchanged.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        if (accountAndPTwelve == null) {
            return;
        }

        db.beginTransaction();
        try {
            // This block always stores encrypted values and ensures a row exists; the update after
            // it decides the form that finally remains.
            Cursor cursor = db.rawQuery("select * from user_login_and_lock_type where username = ?", new String[]{username});
            if (cursor.getCount() == 0) {
                db.execSQL("insert into user_login_and_lock_type (id,username,accountUuid,p12Data,p12Pwd) values (null,?,?,?,?)"
                        , new Object[]{username, EncryptUtils.encrypt(accountAndPTwelve.getAccountUuid()), EncryptUtils.encrypt(accountAndPTwelve.getP12Data()), EncryptUtils.encrypt(accountAndPTwelve.getP12Pwd())});
            } else {
                String sql = "update user_login_and_lock_type set accountUuid = ?, p12Data = ?, p12Pwd = ? where username = ?";

                db.execSQL(sql, new Object[]{EncryptUtils.encrypt(accountAndPTwelve.getAccountUuid()), EncryptUtils.encrypt(accountAndPTwelve.getP12Data()), EncryptUtils.encrypt(accountAndPTwelve.getP12Pwd()), username});

            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs after the transaction and overwrites the three columns on every row for this
        // username. It encrypts only under the same condition getAccountAndP12 uses to decrypt, so
        // for the hard-coded username, or with the flag off, the plain values end up stored.
        String sql = "update user_login_and_lock_type set accountUuid = ?, p12Data = ?, p12Pwd = ? where username = ?";
        Object[] args;
        if (!"683777773951403015".equals(username) && CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "isEncryptData")) {
            args = new Object[]{EncryptUtils.encrypt(accountAndPTwelve.getAccountUuid()), EncryptUtils.encrypt(accountAndPTwelve.getP12Data()), EncryptUtils.encrypt(accountAndPTwelve.getP12Pwd()), username};
        } else {
            args = new Object[]{accountAndPTwelve.getAccountUuid(), accountAndPTwelve.getP12Data(), accountAndPTwelve.getP12Pwd(), username};

        }
        db.execSQL(sql, args);
        
    }

    /**
     * Returns the login column of the last matching row as text, or an empty string when no row
     * exists.
     */
    public String getLoginType(String username) {
        String loginType = "";
        Cursor cursor = db.rawQuery("select * from user_login_and_lock_type where username = ?", new String[]{String.valueOf(username)});
        while (cursor.moveToNext()) {
            loginType = cursor.getString(cursor.getColumnIndex("login"));
        }

        cursor.close();
        return loginType;
    }

    /**
     * Fields stay unset when no row matches, and with several rows the last one wins. Decryption
     * follows the same condition as the final write in saveAccountAndP12.
     */
    public AccountAndPTwelve getAccountAndP12(String username) {
        db.beginTransaction();
        AccountAndPTwelve accountAndPTwelve = new AccountAndPTwelve();
        Cursor cursor = db.rawQuery("select * from user_login_and_lock_type where username = ?", new String[]{String.valueOf(username)});
        while (cursor.moveToNext()) {
            if(!"683777773951403015".equals(username) && CertStatusStore.getBoolean(MelteRaApplication.getAppContext(), "isEncryptData")) {
                accountAndPTwelve.setAccountUuid(EncryptUtils.decrypt(cursor.getString(cursor.getColumnIndex("accountUuid"))));
                accountAndPTwelve.setP12Data(EncryptUtils.decrypt(cursor.getString(cursor.getColumnIndex("p12Data"))));
                accountAndPTwelve.setP12Pwd(EncryptUtils.decrypt(cursor.getString(cursor.getColumnIndex("p12Pwd"))));

            } else {
                accountAndPTwelve.setAccountUuid(cursor.getString(cursor.getColumnIndex("accountUuid")));
                accountAndPTwelve.setP12Data(cursor.getString(cursor.getColumnIndex("p12Data")));
                accountAndPTwelve.setP12Pwd(cursor.getString(cursor.getColumnIndex("p12Pwd")));

            }

        }

        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        return accountAndPTwelve;
    }

    /// 指定帐号名
    public void addUser(String username) {
        // Inserts without checking for an existing row, so calling it twice for one name creates
        // two rows; existsUser can be checked first.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        db.execSQL("insert into user_login_and_lock_type (id,username) values (null,?)", new Object[]{username});
    }

    /// 查找帐号是否已经存在
    public boolean existsUser(String username) {
        String sql = "select * from user_login_and_lock_type where  username = ?";
        boolean flag = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(username)});
            // Same test as in hasAccountAndP12: true when a first row exists with a positive id.
            if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                flag = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return flag;
    }

    /// 更新登录方式
    public void updateLoginType(String username, String loginType) {
        // An empty loginType is still written; only null is refused. Nothing happens if no row has
        // this username, since this is an update with no insert.
        if (TextUtils.isEmpty(username) || loginType == null) {
            return;
        }
        String sql;
        sql = "update user_login_and_lock_type set login = ? where username = ?";
        db.execSQL(sql, new Object[]{loginType, username});
        
    }

    /// 更新锁屏方式
    public void updateLockType(String username, String lockType) {
        // Unlike updateLoginType, an empty lockType is refused as well. Missing rows are not
        // created.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(lockType)) {
            return;
        }
        String sql;
        sql = "update user_login_and_lock_type set lock = ? where username = ?";
        db.execSQL(sql, new Object[]{lockType, username});
    }

    /// 删除其他帐户信息
    public void deleteOtherUsers() {
        db.beginTransaction();
        // Keeps only the rows of the hard-coded username, plus any row whose username is NULL,
        // since SQL treats NULL != a value as unknown rather than true.
        db.execSQL("delete from user_login_and_lock_type where username != '683777773951403015'");
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /// 获取其他帐户的用户名
    public String getNonAdminUsername() {
        // Returns the username of the last row read that is not the hard-coded one, or an empty
        // string when there is none. With several such users, only one is returned.
        db.beginTransaction();
        String username = "";
        Cursor cursor = db.rawQuery("select * from user_login_and_lock_type where username != '683777773951403015'", null);
        while (cursor.moveToNext()) {
            username = cursor.getString(cursor.getColumnIndex("username"));

        }

        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        return username;
    }

}
