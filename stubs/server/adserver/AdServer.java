// Stand-in for the ad service: answers the SDK's https hosts from campaigns.json on an okhttp MockWebServer.
package adserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules: lists hold the file's campaigns, each (but "Direct" ones) with a fresh auth; a join by a
 * handed-out auth completes the campaign for that user, a later join of it answers 2000, an unknown
 * auth 999; the summary counts and adds up the campaigns the user has not completed. Pending client rewards need the request signed with the app's
 * hash key, and are listed until completed; completing one twice answers 2000. An app key that the
 * file does not know gets empty lists (ResultCode 1000) and Result false elsewhere.
 */
public final class AdServer {

	private static final Path DIR = Paths.get("stubs", "server");
	private static final String REPORT = "https://api.example/ap/v3/sdk/report/";
	private static AdServer running;

	private final MockWebServer server = new MockWebServer();
	private SSLSocketFactory clientSocketFactory;
	private final List<RecordedRequest> requests = new ArrayList<>();
	private final List<String> actions = new ArrayList<>();
	private final Map<String, String[]> auths = new HashMap<>();
	private final Map<String, String> userKeys = new HashMap<>();
	private final Set<String> completed = new HashSet<>();
	private JSONObject data;
	private int next;

	public static synchronized AdServer start() {
		try {
			if (running == null) {
				HeldCertificate cert = new HeldCertificate.Builder()
						.addSubjectAlternativeName("api.example")
						.addSubjectAlternativeName("api-staging.example")
						.addSubjectAlternativeName("staging.api.example")
						.addSubjectAlternativeName("api.offerwall.example")
						.build();
				AdServer s = new AdServer();
				s.server.setDispatcher(new Dispatcher() {
					@Override
					public MockResponse dispatch(RecordedRequest request) {
						return s.answer(request);
					}

					@Override
					public MockResponse peek() {
						// MockWebServer reads a tunnel's policy from peek() before dispatching the CONNECT.
						return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
					}
				});
				s.server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
				s.server.start();
				s.clientSocketFactory = new HandshakeCertificates.Builder()
						.addTrustedCertificate(cert.certificate()).build().sslSocketFactory();
				running = s;
			}
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", "" + running.server.getPort());
			HttpsURLConnection.setDefaultSSLSocketFactory(running.clientSocketFactory);
			running.reset();
			return running;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void reset() {
		try {
			data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("campaigns.json")), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		requests.clear();
		actions.clear();
		auths.clear();
		userKeys.clear();
		completed.clear();
	}

	public synchronized RecordedRequest await(String pathPart) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			for (Iterator<RecordedRequest> it = requests.iterator(); it.hasNext();) {
				RecordedRequest r = it.next();
				if (r.getPath().contains(pathPart)) {
					it.remove();
					return r;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new AssertionError("no request to " + pathPart);
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public synchronized List<String> actions() {
		return new ArrayList<>(actions);
	}

	private MockResponse answer(RecordedRequest r) {
		if (r.getRequestLine().startsWith("CONNECT")) {
			return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
		}
		HttpUrl url = r.getRequestUrl();
		String path = url.encodedPath();
		MockResponse response;
		synchronized (this) {
			try {
				if (path.contains("/image/")) {
					response = new MockResponse().setHeader("Content-Type", "image/png")
							.setBody(new Buffer().write(Files.readAllBytes(DIR.resolve("campaign.png"))));
				} else if (path.endsWith("/page")) {
					response = page(campaign(url.queryParameter("ckey")));
				} else if (path.contains("/report/")) {
					response = json(ok());
				} else {
					String body = r.getBody().clone().readUtf8();
					response = api(path.substring(path.lastIndexOf('/') + 1), body.isEmpty() ? new JSONObject() : new JSONObject(body));
				}
			} catch (Exception e) {
				response = new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
			}
			requests.add(r);
			notifyAll();
		}
		return response;
	}

	private MockResponse api(String name, JSONObject in) throws Exception {
		JSONObject app = data.getJSONObject("App");
		boolean known = app.getString("AppKey").equals(in.optString("app_key"));
		String usn = in.optString("usn");
		switch (name) {
		case "action":
			if (!known) {
				return json(fail(999, "Unknown app key"));
			}
			JSONArray list = in.getJSONArray("action");
			for (int i = 0; i < list.length(); i++) {
				actions.add(list.getJSONObject(i).getString("action_type"));
			}
			return json(ok());
		case "popup":
			return json(list("PopupList", campaigns(known, "Popups"), usn));
		case "videolist":
			return json(list("VideoList", campaigns(known, "Videos"), usn));
		case "offerwall":
			return json(list("Campaigns", campaigns(known, "Popups", "Videos"), usn));
		case "offerwallsummary":
			if (!known) {
				return json(fail(999, "Unknown app key"));
			}
			JSONArray all = campaigns(true, "Popups", "Videos");
			int count = 0, total = 0;
			for (int i = 0; i < all.length(); i++) {
				if (!completed.contains("join|" + usn + "|" + all.getJSONObject(i).getString("CampaignKey"))) {
					count++;
					total += all.getJSONObject(i).optInt("Reward");
				}
			}
			return json(ok().put("TotalCount", count).put("TotalReward", "" + total));
		case "joincampaign":
		case "joinvideocampaign":
			return json(join(in.optString("auth")));
		case "clientpendingreward":
			return json(pending(app, known, usn, in));
		case "clientcompletereward":
			return json(complete(app, in));
		default:
			return new MockResponse().setResponseCode(404);
		}
	}

	private JSONArray campaigns(boolean known, String... kinds) throws JSONException {
		JSONArray out = new JSONArray();
		for (int k = 0; known && k < kinds.length; k++) {
			JSONArray list = data.getJSONArray(kinds[k]);
			for (int i = 0; i < list.length(); i++) {
				out.put(new JSONObject(list.getJSONObject(i).toString()));
			}
		}
		return out;
	}

	private JSONObject list(String name, JSONArray items, String usn) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			JSONObject c = items.getJSONObject(i);
			if (!c.optBoolean("Direct")) {
				String auth = "auth-" + (++next);
				auths.put(auth, new String[] { c.getString("CampaignKey"), usn });
				c.put("Auth", auth);
			}
		}
		JSONObject out = items.length() > 0 ? ok() : fail(1000, "No available campaign").put("Result", true);
		return out.put("TotalCount", items.length()).put(name, items);
	}

	private JSONObject join(String auth) throws JSONException {
		String[] joined = auths.get(auth);
		if (joined == null) {
			return fail(999, "Invalid auth");
		}
		if (!completed.add("join|" + joined[1] + "|" + joined[0])) {
			return fail(2000, "Already completed campaign");
		}
		return ok().put("Auth", auth).put("RedirectURL", campaign(joined[0]).optString("RedirectURL"))
				.put("VideoImpressionURL", REPORT + "impression?auth=" + auth)
				.put("MoreClickReportURL", REPORT + "click?auth=" + auth);
	}

	private JSONObject pending(JSONObject app, boolean known, String usn, JSONObject in) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(app.getString("HashKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		byte[] sign = mac.doFinal((in.optString("app_key") + usn + in.optString("adid")).getBytes(StandardCharsets.UTF_8));
		if (!known || !String.format("%064x", new BigInteger(1, sign)).equals(in.optString("signature"))) {
			return fail(999, "Invalid signature");
		}
		JSONArray items = new JSONArray();
		JSONArray rewards = data.getJSONArray("PendingRewards");
		for (int i = 0; i < rewards.length(); i++) {
			JSONObject reward = rewards.getJSONObject(i);
			if (reward.getString("Usn").equals(usn) && !completed.contains("reward|" + reward.getString("RewardKey"))) {
				items.put(reward);
			}
		}
		String userKey = "user-" + (++next);
		userKeys.put(userKey, usn);
		return ok().put("UserKey", userKey).put("AppId", app.getString("AppId"))
				.put("ProductName", app.getString("ProductName")).put("TotalCount", items.length()).put("Items", items);
	}

	private JSONObject complete(JSONObject app, JSONObject in) throws JSONException {
		String usn = userKeys.get(in.optString("user_key"));
		JSONArray rewards = data.getJSONArray("PendingRewards");
		for (int i = 0; app.getString("AppId").equals(in.optString("app_id")) && i < rewards.length(); i++) {
			JSONObject reward = rewards.getJSONObject(i);
			String key = reward.getString("RewardKey");
			if (key.equals(in.optString("product_id")) && reward.getString("Usn").equals(usn)) {
				if (!completed.add("reward|" + key)) {
					return fail(2000, "Already completed reward");
				}
				return ok().put("RewardName", reward.getString("ProductName")).put("Quantity", reward.getInt("Quantity"));
			}
		}
		return fail(999, "Unknown reward");
	}

	private JSONObject campaign(String key) throws JSONException {
		for (String kind : new String[] { "Popups", "Videos" }) {
			JSONArray list = data.getJSONArray(kind);
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getString("CampaignKey").equals(key)) {
					return list.getJSONObject(i);
				}
			}
		}
		return null;
	}

	private static MockResponse page(JSONObject c) {
		if (c == null) {
			return new MockResponse().setResponseCode(404);
		}
		return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
				.setBody("<html><body><h1>" + c.optString("Title", c.optString("CampaignName")) + "</h1><p>"
						+ c.optString("Description") + "</p></body></html>");
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("Result", true).put("ResultCode", 1).put("ResultMsg", "Success");
	}

	private static JSONObject fail(int code, String msg) throws JSONException {
		return new JSONObject().put("Result", false).put("ResultCode", code).put("ResultMsg", msg);
	}

	private static MockResponse json(JSONObject body) {
		return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
	}
}
