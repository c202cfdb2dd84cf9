// Stand-in for the maker's common library: the device's advertising id, made once and kept in SharedPreferences.
package com.igaworks.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIDManger {

	private static DeviceIDManger instance;

	public static synchronized DeviceIDManger getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceIDManger();
		}
		return instance;
	}

	public synchronized AdvertisingIdClient.AdInfo getAndroidADID(Context context, AdvertisingIdClient.ADIDCallbackListener listener) {
		SharedPreferences prefs = context.getSharedPreferences("common_device_id", Context.MODE_PRIVATE);
		String id = prefs.getString("adid", null);
		if (id == null) {
			// This gives a random UUID kept in preferences, unlike the real library, which hands
			// out the device's Google advertising id.
			id = UUID.randomUUID().toString();
			prefs.edit().putString("adid", id).commit();
		}
		AdvertisingIdClient.AdInfo info = new AdvertisingIdClient.AdInfo(id);
		if (listener != null) {
			listener.onResult(info);
		}
		return info;
	}
}
