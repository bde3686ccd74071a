/*
 * Supplies device and app metadata as strings for the DeviceField columns, and decides whether
 * this app should be the one that runs collection among several installed apps. Most values are
 * held in static fields filled lazily on first request, from TelephonyManager, from preferences or
 * by generation, so repeated getValue calls reuse the cached result. The device ID is read only
 * with READ_PHONE_STATE and then hashed. The device-ID-time value is created once and persisted,
 * and getDeviceIdTimeMillis parses its leading timestamp back out. AppContext.context must be set
 * before the telephony-based getters run, because they use it for system services.
 */
package com.raltatia.datacollection.deviceinfo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.scheduling.DbUploader;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.NetworkTypes;
import com.raltatia.datacollection.util.PreferenceManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.util.List;
import java.util.Random;

/**
 * Contains static methods for getting device metadata.
 */
public class DeviceInfo {

	private static final String TAG = DeviceInfo.class.getSimpleName();
	/**
	 * Raw device identifier; stays null when the phone type is SIP or none, or the permission is
	 * missing, in which case each hashed-ID request tries the load again.
	 */
	private static String deviceId;
	private static String deviceIdTime;
	private static String shortDeviceId;
	private static String phoneType;
	private static String networkOperator;
	private static String simOperator;
	private static String hashedDeviceId;
	private static String clientCode;

	// Defaults to -1 until set or read from preferences
	private static int collectionSpeed = -1;

	// Machine Specific. Static and Unmodifiable
	private static String getModel() {
		return Build.MODEL;
	}

	private static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * The raw ID is reloaded whenever it is empty, but once hashedDeviceId is non-empty the hash
	 * is not recomputed. If the raw ID never loads, hashString returns null and so does this
	 * method.
	 */
	public static String getHashedDeviceId() {
		if (deviceId == null || deviceId.isEmpty()) {
			loadDeviceId();
		}

		if (hashedDeviceId == null || hashedDeviceId.isEmpty()) {
			loadHashedDeviceId();
		}

		return hashedDeviceId;
	}

	@SuppressWarnings({"MissingPermission", "deprecation"})
	private static void loadDeviceId() {
		TelephonyManager telephonyManager =
				(TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = telephonyManager.getPhoneType();

		// Ignore DeviceID for SIP (phoneType == 3) and NONE (phoneType == 0)
		if (phoneType == TelephonyManager.PHONE_TYPE_SIP ||
				phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return;
		}
		// Without the permission deviceId keeps its previous value, which is null on the first
		// call.
		if (ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			deviceId = telephonyManager.getDeviceId();
		}
	}

	private static void loadHashedDeviceId() {
		hashedDeviceId = hashString(deviceId);
	}

	/**
	 * Generates a random string of characters from [a-zA-Z0-9] of the given length.
	 * Used for the second portion of the device-id-time field.
	 *
	 * @param length the size of the generated String
	 * @return the generated String
	 */
	private static String randomString(int length) {

		// A new Random is created per call; for length 8 the result is eight characters drawn
		// uniformly from the 62-character alphabet.
		Random random = new Random();

		String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}

		return sb.toString();
	}

	/**
	 * A semi-unique identifier for the data collector, generated once and stored in the
	 * preferences.
	 */
	public static String getDeviceIdTime() {

		// Lookup order is memory, then preferences, then a newly generated value, so the ID is
		// created only when preferences hold none.
		if (deviceIdTime != null) {
			return deviceIdTime;
		}

		deviceIdTime = PreferenceManager.getDeviceIdTime();
		if (deviceIdTime == null) {
			// The format is current epoch millis, an underscore, then eight random characters, for
			// example 1500000000000_aB3dE9xZ; getDeviceIdTimeMillis relies on the first 13
			// characters being the timestamp.
			deviceIdTime = System.currentTimeMillis() + "_" + randomString(8);
			PreferenceManager.setDeviceIdTime(deviceIdTime);
		}

		return deviceIdTime;
	}

