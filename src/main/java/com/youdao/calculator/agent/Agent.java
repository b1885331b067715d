/*
 * Gathers device and app facts (OS release, model, package info, screen size, a persisted device
 * id, vendor and abtest) and renders them as a URL query string for requests. The two rendered
 * forms differ only in the leading "&". Both are built lazily on first request and cached.
 * readAbtest reloads abtest and newui from preferences and rebuilds both caches. updateAbtest and
 * updateNewUI only write preferences, so the values held in memory change only after readAbtest
 * runs.
 */
package com.youdao.calculator.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.youdao.tools.StringUtils;

import java.net.URLEncoder;
import java.util.UUID;

public class Agent {
	private String mid, model;
	private String vendor;
	private String imei;
	private PackageInfo packageInfo;
	private String screen;

	private int screenWidth;
	private int screenHeight;

	private SharedPreferences mPrefs;
	private TelephonyManager telManager;
	private ConnectivityManager connManager;

	// &keyfrom=...&model=...&mid=...&imei=...&vendor=...&screen=...[&abtest=...]
	private String commonInfo;
	// keyfrom=...&model=...&mid=...&imei=...&vendor=...&screen=...[&abtest=...]
	private String commonInfoWithoutAnd;

	private String abtest;
	private boolean newUI;

	private Context mContext;

	/**
	 * The constructor is package-private, so only code in this package, such as Env, can create an
	 * Agent. initMisc fills packageInfo, which keyFrom later needs through version().
	 */
	Agent(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		connManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// mid is UTF-8 encoded here and encoded again when the query string is built. A release of
		// "4.4 W" becomes "4.4+W" here and "4.4%2BW" in the query string.
		mid = encode(Build.VERSION.RELEASE);
		model = escapeSource(Build.MODEL);

		initMisc();
		initIMEI();
		initVendor();

		// Only abtest is read at construction. newUI stays false until readAbtest loads it.
		abtest = mPrefs.getString("abtest", null);
	}

	public String getCommonInfo() {
		// Built once and then reused. A later abtest change is not reflected until readAbtest
		// rebuilds the cache.
		if (commonInfo == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("&keyfrom=").append(URLEncoder.encode(keyFrom()));
			sb.append("&model=").append(URLEncoder.encode(model()));
			sb.append("&mid=").append(URLEncoder.encode(mid()));
			sb.append("&imei=").append(URLEncoder.encode(imei()));
			sb.append("&vendor=").append(URLEncoder.encode(vendor()));
			sb.append("&screen=").append(URLEncoder.encode(screen()));
			// The abtest pair is appended only when the value is neither null nor empty.
			if (!TextUtils.isEmpty(abtest()))
				sb.append("&abtest=").append(URLEncoder.encode(abtest()));

			commonInfo = sb.toString();
		}
		return commonInfo;
	}

	public String getCommonInfoWithoutAnd() {
		if (commonInfoWithoutAnd == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("keyfrom=").append(URLEncoder.encode(keyFrom()));
			sb.append("&model=").append(URLEncoder.encode(model()));
			sb.append("&mid=").append(URLEncoder.encode(mid()));
			sb.append("&imei=").append(URLEncoder.encode(imei()));
			sb.append("&vendor=").append(URLEncoder.encode(vendor()));
			sb.append("&screen=").append(URLEncoder.encode(screen()));
			if (!TextUtils.isEmpty(abtest()))
				sb.append("&abtest=").append(URLEncoder.encode(abtest()));

			commonInfoWithoutAnd = sb.toString();
		}
		return commonInfoWithoutAnd;
	}
	
	/**
	 * Same content as getCommonInfo, but it always rebuilds and overwrites the cache.
	 */
	private void updateCommonInfo(){
		StringBuffer sb = new StringBuffer();
		sb.append("&keyfrom=").append(URLEncoder.encode(keyFrom()));
		sb.append("&model=").append(URLEncoder.encode(model()));
		sb.append("&mid=").append(URLEncoder.encode(mid()));
		sb.append("&imei=").append(URLEncoder.encode(imei()));
		sb.append("&vendor=").append(URLEncoder.encode(vendor()));
		sb.append("&screen=").append(URLEncoder.encode(screen()));
		if (!TextUtils.isEmpty(abtest()))
			sb.append("&abtest=").append(URLEncoder.encode(abtest()));

		commonInfo = sb.toString();
	}
	
	private void updateCommonInfoWithoutAnd(){
		StringBuffer sb = new StringBuffer();
		sb.append("keyfrom=").append(URLEncoder.encode(keyFrom()));
		sb.append("&model=").append(URLEncoder.encode(model()));
		sb.append("&mid=").append(URLEncoder.encode(mid()));
		sb.append("&imei=").append(URLEncoder.encode(imei()));
		sb.append("&vendor=").append(URLEncoder.encode(vendor()));
		sb.append("&screen=").append(URLEncoder.encode(screen()));
		if (!TextUtils.isEmpty(abtest()))
			sb.append("&abtest=").append(URLEncoder.encode(abtest()));

		commonInfoWithoutAnd = sb.toString();
	}
	
