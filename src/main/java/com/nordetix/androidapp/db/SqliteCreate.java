/*
 * Builds the local SQLite schema through Android's SQLiteOpenHelper: on first creation of a
 * database it runs the DDL strings held in the fields below, creating the ticket, behaviour-log,
 * location-log and first-page tables. Every statement uses IF NOT EXISTS, so running it against a
 * database that already has a table leaves that table untouched.
 */
package com.nordetix.androidapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteCreate extends SQLiteOpenHelper {

	/**
	 * Ticket table with no primary key, so duplicate rows are possible; SQLite does not enforce
	 * the lengths in TEXT(n). The line_notice column read and written by SqliteOperation is not
	 * listed here; SqliteOperation.init adds it with ALTER TABLE when it is missing.
	 */
	private final String TB_MYTICKETS = "CREATE TABLE IF NOT EXISTS MyTicket ( "
			+ "UserID   INTEGER, "
			+ "OrderID   TEXT(100), "
			+ "TicketType   TEXT(20), "
			+ "MoneyNum   INTEGER, "
			+ "ChannelName   TEXT(50), " 
			+ "ExchangeCode   TEXT(100), "
			+ "StartSite   TEXT(100), "
			+ "EndSite   TEXT(100), "
			+ "AllFlights   TEXT(100), "
			+ "TicketBuyDate   TEXT(100), "
			+ "GettingDate   TEXT(50), "
			+ "SendPhoneNum   TEXT(20), "
			+ "MoneyType   TEXT(10), "
			+ "QRImageUrl   TEXT(200), "
			+ "LocalImageUrl   TEXT(200), "
			+ "EndSiteInfo   TEXT(100), "
			+ "StartSiteInfo   TEXT(100), "
			+ "TicketState  TEXT(50)"
			+ ")";

	
	// “我的行为统计”
	private final String createTableStatical = "CREATE TABLE IF NOT EXISTS TB_Statical ( " 
											+ "userid   TEXT(20), " 
											+ "sitem   TEXT(10), " 
											+ "itemobj   TEXT(20), " 
											+ "timestamp   TEXT(50), " 
											+ "remark   TEXT(50)" 
											+ ")";

	/**
	 * Same five columns as TB_Statical, so both tables can be written and read with identical
	 * column lists.
	 */
	private final String createTableMyLocation = "CREATE TABLE IF NOT EXISTS TB_MyLocation ( " 
											+ "userid   TEXT(20), " 
											+ "sitem   TEXT(10), " 
											+ "itemobj   TEXT(20), " 
											+ "timestamp   TEXT(50), " 
											+ "remark   TEXT(50)" 
											+ ")";

	/**
	 * Single-column table that SqliteOperation keeps to one row by updating rather than inserting
	 * once a row exists.
	 */
	private final String createTableFistPageData = "CREATE TABLE IF NOT EXISTS TB_FirstPage(pageinfo TEXT(100))";

	
	public SqliteCreate(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates the four tables in sequence; an exception from any statement stops the ones
		// after it.
		db.execSQL(TB_MYTICKETS);
		db.execSQL(createTableStatical);
		db.execSQL(createTableMyLocation);
		db.execSQL(createTableFistPageData);
	}

	/**
	 * Left empty, so raising the version passed to the constructor changes no existing table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