	/**
	 * Utility function to extract and return the long collection time parsed from
	 * the Device ID Time.
	 */
	public static long getDeviceIdTimeMillis() {

		long millis = 0;
		String time = DeviceInfo.getDeviceIdTime();
		// Strings shorter than 13 characters return 0, and a prefix that is not a number also
		// leaves millis at 0; for 1500000000000_aB3dE9xZ the result is 1500000000000.
		if (time == null || time.length() < 13) {
			return millis;
		}
		try {
			millis = Long.parseLong(time.substring(0, 13));
		} catch (StringIndexOutOfBoundsException | NumberFormatException e) {
			// pass
		}
		return millis;
	}

	/**
	 * Returns the first 8 characters of the device id (the type allocation code).
	 */
	@SuppressWarnings({"MissingPermission", "deprecation"})
	public static String getShortDeviceId() {
		// IDs of 8 or more characters are cut to their first 8 and shorter ones are kept whole. A
		// null ID leaves the field null so the next call retries, and without the permission null
		// is returned each time.
		if (shortDeviceId == null) {

			if (ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED) {
				TelephonyManager telephonyManager =
						(TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);

				String deviceIdentifier = telephonyManager.getDeviceId();
				if (deviceIdentifier != null && deviceIdentifier.length() >= 8) {
					shortDeviceId = deviceIdentifier.substring(0, 8);
				} else {
					shortDeviceId = deviceIdentifier;
				}
			}
		}

		return shortDeviceId;
	}

	/**
	 * Get the hardware serial.  Static and Unmodifiable
	 */
	@SuppressWarnings("deprecation")
	public static String getSerial() {
		return Build.SERIAL;
	}

