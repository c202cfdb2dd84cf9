/*
 * Checks NetworkController's requests and the answers it hands to NetResponseListener, keyed by
 * the id each call is given. Answers arrive off the test thread, so they go into a
 * ConcurrentHashMap and each test waits until the expected ids are present. The cases are the
 * offerwall campaign list, the requestWithStrings kinds for package checks and page fetches, and
 * requests to a server that never answers.
 */
package com.igaworks.adpopcorn.cores.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.igaworks.adpopcorn.CoreTestBase;
import com.igaworks.adpopcorn.cores.model.JoinResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkControllerTest extends CoreTestBase {
	private final Map<Integer, JoinResponse> got = new ConcurrentHashMap<>();
	/**
	 * Stores each answer under its id, so a repeated id would overwrite the earlier answer.
	 */
	private final NetworkController.NetResponseListener listener = (id, response) -> got.put(id, response);

	@Test
	public void getCampaignListPostsTheOfferwallBodyAndHandsOnTheAnswer() throws Exception {
		new NetworkController(app).getCampaignList(1, "all", listener);
		JSONObject body = new JSONObject(server.await("svc/offerwall").getBody().readUtf8());
		assertEquals("YOUR_APP_KEY|1|all",
				body.getString("app_key") + "|" + body.getInt("mode") + "|" + body.getString("parameter"));
		// getCampaignList was given 1, but its answer is delivered under id 6.
		until("the answer", () -> got.containsKey(6));
		assertEquals(4, new JSONObject(got.get(6).getResponseString()).getJSONArray("Campaigns").length());
	}

	@Test
	public void requestWithStringsChecksPackagesAndFetchesAUrl() throws Exception {
		NetworkController controller = new NetworkController(app);
		// Ids 3 and 4 answer with the install state of the named package, true for this app and
		// false for the other; id 14 fetches the two strings joined as one URL.
		controller.requestWithStrings(3, app.getPackageName(), "", listener);
		controller.requestWithStrings(4, "com.example.not.installed", "", listener);
		controller.requestWithStrings(14, "https://api.offerwall.example/ap/v3/sdk/page", "?ckey=p1", listener);
		server.await("page?ckey=p1");
		until("the answer", () -> got.size() == 3);
		assertTrue(got.get(3).isInstalled());
		assertFalse(got.get(4).isInstalled());
		assertTrue(got.get(14).getResponseString().contains("<h1>Castle Builder</h1>"));
	}

	@Test
	public void aServerThatDoesNotAnswerInTimeIsReportedAsATimeout() throws Exception {
		// A separate server with one never-answered response queued for each of the two requests,
		// so both must end through the controller's timeout.
		MockWebServer silent = new MockWebServer();
		silent.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		silent.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		silent.start();
		NetworkController controller = new NetworkController(app);
		controller.requestWithStrings(14, silent.url("/").toString(), "page", listener);
		controller.postJson(0, silent.url("/join").toString(), new JSONObject(), listener);
		until("the answers", () -> got.size() == 2);
		// The server is shut down only after both answers have arrived, so the timeouts come from
		// the missing responses and not from a closed server.
		silent.shutdown();
		assertTrue(got.get(14).isTimeout());
		assertTrue(got.get(0).isTimeout());
	}
}
