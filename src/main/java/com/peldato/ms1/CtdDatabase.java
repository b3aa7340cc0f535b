/*
 * Stores per-user settings in one SQLite table, CTDTable, whose columns come from a static
 * registry of DataField descriptors. Each DataField adds itself to a shared list when it is
 * constructed, so the static field declarations below define the table schema built in onCreate.
 * They also map table columns to Bundle keys. saveSettings and getSettings convert between a
 * Bundle and a row, picking the Bundle accessor from each field's type code. Every user operation
 * finds its row by the user_name column, not by the autoincrement ID.
 */
package com.peldato.ms1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CtdDatabase extends SQLiteOpenHelper{

    // Column types: 1 text, 2 int, 3 long, 4 boolean (stored as integer)
    private static class DataField{
        /**
         * Filled only by the constructors, so the order of the static field declarations below
         * fixes both the column order in CREATE TABLE and the order in which getSettings walks the
         * fields.
         */
        private static ArrayList<DataField> mList = new ArrayList<DataField>();
        private final String mName;
        private final int mType;
        private final String mKey;
        /**
         * Written verbatim after "default" in the column definition, so it must print as a valid
         * SQL literal; null adds no default clause, and the column then starts as NULL.
         */
        private final Object mDefaultValue;
        
        public DataField(String name, int type, String key){
            this(name, type, key, null);
        }

        public DataField(String name, int type, String key, Object defaultValue){
            mName = name;
            mType = type;
            mKey = key;
            mDefaultValue = defaultValue;
            // Registering here means any DataField constructed anywhere becomes a table column and
            // a settings key, with no separate list to update.
            mList.add(this);
        }
        
        /**
         * Shared across all find calls and advanced by exactly one per call, whatever index the
         * match was found at.
         */
        private static int searchStart = 0;
        // Searches all fields once, starting at an index that advances on every call.
        public static DataField find(String key){
            if(key != null){
                int count = mList.size();
                // searchStart can equal count after the previous call started at the last field,
                // so it wraps here before use.
                if(searchStart >= count) searchStart = 0;
                // Example with 22 fields and searchStart 5: i starts at 5 and searchStart becomes
                // 6, then the loop checks 5 to 21, wraps to 0, checks 0 to 4, and stops when i is
                // back at 5, so each field is checked once and a miss returns null.
                int i = searchStart++;
                do{
                    if(key.equals(mList.get(i).getKey())){
                        return mList.get(i);
                    }
                    i++;
                    if(i >= count) i = 0;
                }while(i+1 != searchStart);
            }
            return null;
        }
        
        public static List<DataField> getAll(){
            return mList;
        }

        public Object getDefaultValue(){
            return mDefaultValue;
        }
        
        public String getName() {
            return mName;
        }

        public int getType() {
            return mType;
        }
        
        public String getKey() {
            return mKey;
        }
    }
    
    /**
     * Type 4 fields are stored as 0 or 1, and types 2 and 3 as integers. The defaults go into the
     * schema, so rows created by insertUser start with them, and the other setting columns start
     * as NULL.
     */
    private static final DataField fieldUserName = new DataField("user_name", 1, "UserName");
    private static final DataField fieldUserPhone = new DataField("user_phone", 1, "UserPhone");
    private static final DataField fieldUserCtrlPassword = new DataField("user_ctrl_password", 1, "UserCtrlPassword");
    private static final DataField fieldRelayChecked = new DataField("data_relay_is_checked", 4, "DataRelayChecked");
    private static final DataField fieldAlarmToneChecked = new DataField("data_alarm_tone_is_checked", 4, "DataAlarmToneChecked", 0x0001FFFF);
    private static final DataField fieldRemoteArmingChecked = new DataField("data_remote_arming_delay_is_checked", 4, "DataRemoteArmingChecked");
    private static final DataField fieldSmsReplyChecked = new DataField("data_sms_reply_is_checked", 4, "DataSMSReplyChecked", 0x0001FFFF);
    private static final DataField fieldDelayDefence = new DataField("data_delay_defence", 2, "DataDelayDefence", 10);
    private static final DataField fieldDelayAlarm = new DataField("data_delay_alarm", 2, "DataDelayAlarm", 40);
    private static final DataField fieldTimeAlarm = new DataField("data_time_alarm", 2, "DataTimeAlarm", 3);
    private static final DataField fieldPhoneAlarm = new DataField("data_phone_alarm", 1, "DataPhoneAlarm");
    private static final DataField fieldSmsAlarm = new DataField("data_sms_alarm", 1, "DataSmsAlarm");
    private static final DataField fieldArmingAttrType = new DataField("data_arming_attr_type", 3, "DataArmingAttrType");
    private static final DataField fieldArmingAttrIsSilent = new DataField("data_arming_attr_is_silent", 2, "DataArmingAttrIsSilent");
    private static final DataField fieldArmingAttrIsSilent2 = new DataField("data_arming_attr_is_silent2", 2, "DataArmingAttrIsSilent2", 0x0001FFFF);
    private static final DataField fieldArmingSms = new DataField("data_arming_sms", 1, "DataArmingSMS");
    private static final DataField fieldHomeArm = new DataField("data_home_arm", 2, "DataHomeArm", 0x0001FFFF);
    private static final DataField fieldHomeArm2 = new DataField("data_home_arm2", 2, "DataHomeArm2", 0x00010000);
    private static final DataField fieldHomeArm3 = new DataField("data_home_arm3", 2, "DataHomeArm3", 0x00010000);
    private static final DataField fieldRfCode = new DataField("data_rf_code", 1, "DataRFCode");
    private static final DataField fieldRfChecked = new DataField("data_rf_checked", 4, "DataRFChecked");
    private static final DataField fieldLanguage = new DataField("data_language", 2, "DataLanguage");
    
    /**
     * File name CTDDatabase at schema version 1; raising the version makes the helper call
     * onUpgrade.
     */
    public CtdDatabase(Context context ) {
        super( context, "CTDDatabase", null, 1 );
    }

    /**
     * Example: with pk "ID" the SQL starts "Create table CTDTable (ID integer primary key
     * autoincrement,user_name text,", and fieldDelayDefence contributes ",data_delay_defence
     * integer default 10".
     */
    private String createTableSql(String tableName, String pk, List<DataField> columns){
        StringBuilder str = new StringBuilder();
        str.append("Create table ").append(tableName).append(" (").append(pk).append(" integer primary key autoincrement");
        for(DataField f:columns){
            str.append(",");
            str.append(f.getName());
            str.append(" ");
            // Types 2, 3 and 4 map to integer; type 1 and any other code map to text.
            str.append(f.getType()==2||f.getType()==3||f.getType()==4?"integer":"text");
            if(f.getDefaultValue() != null){
                str.append(" default ").append(f.getDefaultValue());
            }
        }
        str.append(");");
        return str.toString();
    }
    
    /**
     * Counts the rows whose column equals the bound value. The initial true is always replaced by
     * one of the branches, and the cursor is closed on both paths.
     */
    private boolean exists(String colName, String value) {
        boolean exists = true;
        String sql = colName+"=?";
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("CTDTable", new String[]{colName}, sql, new String[]{value}, null, null, null);
        if(cursor!=null && cursor.getCount()!=0){
            if(!cursor.isClosed()) cursor.close();
            exists = true;
        }else{
            if(cursor!=null && !cursor.isClosed()) cursor.close();
            exists = false;
        }
        return exists;
    }

    /**
     * Returns names in whatever order the query yields, with no ORDER BY. On an empty table
     * moveToFirst leaves the cursor after the last row, so the loop is skipped and the list is
     * empty.
     */
    public List<String> getUserNames(){
        SQLiteDatabase read = this.getReadableDatabase();
        Cursor cursor = read.query("CTDTable", 
                new String[]{fieldUserName.getName()}, 
                null, null, null, null, null);
        List<String> names = new ArrayList<String>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            names.add(cursor.getString(0));
            cursor.moveToNext();
        }
        if(!cursor.isClosed()) cursor.close();
        return names;
    }
    
    /**
     * Removes every row with this name, since the name column is not unique in the schema.
     */
    public void deleteUser(String userName){
        SQLiteDatabase write = this.getWritableDatabase();
        write.delete("CTDTable", fieldUserName.getName()+"=?", new String[]{userName});
    }
    
    /**
     * Only Bundle keys that match a DataField key are written, and unknown keys are skipped. A
     * "UserName" key is also registered, so it would rewrite the user_name column and rename the
     * row.
     */
    public void saveSettings(String thisUserName, final Bundle settings){
        if(settings!=null && thisUserName!=null){
            ContentValues values = new ContentValues();
            Set<String> kset = settings.keySet();
            for(String key :kset){
                DataField field = DataField.find(key);
                if(field == null) continue;
                if(field.getType() == 4){
                    // Bundle getters return false, 0, 0L or null when the key holds a different
                    // type, so a mistyped value is stored as that default instead of failing.
                    values.put(field.getName(), settings.getBoolean(field.getKey())?1:0);
                }else if(field.getType() == 2){
                    values.put(field.getName(), Integer.valueOf(settings.getInt(field.getKey())));
                }else if(field.getType() == 3){
                    values.put(field.getName(), Long.valueOf(settings.getLong(field.getKey())));
                }else{
                    values.put(field.getName(), settings.getString(field.getKey()));
                }
            }
            // Needed because SQLiteDatabase.update throws IllegalArgumentException on empty
            // ContentValues, for example when no key in the Bundle matched a field.
            if(values.size() > 0){
                getWritableDatabase().update("CTDTable", values, fieldUserName.getName()+"=?", new String[]{thisUserName});
            }
        }
    }
    
    /**
     * Does not check for an existing name, so isUserNameExists has to be called first to keep
     * names distinct. Setting columns get their schema defaults or NULL.
     */
    public void insertUser(String name, String password, String phone){
        SQLiteDatabase write = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(fieldUserName.getName(), name);
        values.put(fieldUserCtrlPassword.getName(), password);
        values.put(fieldUserPhone.getName(), phone);
        write.insert("CTDTable", null, values);
    }

    /**
     * A null argument leaves that column unchanged, and a non-null name renames every row matched
     * by oldName.
     */
    public void updateUser(String oldName, String name, String password, String phone){
        ContentValues values = new ContentValues();
        if(name != null) values.put(fieldUserName.getName(), name);
        if(password != null) values.put(fieldUserCtrlPassword.getName(), password);
        if(phone != null) values.put(fieldUserPhone.getName(), phone);
        if(values.size() > 0){
            getWritableDatabase().update("CTDTable", values, fieldUserName.getName()+"=?", new String[]{oldName});
        }
    }
    
    /**
     * Requires an existing user. With no match, moveToFirst fails and the getString calls throw a
     * CursorIndexOutOfBoundsException.
     */
    public Bundle getUserInfo(String userName){
        Bundle extras = new Bundle();
        Cursor cursor = this.getReadableDatabase().query(
                "CTDTable", 
                new String[]{fieldUserName.getName(), fieldUserPhone.getName(), fieldUserCtrlPassword.getName()}, 
                fieldUserName.getName()+"=?", new String[]{userName}, null, null, null);
        cursor.moveToFirst();
        extras.putString(fieldUserName.getKey(), cursor.getString(cursor.getColumnIndex(fieldUserName.getName())));
        extras.putString(fieldUserPhone.getKey(), cursor.getString(cursor.getColumnIndex(fieldUserPhone.getName())));
        extras.putString(fieldUserCtrlPassword.getKey(), cursor.getString(cursor.getColumnIndex(fieldUserCtrlPassword.getName())));
        if(!cursor.isClosed()) cursor.close();
        return extras;
    }
    
    /**
     * Reads all columns of the matching row and, like getUserInfo, requires the user to exist.
     * NULL columns come back as 0, false or null depending on the accessor.
     */
    public Bundle getSettings(String thisUserName){
        Bundle extras = new Bundle();
        SQLiteDatabase read = this.getReadableDatabase();
        Cursor cursor = read.query("CTDTable", 
                null, 
                fieldUserName.getName()+"=?", 
                new String[]{thisUserName}, null, null, null);
        cursor.moveToFirst();
        for(DataField f : DataField.getAll()){
            // Skipping the name means a Bundle from here can be passed straight back to
            // saveSettings without renaming the row; phone and password are still included.
            if(f == fieldUserName) continue;
            if(f.getType() == 4){
                extras.putBoolean(f.getKey(), cursor.getInt(cursor.getColumnIndex(f.getName())) == 0?false:true);
            }else if(f.getType() == 2){
                extras.putInt(f.getKey(), cursor.getInt(cursor.getColumnIndex(f.getName())));
            }else if(f.getType() == 3){
                extras.putLong(f.getKey(), cursor.getLong(cursor.getColumnIndex(f.getName())));
            }else{
                extras.putString(f.getKey(), cursor.getString(cursor.getColumnIndex(f.getName())));
            }
        }
        if(!cursor.isClosed()) cursor.close();
        return extras;
    }

    public boolean isUserPhoneExists(String phone){
        return exists(fieldUserPhone.getName(), phone);
    }
    
    public boolean isUserNameExists(String userName) {
        return exists(fieldUserName.getName(), userName);
    }
    
    /**
     * Runs only when the database file is first created, which is the only place the table gets
     * its schema.
     */
    @Override
    public void onCreate( SQLiteDatabase database ) {
        database.execSQL(createTableSql("CTDTable", "ID", DataField.getAll()));
    }

    @Override
    public void onUpgrade( SQLiteDatabase database, int oldVersion, int newVersion ) {
        // Any version change discards every stored user and setting before the table is rebuilt.
        database.execSQL("DROP TABLE IF EXISTS CTDTable");
        onCreate(database);
    }
}