	/**
	 * Fills both operator codes from one TelephonyManager read.
	 */
	private static void loadOperators() {
		TelephonyManager telephonyManager =
				(TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
		networkOperator = telephonyManager.getNetworkOperator();
		simOperator = telephonyManager.getSimOperator();
	}

	private static String getNetworkOperator() {
		if (networkOperator == null) {
			loadOperators();
		}
		return networkOperator;
	}

	private static String getSimOperator() {
		if (networkOperator == null) {
			loadOperators();
		}
		return simOperator;
	}

	/**
	 * Results may be null when a lazy load failed, and COHORT_ID is always empty. TOS_TIME is the
	 * current clock on each call, while the ID and operator fields come from static caches. A null
	 * field throws NullPointerException at the switch.
	 */
	public static String getValue(DeviceField field) {
		String value = "";

		switch (field) {
			case MODEL:
				value = getModel();
				break;
			case MANUFACTURER:
				value = getManufacturer();
				break;
			case DEVICE_ID:
				value = getHashedDeviceId();
				break;
			case DEVICE_ID_TIME:
				value = getDeviceIdTime();
				break;
			case SERIAL:
				value = getSerial();
				break;
			case TOS_APP_VERSION_CODE:
				value = getAppVersionCode();
				break;
			case PHONE_TYPE:
				value = getPhoneTypeName();
				break;
			case TOS_NETWORK_ID:
				value = getNetworkOperator();
				break;
			case TOS_NETWORK_ID_SIM:
				value = getSimOperator();
				break;
			case COLLECTION_SPEED:
				value = "" + getCollectionSpeed();
				break;
			case TOS_TIME:
				value = System.currentTimeMillis() + "";
				break;
			case COHORT_ID:
				value = "";
				break;
			case CLIENT_CODE:
				value = getClientCode();
				break;
			case TYPE_ALLOCATION_CODE:
				value = getShortDeviceId();
				break;
			case CONFIG_ID:
				value = ConfigManager.getInstance().getSdkConfig().getMetaId() + "";
				break;
                        case PACKAGE_NAME:
                                // Yields null when AppContext.context has not been set, rather
                                // than throwing.
                                value = AppContext.context != null ? AppContext.context.getApplicationInfo().packageName : null;
				break;
			case FCM_ID:
				value = getFcmId();
				break;
		}
		return value;
	}

	private static String getAppVersionCode() {
		// Hard-coded; it is the same literal that VersionFields reports for its app and
		// data-collector version columns.
		return "61.4";
	}

	private static String getClientCode() {
		if (clientCode == null) {
			clientCode = "MET";
		}

		return clientCode;
	}

	private static String getFcmId() {
		// Cached after the first non-null read from preferences; while preferences hold no ID,
		// each call reads them again.
		if (fcmId == null) {
			fcmId = PreferenceManager.getFcmId();
		}
		return fcmId;
	}

	private static String fcmId;

	/**
	 * Sets the collection speed and stores it in the preferences.
	 */
	public static void setCollectionSpeed(int speed) {
		// Updates memory and preferences together, so getCollectionSpeed, which reads preferences
		// only while the field is -1, sees the new value.
		collectionSpeed = speed;
		PreferenceManager.setRunSpeed(collectionSpeed);
	}

	/**
	 * Returns the collection speed, reading it from the preferences if it has not been set.
	 */
	public static int getCollectionSpeed() {
		// -1 marks "not yet read"; if preferences themselves return -1, the read repeats on every
		// call.
		if (collectionSpeed == -1) {
			collectionSpeed = PreferenceManager.getRunSpeed();
		}
		return collectionSpeed;
	}

	private static String getPhoneTypeName() {
		// Read once and mapped to a name through NetworkTypes, then served from the static field.
		if (phoneType == null) {
			TelephonyManager telephonyManager =
					(TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
			int phoneTypeInt = telephonyManager.getPhoneType();
			phoneType = NetworkTypes.getPhoneTypeName(phoneTypeInt);
		}
		return phoneType;
	}

	/**
	 * Hashes the given string with the first available digest (MD5, MD2, SHA-512, SHA-256),
	 * falling back to {@link DbUploader#computeHmac(byte[], String)}.
	 *
	 * @return a Hexadecimal Hash String OR null.
	 */
	private static String hashString(String deviceId) {

		String output = null;

		if (deviceId == null) {
			Logger.log(TAG, "stringToHash was null");
			return null;
		}

		final byte[] bytes = deviceId.getBytes();

		try {
			MessageDigest md = getMessageDigest();

			assert md != null;
			md.update(bytes);
			byte[] hashBytes = md.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte hashByte : hashBytes) {
				// Two hex digits per byte: 0x0f becomes "0f", -1 becomes "ff".
				hexString.append(String.format("%02x", 0xFF & hashByte));
			}
			// For MD5 the 16 digest bytes give a 32-character hex string.
			output = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			Logger.logError(TAG, e, "NoSuchAlgorithmException");
			output = DbUploader.computeHmac(bytes, "");
		}
		return output;
	}

	/**
	 * The first available algorithm in this fixed order wins, so the hash length depends on the
	 * platform: 32 hex characters for MD5 or MD2, 128 for SHA-512 and 64 for SHA-256.
	 */
	private static MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
		MessageDigest md;
		if (isAlgorithmAvailable("MD5")) {
			md = MessageDigest.getInstance("MD5");
		} else if (isAlgorithmAvailable("MD2")) {
			md = MessageDigest.getInstance("MD2");
		} else if (isAlgorithmAvailable("SHA-512")) {
			md = MessageDigest.getInstance("SHA-512");
		} else if (isAlgorithmAvailable("SHA-256")) {
			md = MessageDigest.getInstance("SHA-256");
		} else {
			throw new NoSuchAlgorithmException();
		}
		return md;
	}

	private static boolean isAlgorithmAvailable(String name) {
		boolean available;
		try {
			MessageDigest.getInstance(name);
			available = true;
		} catch (NoSuchAlgorithmException e) {
			available = false;
		}
		return available;
	}

