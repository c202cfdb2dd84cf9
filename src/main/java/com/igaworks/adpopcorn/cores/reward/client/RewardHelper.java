package com.igaworks.adpopcorn.cores.reward.client;

import android.content.Context;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Builds the pending client reward request: app key, usn and advertising id, signed with
 * HMAC-SHA256 of app key + usn + adid under the hash key (lower-case hex).
 */
public class RewardHelper {

	private String appKey;
	private String hashKey;
	private String usn;

	public void init(String appKey, String hashKey, String usn, Context context) {
		this.appKey = appKey;
		this.hashKey = hashKey;
		this.usn = usn;
	}

	/**
	 * Returns null when the request cannot be signed, for example without a hash key.
	 */
	public JSONObject buildPendingRequest(String adid) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(this.hashKey.getBytes("UTF-8"), "HmacSHA256"));
			// String concatenation turns a null usn or adid into the text "null" inside the signed
			// input.
			byte[] sign = mac.doFinal((this.appKey + this.usn + adid).getBytes("UTF-8"));

			JSONObject obj = new JSONObject();
			obj.put("app_key", this.appKey);
			obj.put("usn", this.usn);
			obj.put("adid", adid);
			// BigInteger(1, ...) reads the bytes as unsigned, and %064x pads with zeros to 64 hex
			// digits, which are the 32 bytes of SHA-256.
			obj.put("signature", String.format("%064x", new BigInteger(1, sign)));
			return obj;
		} catch (Exception e) {
			return null;
		}
	}
}
