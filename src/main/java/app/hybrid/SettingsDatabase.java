/*
 * SQLite helper for the database named UBOT at schema version 6, holding one SETTINGS table of
 * ITEM, VALUE and MSG text rows. onCreate seeds the four items isInit, touch, screenCapture and
 * rememberMe with the value "0". onUpgrade drops the table and recreates it, so every setting
 * returns to those defaults. onOpen walks all rows each time the database opens but changes none
 * of them.
 */
package app.hybrid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDatabase extends SQLiteOpenHelper {

    public SettingsDatabase(Context context) {
        super(context, "UBOT", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The table has no key or unique constraint, so replace() works as a plain insert and rows
        // are told apart only by ITEM.
        database.execSQL("CREATE TABLE IF NOT EXISTS SETTINGS (ITEM TEXT, VALUE TEXT, MSG TEXT)");
        // One ContentValues object is reused, and each set of puts overwrites all three columns
        // before the next replace.
        ContentValues contentValues = new ContentValues();
        contentValues.put("ITEM", "isInit");
        contentValues.put("VALUE", "0");
        contentValues.put("MSG", "");
        database.replace("SETTINGS", null, contentValues);
        contentValues.put("ITEM", "touch");
        contentValues.put("VALUE", "0");
        contentValues.put("MSG", "");
        database.replace("SETTINGS", null, contentValues);
        contentValues.put("ITEM", "screenCapture");
        contentValues.put("VALUE", "0");
        contentValues.put("MSG", "");
        database.replace("SETTINGS", null, contentValues);
        contentValues.put("ITEM", "rememberMe");
        contentValues.put("VALUE", "0");
        contentValues.put("MSG", "");
        database.replace("SETTINGS", null, contentValues);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        try {
            Cursor cursor = database.rawQuery("select * from SETTINGS", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Pads each item name to more than ten characters; the result is not used
                    String string = cursor.getString(0);
                    while (string.length() <= 10) {
                        string = string + " ";
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Stored settings are lost on upgrade, and users start again from the defaults that
        // onCreate seeds.
        database.execSQL("DROP TABLE IF EXISTS SETTINGS");
        onCreate(database);
    }
}
