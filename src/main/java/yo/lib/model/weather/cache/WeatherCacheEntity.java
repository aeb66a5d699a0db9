/*
 * A Room row in the "weather" table holds one cached weather response with its download and expiry
 * data. The row is keyed by location id, request id and provider id. WeatherCache keeps these in
 * its map and persists them, and this class decides when data needs refreshing or is expired.
 * Timestamps are stored as strings and parsed with Time.parse when compared.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.TypeConverters;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import rs.lib.RsError;
import rs.lib.Debug;
import rs.lib.time.Time;
import rs.lib.util.Util;

@Entity(
		indices = {
				@Index(value = {"locationId", "requestId", "internalProviderId"}, unique = true)
		},
		primaryKeys = {
				"locationId", "requestId", "internalProviderId"
		},
		tableName = "weather"
) @TypeConverters({EntityTypeConverter.class})
public class WeatherCacheEntity implements Cloneable {

	// The three key fields default to "" and reject null, since Room primary-key columns must be
	// non-null.
	@NonNull @ColumnInfo(name = "locationId")
	private String locationId = "";
	@NonNull @ColumnInfo(name = "requestId")
	private String requestId = "";
	// An empty string stands for "no provider"; getProviderId turns it back into null.
	@NonNull @ColumnInfo(name = "internalProviderId")
	private String internalProviderId = "";

	@ColumnInfo(name = "downloadTime")
	private String downloadTime;

	@ColumnInfo(name = "error")
	private RsError error;

	@ColumnInfo(name = "expireAgeSec")
	private int expireAgeSec;

	@ColumnInfo(name = "successfulDownloadTime")
	private String successfulDownloadTime;

	@ColumnInfo(name = "json")
	private WeatherResponse weatherResponse;

	@ColumnInfo(name = "stationId")
	private String stationId;

	// In-memory dirty flag, not stored. WeatherCache sets it on change and clears it when it
	// collects entries for saving.
	@Ignore
	private boolean updated;

	// Room builds rows through this no-arg constructor; the other one is marked @Ignore so Room
	// does not pick it.
	public WeatherCacheEntity() {

	}

	@Ignore
	public WeatherCacheEntity(@NonNull String locationId, @NonNull String requestId, String providerId) {
		this.setLocationId(locationId);
		this.setRequestId(requestId);
		this.setInternalProviderId(providerId == null ? "" : providerId);
	}

	@NonNull
	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(@NonNull String locationId) {
		Util.checkNotNull(locationId, "locationId can NOT be null");
		this.locationId = locationId;
	}

	@NonNull
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(@NonNull String requestId) {
		Util.checkNotNull(requestId, "requestId can NOT be null");
		this.requestId = requestId;
	}

	@NonNull
	public String getInternalProviderId() {
		return internalProviderId;
	}

	public void setInternalProviderId(@NonNull String internalProviderId) {
		Util.checkNotNull(internalProviderId, "providerId can NOT be null");
		this.internalProviderId = internalProviderId;
	}

	public String getStationId() {
		return this.stationId;
	}

	public void setStationId(String value) {
		this.stationId = value;
	}

	// Uses fixed ages of 1 hour for "current" and 8 hours for "forecast", unrelated to the
	// server's maxAge or to the cache's purge ages. Without a successful download it counts as
	// expired, and any other request id throws.
	public boolean isExpired() {
		long now = Time.now();
		long downloadTime = this.getSuccessfulDownloadTimeAsDate();
		if(downloadTime == 0) return true;
		long age;
		if("current".equals(this.requestId)) {
			age = CURRENT_WEATHER_AGE_EXPIRED_MS;
		}
		else if("forecast".equals(this.requestId)) {
			age = FORECAST_WEATHER_AGE_EXPIRED_MS;
		} else {
			throw new IllegalStateException("Unexpected requestId=" + this.requestId);
		}
		return (now - downloadTime) > age;
	}

	// With no successful download this returns true right away; otherwise it is true once now
	// passes the next update time.
	public boolean needUpdate() {
		long nextTime = this.getNextUpdateTime();
		if (nextTime == 0) {
			return true;
		}
		long now = Time.now();
		return now > nextTime;
	}

	@Nullable
	public long getNextUpdateTime() {
		if (successfulDownloadTime == null) {
			return 0;
		}
		long downloadTime = Time.parse(successfulDownloadTime);
		int ageSec = getExpireAgeSec();
		long updateDelaySec = getUpdateDelaySec(ageSec);
		return downloadTime + updateDelaySec * 1000L;
	}

	public String getDownloadTime() {
		return this.downloadTime;
	}

	@Nullable
	public long getDownloadTimeAsDate() {
		if(TextUtils.isEmpty(this.downloadTime)) {
			return 0;
		}
		return Time.parse(this.downloadTime);
	}

	// Copies every stored field but not the updated flag, so a clone starts unflagged. The
	// response reference is shared, and downloadTime is assigned directly, skipping the
	// future-time check in setDownloadTime.
	@Override
	public Object clone() {
		final WeatherCacheEntity entity = new WeatherCacheEntity(locationId, requestId, getProviderId());
		entity.setWeatherResponse(this.weatherResponse);
		entity.downloadTime = this.downloadTime;
		entity.setSuccessfulDownloadTime(this.successfulDownloadTime);
		entity.setExpireAgeSec(this.expireAgeSec);
		entity.setError(this.error);
		entity.setStationId(this.stationId);
		return entity;
	}


	@Override
	public String toString() {
		return super.toString() + String.format(": location=%s, request=%s, provider=%s, hasJson=%b", locationId, requestId, this.internalProviderId, this.weatherResponse != null);
	}

	public int getExpireAgeSec() {
		return this.expireAgeSec;
	}

	public void setExpireAgeSec(int value) {
		this.expireAgeSec = value;
	}

	@Nullable
	public RsError getError() {
		return this.error;
	}

	public void setError(RsError error) {
		this.error = error;
	}

	public String getSuccessfulDownloadTime() {
		return this.successfulDownloadTime;
	}

	public long getSuccessfulDownloadTimeAsDate() {
		if(TextUtils.isEmpty(this.successfulDownloadTime)) {
			return 0;
		}
		return Time.parse(this.successfulDownloadTime);
	}

	public void setSuccessfulDownloadTime(String value) {
		this.successfulDownloadTime = value;
	}

	public void setSuccessfulDownloadTime(long gmt) {
		this.successfulDownloadTime = EntityTypeConverter.downloadTimeToString(gmt);
	}

	// A time more than one second ahead of now is replaced with now's formatted time and logged.
	// For example, with now at 1000000 ms, a value parsing to 1005000 is stored as 1000000. Empty
	// or null values are stored as given.
	public void setDownloadTime(String value) {
		long now = Time.now();
		long t = TextUtils.isEmpty(value) ? 0 : Time.parse(value);
		if (t != 0 && t > now + 1000) {
			String adjusted = Time.format(now);
			Debug.warn("WeatherCacheEntity.setDownloadTime(). Download time is in the future",
					"gmt=" + now + ", downloadTime=" + t + ", downloadTimeString=" + value + ", correctedTime=" + adjusted + ", trace...\n" + Util.getStackTrace());
			value = adjusted;
		}
		this.downloadTime = value;
	}

	public void setDownloadTime(long value) {
		this.setDownloadTime(EntityTypeConverter.downloadTimeToString(value));
	}

	public WeatherResponse getWeatherResponse() {
		return weatherResponse;
	}

	public void setWeatherResponse(WeatherResponse weatherResponse) {
		this.weatherResponse = weatherResponse;
	}

	@Nullable
	public String getProviderId() {
		return "".equals(this.internalProviderId) ? null : this.internalProviderId;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean val) {
		updated = val;
	}

	/**
	 * @param ageSec Serve age in seconds
	 * @return Update delay
	 */
	public static long getUpdateDelaySec(long ageSec) {
		if (ageSec == -1) {
			return DEFAULT_UPDATE_DELAY_SEC;
		}
		if (ageSec == -1) {
			return DEFAULT_UPDATE_DELAY_SEC;
		}
		return ageSec + HTTP_CACHE_CAP_SEC;
	}

	public interface Callback {
		void run(WeatherCacheEntity entity);
	}

	private static final long CURRENT_WEATHER_AGE_EXPIRED_MS = 3600000;
	private static final long FORECAST_WEATHER_AGE_EXPIRED_MS = 28800000;
	private static final int HTTP_CACHE_CAP_SEC = 65;
	private static final int DEFAULT_UPDATE_DELAY_SEC = 30 * 60; // when there is no cache information on how long the answer can be successfully cached
}
