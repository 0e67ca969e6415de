/*
 * Persists per-interface daily traffic totals and threshold alarms in a local SQLite database
 * through a private SQLiteOpenHelper. Each public read or write gets a handle from the helper,
 * runs one statement or query, and closes the handle and any cursor in a finally block, so no
 * connection is held between calls. Traffic rows are keyed by (nicid, day) and alarm rows by
 * (nicid, intervaltype) through unique indexes. Because of these keys, the INSERT OR REPLACE
 * statements overwrite an existing row instead of adding a second one. Reads turn each cursor row
 * into a Traffic or AlarmData object in the order the query returns them.
 */
package com.zalrilio.updownmeter.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrilio.updownmeter.ArgumentNullException;
import com.zalrilio.updownmeter.UpDownMeterApplication;

import java.util.ArrayList;

public class Database{

	final static String DATABASE_NAME = "updownmeterdb";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and the new
	 * version when the database is next opened; version 2 is the schema with both tables.
	 */
	final static int DATABASE_VERSION = 2;
	
	/** Name der SQLite-Tabelle für den Bandbreitenverbrauch */
	public final static String TABLE_NAME_TRAFFIC = "usedbandwith";
	/** Name der SQLite-Tabelle für den Schwellenwert-Alarm */
	public final static String TABLE_NAME_ALARM = "alarm";
	
	/**
	 * Column names for callers; the traffic and alarm tables both name their interface column
	 * nicid, so the two NICID constants hold the same value.
	 */
	public static final String FIELD_NAME_ALARM_DIRECTION_TYPE = "directiontype";
	public static final String FIELD_NAME_ALARM_INTERVAL_TYPE = "intervaltype";
	public static final String FIELD_NAME_ALARM_LAST_TRIGGERED = "lasttriggered";
	public static final String FIELD_NAME_ALARM_NICID = "nicid";
	public static final String FIELD_NAME_ALARM_THRESHOLD_BYTES = "thresholdbytes";
	public static final String FIELD_NAME_TRAFFIC_DAY = "day";
	public static final String FIELD_NAME_TRAFFIC_INBYTES = "inbytes";
	public static final String FIELD_NAME_TRAFFIC_NICID = "nicid";
	public static final String FIELD_NAME_TRAFFIC_OUTBYTES = "outbytes";
	
	/** SQLite-Statement der Tabelle für den Bandbreitenverbrauch */
	private final static String SQL_TRAFFIC_CREATE_TABLE = "CREATE TABLE usedbandwith (nicid INTEGER, day INTEGER, inbytes INTEGER, outbytes INTEGER);";
	/** SQLite-Index der Tabelle für den Bandbreitenverbrauch */
	private final static String SQL_TRAFFIC_CREATE_INDEX = "CREATE UNIQUE INDEX IDX_NICID_DAY ON usedbandwith (nicid,day)";
	/** SQLite-Statement der Tabelle für den Schwellenwert-Alarm */
	private final static String SQL_ALARM_CREATE_TABLE = "CREATE TABLE alarm (nicid INTEGER, intervaltype INTEGER, directiontype INTEGER, thresholdbytes INTEGER, lasttriggered INTEGER);";
	/** SQLite-Index der Tabelle für den Schwellenwert-Alarm */
	private final static String SQL_ALARM_CREATE_INDEX = "CREATE UNIQUE INDEX IDX_NICID_INTERVAL ON alarm (nicid,intervaltype)";

	/** WHERE-Klausel, mit der ein Datensatz gelöscht wird */
	private final static String SQL_TRAFFIC_DELETE_WHERE_CLAUSE = "nicid = ? AND day = ?"; 	
	
	/** SQL Statement, welches einen Datensatz einfügt (wenn Key vorher nicht existiert), oder ersetzt */
	private final static String SQL_TRAFFIC_REPLACE = "INSERT OR REPLACE INTO usedbandwith (nicid, day, inbytes, outbytes) VALUES (?, ?, ?, ?)";
	/** SQL Statement, welches einen Datensatz einfügt (wenn Key vorher nicht existiert), oder ersetzt */
	private final static String SQL_ALARM_REPLACE = "INSERT OR REPLACE INTO alarm (nicid, intervaltype, directiontype, thresholdbytes, lasttriggered) VALUES (?, ?, ?, ?, ?)";

	/** SQL Statement, welches einen Datensatz löscht */	
	private final static String SQL_ALARM_DELETE = "DELETE FROM alarm WHERE nicid = ? AND intervaltype = ?"; 	
	
	/**
	 * Creates, opens and upgrades the schema on the first getReadableDatabase or
	 * getWritableDatabase call, not when the Database is constructed.
	 */
	private final SQLiteOpenHelper _openHelper;
    public final Context Context;
    