	/**
	 * Reloads both preferences and then rebuilds both cached query strings, so the next getter
	 * calls include the new abtest.
	 */
	public void readAbtest() {
		abtest = mPrefs.getString("abtest", null);
		newUI = mPrefs.getBoolean("newui", false);
		
		updateCommonInfo();
		updateCommonInfoWithoutAnd();
	}

	/**
	 * Only stores the value with a synchronous commit. Call readAbtest for it to reach abtest()
	 * and the query strings.
	 */
	public void updateAbtest(String abtest) {
		mPrefs.edit().putString("abtest", abtest).commit();
	}
	
	public boolean newUI() {
		return newUI;
	}
	
	public void updateNewUI(boolean newUI) {
		mPrefs.edit().putBoolean("newui", newUI).commit();
	}

	public String abtest() {
		return abtest;
	}

	public String imei() {
		return imei;
	}

	public PackageInfo pkgInfo() {
		return packageInfo;
	}

	public String version() {
		return packageInfo.versionName;
	}

	public String screen() {
		return screen;
	}

	public int screenWidth() {
		return screenWidth;
	}

	public int screenHeight() {
		return screenHeight;
	}

	public String vendor() {
		return vendor;
	}

	public String mid() {
		return mid;
	}

	public String model() {
		return model;
	}

	public String UA() {
		return "android";
	}

	/**
	 * No connectivity service or no active network gives "unknown". A mobile network gives "2g"
	 * for EDGE or GPRS, "unknown" for an unknown subtype and "3g" for any other subtype. Wi-Fi
	 * gives "wifi", and any other type returns its type name.
	 */
	public String network() {
		if (connManager == null)
			return "unknown";

		NetworkInfo ninfo = connManager.getActiveNetworkInfo();
		if (ninfo == null)
			return "unknown";

		switch (ninfo.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			switch (ninfo.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return "2g";
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return "unknown";
			default:
				return "3g";
			}
		case ConnectivityManager.TYPE_WIFI:
			return "wifi";
		default:
			return ninfo.getTypeName();
		}
	}

	public String keyFrom() {
		// A version name of "1.2.0" gives "calculator.1.2.0.android".
		return "calculator." + version() + "." + "android";
	}

	// keeps letters, digits and ". _ - /", turns spaces into '_' and drops the rest
	private String escapeSource(String source) {
		StringBuilder out = new StringBuilder();
		// For example, "Galaxy S4 (x)" becomes "Galaxy_S4_x": both spaces turn into underscores
		// and the parentheses are dropped.
		for (char c : source.toCharArray()) {
			if ((c >= 'a') && (c <= 'z')) {
				out.append(c);
			} else if ((c >= 'A') && (c <= 'Z')) {
				out.append(c);
			} else if ((c >= '0') && (c <= '9')) {
				out.append(c);
			} else if ((c == '.') || (c == '_') || (c == '-') || (c == '/')) {
				out.append(c);
			} else if (c == ' ')
				out.append('_');
		}

		return out.toString();
	}

	private void initMisc() {
		try {
			PackageManager pkgman = mContext.getPackageManager();
			packageInfo = pkgman.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			e.printStackTrace();
		}

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Width comes first, for example "1080x1920".
		screen = dm.widthPixels + "x" + dm.heightPixels;
	}

	private String encode(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty string is returned when encoding throws.
		return "";
	}

	/**
	 * The id is chosen only once and persisted under "deviceId", so later launches reuse it. The
	 * first choice is the telephony device id when READ_PHONE_STATE is granted. Otherwise it is
	 * "yd" plus Build.SERIAL. If that throws or yields null, it is "rn" plus a random UUID.
	 */
	private void initIMEI() {
		String deviceId = mPrefs.getString("deviceId", null);
		if (deviceId == null) {
			try {
				int ret = mContext.getPackageManager().checkPermission(
						android.Manifest.permission.READ_PHONE_STATE,
						mContext.getPackageName());
				if (ret == PackageManager.PERMISSION_GRANTED) {
					deviceId = telManager.getDeviceId();
				} else {
					// SERIAL is read through reflection as a static field, which is why get
					// receives null as the instance.
					deviceId = "yd"
							+ Build.class.getField("SERIAL").get(null)
									.toString();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			if (deviceId == null) {
				deviceId = "rn" + UUID.randomUUID().toString();
			}

			mPrefs.edit().putString("deviceId", deviceId).commit();
		}

		imei = deviceId;

	}

	private void initVendor() {
		vendor = "m360";

		if (StringUtils.isEmpty(vendor))
			vendor = "EMPTY_VENDOR";

	}

}
