package cn.selsafen.biaoqing.jsondata;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The device id the app sends with its requests and keys its local tables by.
 */
public class DeviceInfoC2S {
	public static String imei_str = null;

	/** Reads the device id; without one (or without the phone permission) it is "9527". */
	public static void calc_imei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		imei_str = (imei == null || imei.length() == 0) ? "9527" : imei;
	}

	public static String get_imei() {
		return imei_str == null ? "9527" : imei_str;
	}
}
