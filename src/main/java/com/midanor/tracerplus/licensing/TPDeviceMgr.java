package com.midanor.tracerplus.licensing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.cordova.CordovaInterface;

/**
 * Keeps the app's device state in the app's database: one row per key with the id of the
 * peripheral last used under that key.
 */
public class TPDeviceMgr
{
	public static String DB_NAME = "tp_devices.db";
	public static String TABLE_APPSTATE = "appstate";

	private CordovaInterface m_pContext = null;

	public TPDeviceMgr(CordovaInterface pContext)
	{
		m_pContext = pContext;
	}

	private SQLiteDatabase _openDatabase()
	{
		SQLiteDatabase pDb = m_pContext.getContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		pDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_APPSTATE + " (statekey TEXT PRIMARY KEY, statevalue TEXT)");
		return pDb;
	}

	/**
	 * Returns an empty string when nothing was saved under the key.
	 */
	public String getPeripheralConnectedId(String sKey)
	{
		String sRet = "";
		SQLiteDatabase pDb = _openDatabase();

		try
		{
			Cursor pCursor = pDb.rawQuery("SELECT statevalue FROM " + TABLE_APPSTATE + " WHERE statekey = ?", new String[] { sKey });
			if (pCursor.moveToFirst() && !pCursor.isNull(0))
				sRet = pCursor.getString(0);
			pCursor.close();
		}
		finally
		{
			pDb.close();
		}

		return sRet;
	}

	public void saveUsedPeripheral(String sKey, String sId)
	{
		SQLiteDatabase pDb = _openDatabase();

		try
		{
			ContentValues pValues = new ContentValues();
			pValues.put("statekey", sKey);
			pValues.put("statevalue", sId);
			pDb.insertWithOnConflict(TABLE_APPSTATE, null, pValues, SQLiteDatabase.CONFLICT_REPLACE);
		}
		finally
		{
			pDb.close();
		}
	}
}
