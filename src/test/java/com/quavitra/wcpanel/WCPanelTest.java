/*
 * Runs the app under Robolectric against ApiStandIn, a local HTTP server that records each posted
 * body by path in its kept map. Each test launches the activity the manifest names as launcher,
 * takes the "Android" bridge from its WebView, and drives flows from the page side: picking with
 * faked content results, signing in, uploading, and the offer path from push broadcast through
 * notification to PromotionalActivity. Background work is awaited with waitFor, which polls and
 * also drains the main looper so onPostExecute and other posted callbacks actually run.
 */
package com.quavitra.wcpanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import com.quavitra.websiteControlPanel.R;
import com.sun.net.httpserver.HttpServer;
import example.acme.ApiStandIn;

import java.io.*;
import java.net.*;
import java.util.function.BooleanSupplier;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WCPanelTest {
	Application app = RuntimeEnvironment.getApplication();
	WCPanel panel;
	WebAppInterface page;

	@Before
	public void openThePanel() throws Exception {
		// start returns at once when a server already exists, so one server serves all tests;
		// clearing kept leaves each test only its own posts.
		ApiStandIn.start();
		ApiStandIn.kept.clear();
		// Resolving the launcher from the manifest checks that WCPanel is what launches; the cast
		// fails otherwise.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		panel = (WCPanel) Robolectric.buildActivity(Class.forName(launcher.getComponent()
				.getClassName()).asSubclass(Activity.class), launcher).setup().get();
		// The same object onCreate registered under "Android".
		page = (WebAppInterface) shadowOf(panel.webView).getJavascriptInterface("Android");
	}

	@Test
	public void launcherOpensThePanel() {
		assertTrue(panel.webView.getSettings().getJavaScriptEnabled());
		assertEquals(panel.webView, page.webView);
		assertEquals(WCPanel.panelURL, shadowOf(panel.webView).getLastLoadedUrl());
	}

	@Test
	public void toastIsShortForOneAndLongOtherwise() {
		// A length of 1 must give a short toast; 5 must give a long one.
		page.showToast("Saved", 1);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		page.showToast("Saved", 5);
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void signingInKeepsTheRootAndRegistersForPush() throws Exception {
		// Registration runs in the background, so kept waits for the registerDevice post before
		// the checks.
		page.setCurrentWebsiteData("shop.example", "auth-7");
		assertEquals("auth-7", panel.authenticationId);
		assertEquals("shop.example", PreferenceManager.getDefaultSharedPreferences(app)
				.getString("websiteRoot", null));
		JSONObject config = kept("registerDevice");
		assertEquals("shop.example", config.getString("websiteId"));
		assertEquals("auth-7", config.getString("authenticationId"));
		assertFalse(config.getString("registrationId").isEmpty());
	}

	@Test
	public void pickedImageReachesThePage() throws Exception {
		// pick supplies the name's own bytes as content, so the size is the seven characters of
		// "cat.png" and the data URI carries their base64.
		JSONObject image = chosen(pick(page::showImageChooser, "image/*", "cat.png"));
		assertTrue(image.getString("dataURI").endsWith(";base64,Y2F0LnBuZw=="));
		assertEquals("cat.png", image.getString("fileName"));
		assertEquals(7, image.getInt("size"));
	}

	@Test
	public void pickedVideoReachesThePage() throws Exception {
		// 0 because this is the first pick in a fresh activity.
		JSONObject video = chosen(pick(page::showVideoChooser, "video/*", "trip.mp4"));
		assertEquals("trip.mp4", video.getString("fileName"));
		assertEquals(0, video.getInt("tempId"));
	}

	@Test
	public void pickedFileReachesThePageByItsExtension() throws Exception {
		assertEquals("pdf", chosen(pick(page::showFileChooser, "*/*", "a.pdf")).get("extension"));
	}

	@Test
	public void cancelledPickerFailsTheCallback() {
		// A null name makes pick return RESULT_CANCELED; the page's video callback then gets true.
		assertEquals("javascript:window.videoChooserDone(true)",
				pick(page::showVideoChooser, "video/*", null));
	}

	@Test
	public void uploadSendsThePickedFilesAndHandsOnTheAnswer() throws Exception {
		// These picks get tempIds 0 and 1; uploading "1,0" reverses them, so a.pdf comes first and
		// cat.png's data second.
		pick(page::showImageChooser, "image/*", "cat.png");
		pick(page::showFileChooser, "*/*", "a.pdf");
		page.uploadFilesToServer("1,0");
		JSONArray files = kept("uploadFiles").getJSONArray("files");
		assertEquals("a.pdf", files.getJSONObject(0).get("fileName"));
		assertEquals("Y2F0LnBuZw==", files.getJSONObject(1).get("data"));
		// kept is 1 because kept was cleared in setup and this is the first post to the route; the
		// answer reaches the page only after onPostExecute runs on the main looper, hence waitFor.
		String done = "javascript:window.uploadFilesToServerDone({\"route\":\"/api/public/uploadFiles\",\"kept\":1});";
		waitFor(() -> done.equals(shadowOf(panel.webView).getLastLoadedUrl()));
	}

	@Test
	public void pushOfferNotifiesAndItsTapOpensTheOffer() {
		// Idling the looper delivers the broadcast to GcmBroadcastReceiver, which starts the
		// service wakefully; the test then runs that service itself with the started intent. The
		// wake lock must be held in between and released once the intent is handled.
		app.sendBroadcast(offer("").setAction("com.google.android.c2dm.intent.RECEIVE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildIntentService(GCMMessageHandler.class, work).create().handleIntent();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(GCMMessageHandler.notificationId);
		assertEquals("Acme Digital Works", shadowOf(notification).getContentTitle());
		assertEquals("Sale", shadowOf(notification).getContentText());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PromotionalActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("p9", tap.getStringExtra("promoId"));
	}

	@Test
	public void offerShowsItsTextAndDownloadedImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4×4 PNG; the quality argument is ignored for the lossless PNG format.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
		// Port 0 lets the system pick a free loopback port, read back for the URL.
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		Activity offer = Robolectric.buildActivity(PromotionalActivity.class,
				offer("http://localhost:" + images.getAddress().getPort())).setup().get();
		assertEquals("Sale", ((TextView) offer.findViewById(R.id.txtTitle)).getText());
		assertEquals("All plans", ((TextView) offer.findViewById(R.id.txtDescription)).getText());
		ImageView image = offer.findViewById(R.id.imgPromo);
		// The image is fetched in the background, so the test waits for a drawable to appear.
		waitFor(() -> image.getDrawable() != null);
		images.stop(0);
	}

	@Test
	public void registerPostsTheInterestAndCloses() throws Exception {
		// The offer reads the site from this preference; it shows up as "websiteId" in the posted
		// body.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("websiteRoot", "shop").commit();
		Activity offer = Robolectric.buildActivity(PromotionalActivity.class, offer("")).setup().get();
		offer.findViewById(R.id.btnRegister).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("{\"websiteId\":\"shop\",\"promotionId\":\"p9\"}",
				kept("insertPromotionInterested").toString());
		waitFor(offer::isFinishing);
		assertFalse(progress.isShowing());
	}

	@Test
	public void failedRegisterSaysSoAndKeepsTheOffer() throws Exception {
		Activity offer = Robolectric.buildActivity(PromotionalActivity.class, offer("")).setup().get();
		// With the server stopped the post fails; setting it to null lets the next setup start a
		// fresh one.
		ApiStandIn.server.stop(0);
		ApiStandIn.server = null;
		offer.findViewById(R.id.btnRegister).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertFalse(offer.isFinishing());
		assertEquals("Error sending Interest To Server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offerMenuHandlesSettings() {
		Activity offer = Robolectric.buildActivity(PromotionalActivity.class, offer("")).setup().get();
		Menu menu = new RoboMenu(offer);
		assertTrue(offer.onCreateOptionsMenu(menu));
		assertTrue(offer.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	/**
	 * Extras every offer test uses; an empty imageURL gives no reachable image.
	 */
	static Intent offer(String imageURL) {
		return new Intent().putExtra("title", "Sale").putExtra("description", "All plans")
				.putExtra("imageURL", imageURL).putExtra("promoId", "p9");
	}

	/** Opens a picker from the page, answers it with content named name (null: cancels), returns the page's callback */
	String pick(Runnable chooser, String type, String name) {
		chooser.run();
		Intent picker = shadowOf(panel).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT + type, picker.getAction() + picker.getType());
		Uri uri = Uri.parse("content://test/" + name);
		// "" + name turns null into "null", so the cancel case still has a stream registered.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(("" + name).getBytes()));
		shadowOf(panel).receiveResult(picker, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().setData(uri));
		return shadowOf(panel.webView).getLastLoadedUrl();
	}

	static JSONObject chosen(String callback) throws Exception {
		// Callbacks look like "…ChooserDone(null, {json})"; the JSON is cut from the first "{" to
		// the last "}".
		assertTrue(callback.contains("ChooserDone(null, {"));
		return new JSONObject(callback.substring(callback.indexOf('{'), callback.lastIndexOf('}') + 1));
	}

	/** The config the API stand-in kept on route */
	static JSONObject kept(String route) throws Exception {
		// The server keeps bodies under the full request path, hence the prefix; the first body on
		// the route is used.
		waitFor(() -> ApiStandIn.kept.containsKey("/api/public/" + route));
		return new JSONObject(ApiStandIn.kept.get("/api/public/" + route).get(0)).getJSONObject("config");
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 1500 tries 10 ms apart, about 15 s; the final assert fails the test on timeout.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
