/*
 * Stores weather cache entities in SQLite, one row per location, request and provider, and
 * rebuilds them on load. Error and response go through EntityTypeConverter as text on the way in
 * and back on the way out.
 */
package yo.lib.model.weather.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import rs.lib.Engine;

/**
 * The weather database: table "weather", one row per WeatherCacheEntity. Called on background
 * threads.
 */
public class WeatherDatabaseHolder extends SQLiteOpenHelper {
	private static WeatherDatabaseHolder ourInstance;

	/**
	 * A holder made for another context is replaced, so callers get one tied to the current engine
	 * context.
	 */
	public static synchronized WeatherDatabaseHolder geti() {
		Context context = Engine.get().getContext();
		if (ourInstance == null || ourInstance.myContext != context) ourInstance = new WeatherDatabaseHolder(context);
		return ourInstance;
	}

	private final Context myContext;

	/**
	 * This is version 1 of weather.db. SQLiteOpenHelper opens the file lazily and calls onCreate
	 * only when the file does not exist yet.
	 */
	private WeatherDatabaseHolder(Context context) {
		super(context, "weather.db", null, 1);
		myContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE weather (locationId TEXT NOT NULL, requestId TEXT NOT NULL, internalProviderId TEXT NOT NULL, "
				+ "downloadTime TEXT, error TEXT, expireAgeSec INTEGER NOT NULL, successfulDownloadTime TEXT, json TEXT, stationId TEXT, "
				+ "PRIMARY KEY(locationId, requestId, internalProviderId))");
		db.execSQL("CREATE UNIQUE INDEX index_weather_locationId_requestId_internalProviderId ON weather (locationId, requestId, internalProviderId)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * All rows are written in one transaction. If any insert throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back every row of the call. A row whose key triple is
	 * already stored is replaced as a whole.
	 */
	public void insertAll(WeatherCacheEntity[] entities) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (WeatherCacheEntity entity : entities) {
				ContentValues values = new ContentValues();
				values.put("locationId", entity.getLocationId());
				values.put("requestId", entity.getRequestId());
				values.put("internalProviderId", entity.getInternalProviderId());
				values.put("downloadTime", entity.getDownloadTime());
				values.put("error", EntityTypeConverter.errorToString(entity.getError()));
				values.put("expireAgeSec", entity.getExpireAgeSec());
				values.put("successfulDownloadTime", entity.getSuccessfulDownloadTime());
				values.put("json", EntityTypeConverter.responseToString(entity.getWeatherResponse()));
				values.put("stationId", entity.getStationId());
				db.insertWithOnConflict("weather", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes by the same key triple as the primary key. Each delete runs on its own, so a failure
	 * partway leaves the earlier rows deleted.
	 */
	public void deleteAll(WeatherCacheEntity[] entities) {
		SQLiteDatabase db = getWritableDatabase();
		for (WeatherCacheEntity entity : entities) {
			db.delete("weather", "locationId=? AND requestId=? AND internalProviderId=?",
					new String[]{entity.getLocationId(), entity.getRequestId(), entity.getInternalProviderId()});
		}
	}

	/**
	 * The row of the location, request and provider (null for none), or null.
	 */
	public WeatherCacheEntity load(String locationId, String requestId, String providerId) {
		// A null provider is queried as the empty string, since a null selection argument cannot
		// be bound. The entity still keeps the providerId exactly as passed, null included.
		Cursor c = getReadableDatabase().query("weather", null, "locationId=? AND requestId=? AND internalProviderId=?",
				new String[]{locationId, requestId, providerId == null ? "" : providerId}, null, null, null);
		try {
			if (!c.moveToFirst()) return null;
			WeatherCacheEntity entity = new WeatherCacheEntity(locationId, requestId, providerId);
			entity.setDownloadTime(c.getString(c.getColumnIndex("downloadTime")));
			// Stored text that is not valid error JSON makes this throw a RuntimeException. The
			// cursor is still closed by the finally block.
			entity.setError(EntityTypeConverter.stringToError(c.getString(c.getColumnIndex("error"))));
			entity.setExpireAgeSec(c.getInt(c.getColumnIndex("expireAgeSec")));
			entity.setSuccessfulDownloadTime(c.getString(c.getColumnIndex("successfulDownloadTime")));
			entity.setWeatherResponse(EntityTypeConverter.stringToResponse(c.getString(c.getColumnIndex("json"))));
			entity.setStationId(c.getString(c.getColumnIndex("stationId")));
			return entity;
		} finally {
			c.close();
		}
	}
}