	/**
	 * Rejects a null context before the helper is built; the same context is then exposed through
	 * the public Context field.
	 */
	public Database(Context context){
		if(context == null){
			throw new ArgumentNullException("context");
		}
		
		_openHelper = new OpenHelper(context);
		this.Context = context;
	}
		
	/* PUBLIC Methods */
	
	public void deleteTraffic(){
		// A null where clause makes SQLiteDatabase.delete remove every row of the traffic table,
		// for all interfaces.
		delete(TABLE_NAME_TRAFFIC, null, null);
	}
	
	public void deleteTraffic(Traffic traffic){
		deleteTraffic(traffic.NetworkInterfaceId, traffic.Day);
	}
	
	public void deleteTraffic(Byte nicId, int day){
		// Both key values are bound as strings to the two placeholders; for example nicId 1 and
		// day 20 delete at most one row, since (nicid, day) is unique.
		delete(TABLE_NAME_TRAFFIC, SQL_TRAFFIC_DELETE_WHERE_CLAUSE, new String[] { String.valueOf(nicId), String.valueOf(day) });
	}
		
	/**
	 * A record with zero bytes in both directions is never stored, so storing zeros for a day that
	 * already has a row removes that row, and reads return only days with some traffic.
	 */
	public void storeTraffic(Traffic traffic){
		if (traffic.InBytes == 0 && traffic.OutBytes == 0){ // lösche, wenn nichts übertragen wurde
			deleteTraffic(traffic);
		} else {
			storeTraffic(traffic.NetworkInterfaceId, traffic.Day, traffic.InBytes, traffic.OutBytes);
		}
	}
	
	/**
	 * Each item is stored in turn with its own open and close; an exception stops the loop and
	 * leaves earlier items already written.
	 */
	public void storeTraffic(Iterable<Traffic> traffic){
		for (Traffic item : traffic){
			storeTraffic(item);
		}
	}
	
	/**
	 * INSERT OR REPLACE overwrites the row with the same (nicid, day), so the given counts become
	 * the new totals rather than being added to the old ones.
	 */
	public void storeTraffic(byte networkInterfaceId, int day, long inbytes, long outbytes){
		execSQL(SQL_TRAFFIC_REPLACE, networkInterfaceId, day, inbytes, outbytes);
	} 
	
	public void deleteAlarm(byte networkInterfaceId, byte interval){
		execSQL(SQL_ALARM_DELETE, networkInterfaceId, interval);
	}
	
	public void storeAlarm(AlarmData data){
		// Interval and direction are stored by their byte Ids, the same values getAlarm later
		// turns back into enum constants with Parse.
		storeAlarm(data.NetworkInterfaceId, data.Interval.Id, data.Direction.Id, data.ThresholdBytes, data.LastTriggered);
	}

	public void storeAlarm(byte networkInterfaceId, byte intervalId, byte directionId, long thresholdBytes, long lastTriggered){
		// Replacing on (nicid, intervaltype) keeps at most one alarm per interface and interval;
		// storing again overwrites direction, threshold and last-triggered time.
		execSQL(SQL_ALARM_REPLACE, networkInterfaceId, intervalId, directionId, thresholdBytes, lastTriggered);
	} 	
	
	public AlarmData getAlarm(byte networkInterfaceId, byte interval){
		// Returns the first matching row or null when none exists; the unique index allows at most
		// one match.
		ArrayList<AlarmData> result = getAlarm("nicid = " + networkInterfaceId + " AND intervaltype = " + interval);
		return (result.size() == 0 ? null : result.get(0));
	}
	
