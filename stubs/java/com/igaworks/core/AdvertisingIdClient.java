// Stand-in for the maker's common library: the advertising-id types that DeviceIDManger hands out.
package com.igaworks.core;

public class AdvertisingIdClient {

	public interface ADIDCallbackListener {
		public void onResult(AdInfo adInfo);
	}

	public static class AdInfo {

		private final String id;

		public AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