	/**
	 * Elects one collector among installed apps. One fixed package always runs when it is this
	 * app. Otherwise, three fixed packages take priority in order, and after them the app with the
	 * lexicographically smallest package name among those answering the IS_DATA_COLLECTOR
	 * broadcast. A null context returns false.
	 */
	public static boolean shouldRunNdc(Context context) {
		if (context == null) {
			return false;
		}

		PackageManager pm = context.getPackageManager();
		String thisPackageName = context.getApplicationInfo().packageName;
		if (thisPackageName.equals("com.staircase3.raltatia")) {
			Logger.log(TAG, "I am  OS, will run NDC");
			return true;
		}

		boolean wifiMapperInstalled = isPackageInstalled("com.raltatia.wifi", pm);
		boolean osInstalled = isPackageInstalled("com.staircase3.raltatia", pm);
		boolean meteorInstalled = isPackageInstalled("meteor.test.and.grade.internet.connection.speed", pm);
		String lowestPackage = null;

		// Packages found by the broadcast query count as installed even if getPackageInfo missed
		// them, and every other responder competes for lowestPackage.
		List<ResolveInfo> resolveInfos =
				pm.queryBroadcastReceivers(new Intent("com.raltatia.IS_DATA_COLLECTOR"), 0);
		for (final ResolveInfo info : resolveInfos) {
			String packageName = info.activityInfo.packageName;

			if (packageName.equals("com.staircase3.raltatia")) {
				osInstalled = true;
			} else if (packageName.equals("com.raltatia.wifi")) {
				wifiMapperInstalled = true;
			} else if (packageName.equals("meteor.test.and.grade.internet.connection.speed")) {
				meteorInstalled = true;
			} else {
				if (lowestPackage == null) {
					lowestPackage = packageName;
				}

				// Using <= keeps the smaller name: with responders b.app then a.app, lowestPackage
				// ends as a.app.
				if (packageName.compareTo(lowestPackage) <= 0) {
					lowestPackage = packageName;
				}
			}
		}

		if (osInstalled) {
			Logger.log(TAG, "OS installed, I am not OS, will not run NDC");
			return false;
		} else if (thisPackageName.equals("com.raltatia.wifi")) {
			Logger.log(TAG, "OS not installed, I am WifiMapper, will run NDC");
			return true;
		} else if (wifiMapperInstalled) {
			Logger.log(TAG, "WifiMapper installed, I am not WifiMapper, will not run NDC");
			return false;
		} else if (thisPackageName.equals("meteor.test.and.grade.internet.connection.speed")) {
			Logger.log(TAG, "OS/WifiMapper not installed, I am Meteor, will run NDC");
			return true;
		} else if (meteorInstalled) {
			Logger.log(TAG, "Meteor installed, I am not Meteor, will not run NDC");
			return false;
		} else if (thisPackageName.equals(lowestPackage)) {
			Logger.log(TAG, "I am the SDK partner with lowest lexicographic name, will run NDC");
			return true;
		} else {
			Logger.log(TAG, "I am not the SDK partner with lowest lexicographic name," +
					" will not run NDC. The partner that will run is: " + lowestPackage);
			return false;
		}
	}

	/**
	 * NameNotFoundException means not installed; any other exception propagates to the caller.
	 */
	private static boolean isPackageInstalled(String packageName, PackageManager pm) {
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Each constant carries a version number and value type exposed through ColumnDefinition;
	 * getName returns the constant name.
	 */
	public enum DeviceField implements ColumnDefinition {
		MODEL(3000000, String.class),
		MANUFACTURER(3000000, String.class),
		DEVICE_ID(3000000, String.class),
		DEVICE_ID_TIME(3009000, String.class),
		SERIAL(3009000, String.class),
		TOS_APP_VERSION_CODE(3000000, String.class),
		PHONE_TYPE(3006000, String.class),
		TOS_NETWORK_ID(3000000, String.class),
		TOS_NETWORK_ID_SIM(3000000, String.class),
		COLLECTION_SPEED(3002000, Integer.class),
		TOS_TIME(3005000, Time.class),
		COHORT_ID(3006000, String.class),
		CLIENT_CODE(3006000, String.class),
		TYPE_ALLOCATION_CODE(3009000, String.class),
		CONFIG_ID(3010000, Integer.class),
		PACKAGE_NAME(3023000, String.class),
		FCM_ID(3023000, String.class);


		int minVersion;
		Class valueType;

		DeviceField(int version, Class type) {
			this.valueType = type;
			this.minVersion = version;
		}

		@Override
		public String getName() {
			return name();
		}

		@Override
		public Class getType() {
			return valueType;
		}

		@Override
		public int getVersion() {
			return minVersion;
		}
	}
}