	private ArrayList<AlarmData> getAlarm(String whereStatement){
		ArrayList<AlarmData> result = new ArrayList<AlarmData>();
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try{
			db = _openHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME_ALARM, new String[] { "nicid", "intervaltype", "directiontype", "thresholdbytes", "lasttriggered" }, whereStatement, null, null, null, null);

            // moveToFirst is false for an empty result, which leaves the list empty; otherwise
            // move(1) steps through the rows until isAfterLast.
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
            		// Small integer columns are read as short and narrowed to byte; the interval
            		// Id goes through NicUsage.Interval.Parse, which throws for any value other
            		// than 1, 2 or 3.
            		result.add(new AlarmData(
    					(byte)cursor.getShort(0),
                		NicUsage.Interval.Parse((byte)cursor.getShort(1)),
                		Alarm.DirectionType.Parse((byte)cursor.getShort(2)),
    					cursor.getLong(3),
	               		cursor.getLong(4)
					));
                    cursor.move(1);
                }
            }				
		} finally{
			// cursor wird so oder so geschlossen
			if (cursor != null){
				cursor.close();
			}
			// db analog
			if (db != null){
				db.close();
			}		
		}
		
		return result;
	}
		
	/* Helpers */
	
	private void execSQL(String statement, Object... params){
		SQLiteDatabase db = null;
		try{
			db = _openHelper.getWritableDatabase();
			if (params == null){
				db.execSQL(statement);
			} else {
				db.execSQL(statement, params);
			}
		} finally{
			if (db != null){
				db.close();
			}
		}
	}
	
	/**
	 * Logs the where clause and each argument at debug level, then returns the number of rows
	 * deleted.
	 */
	private int delete(String table, String whereClause, String[] whereArgs){
		UpDownMeterApplication.LogDebug(String.format("Database.delete(): where -> %s", whereClause));
		if (whereArgs != null){
			for(String arg : whereArgs){
				UpDownMeterApplication.LogDebug(arg);
			}		
		}
		
		SQLiteDatabase db = null;
		try{
			db = _openHelper.getWritableDatabase();
			return db.delete(table, whereClause, whereArgs);
		} finally{
			if (db != null){
				db.close(); 
			}
		}
	}
		
	
	
	public ArrayList<Traffic> getTraffic(){
		// An empty selection adds no WHERE clause, so every traffic row of every interface is
		// loaded.
		return getTraffic("");
	}
	
	public ArrayList<Traffic> getTraffic(byte networkInterfaceId){
		// The full int range as day bounds lets every stored day of the interface match.
		return getTraffic(networkInterfaceId, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	public ArrayList<Traffic> getTraffic(byte networkInterfaceId, int day){
		// From and to are the same day, so only that day's row can match.
		return getTraffic(networkInterfaceId, day, day);
	}
	public ArrayList<Traffic> getTraffic(byte networkInterfaceId, int from, int to){
		// Both bounds are inclusive: from 10 and to 12 match days 10, 11 and 12.
		return getTraffic("nicid = " + networkInterfaceId + " AND day >= " + from + " AND day <= " + to);
	}
	
	private ArrayList<Traffic> getTraffic(String whereStatement){
		ArrayList<Traffic> result = new ArrayList<Traffic>();
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try{
			db = _openHelper.getReadableDatabase();
			cursor = db.query(TABLE_NAME_TRAFFIC, new String[] { "nicid", "day", "inbytes", "outbytes" }, whereStatement, null, null, null, null);

            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
            		result.add(new Traffic(
    						(byte)cursor.getShort(0),
    						cursor.getInt(1),
	                		cursor.getLong(2),
	                		cursor.getLong(3)
					));
                    cursor.move(1);
                }
            }				
		} finally{
			// cursor wird so oder so geschlossen
			if (cursor != null){
				cursor.close();
			}
			// db analog
			if (db != null){
				db.close();
			}		
		}

        // Logging runs after the cursor and database are closed and covers the row count and each
        // loaded record.
        UpDownMeterApplication.LogDebug("Database.getUsedBandwith(): loaded " + result.size() + " records");
		for(Traffic item : result){
			UpDownMeterApplication.LogDebug(String.format("nic %d, day %d, in %d, out %d", item.NetworkInterfaceId, item.Day, item.InBytes, item.OutBytes));
		}
		
		return result;
	}

	/** Liefert den ersten Wert der ersten Zeile als int */
	public int getScalarInt(String sql){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try{
			db = _openHelper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
            // Only the first column of the first row is read; an empty result falls through to the
            // RuntimeException after the finally block has closed the cursor and the database.
            if (cursor.moveToFirst()){
               return cursor.getInt(0);
            }				
		} finally{
			// cursor wird so oder so geschlossen
			if (cursor != null){
				cursor.close();
			}
			// db analog
			if (db != null){
				db.close();
			}	
		}
		
		throw new RuntimeException("resultset was empty");	
	}
	
	/**
	 * Non-static inner class, so it reads the outer SQL constants; SQLiteOpenHelper calls onCreate
	 * only when the database file is first created.
	 */
	private class OpenHelper extends SQLiteOpenHelper{
		OpenHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override 
		public void onCreate(SQLiteDatabase db){
			UpDownMeterApplication.LogDebug("OpenHelper.onCreate():");
			UpDownMeterApplication.LogDebug(SQL_TRAFFIC_CREATE_TABLE);
			db.execSQL(SQL_TRAFFIC_CREATE_TABLE);
			UpDownMeterApplication.LogDebug(SQL_TRAFFIC_CREATE_INDEX);
			db.execSQL(SQL_TRAFFIC_CREATE_INDEX);
			
			// A new database gets the traffic table here and the alarm table through the 1-to-2
			// upgrade path, so fresh and upgraded databases end with the same schema.
			onUpgrade(db, 1, 2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			UpDownMeterApplication.LogDebug("Database upgrade from " + oldVersion + " to " + newVersion);			
			// Only the step from version 1 to 2 is handled; any other pair only logs an error and
			// leaves the schema as it is.
			if (oldVersion == 1 && newVersion == 2){
				db.execSQL(SQL_ALARM_CREATE_TABLE);
				db.execSQL(SQL_ALARM_CREATE_INDEX);
			}
			else {
				UpDownMeterApplication.LogError("Database upgrade not implemented");				
			}
		}		
	}
}
