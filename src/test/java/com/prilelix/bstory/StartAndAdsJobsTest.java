/*
 * Drives the game's start, age check, TV mode, ads, review prompt, update check, internal ad page
 * and audio through a Robolectric device, acting as a user would by tapping the game's button
 * areas, pressing keys and clicking dialog buttons, then reading the game's static status and
 * fields. Each test launches a fresh activity with start(), and tearDown stops it. The
 * ReviewFactory shadow swaps in a counting review manager, and system properties set before
 * start() shape what GameServer reports. tearDown must clear those properties so one test's server
 * answers do not leak into the next.
 */
package com.prilelix.bstory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.ump.ConsentInformation;
import com.prilelix.framework.MenuDialog;
import com.prilelix.gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-4 and 16-19: start, age check, TV mode, ads, rating, update check, internal ad URLs,
 * music and sound effects, each driven through BStory as a user does. NATIVE graphics: the
 * game's scaled images, and so its touch areas, are made only with real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGameSurface.class, StartAndAdsJobsTest.ReviewFactory.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndAdsJobsTest {
	// The running device for the current test; null before the first start() and after stop().
	private Device device;

	/** The Play review library's fake in place of the store's manager, counting launched flows. */
	public static class Reviews extends FakeReviewManager {
		/**
		 * Assigned by ReviewFactory.create, so tests read the manager made during the latest
		 * launch; it is static because the factory method is static.
		 */
		static Reviews last;
		/**
		 * Counts launchReviewFlow calls on this manager only; each new manager starts from zero.
		 */
		int launches;

		Reviews(Context context) {
			super(context);
		}

		/**
		 * Counts first, then delegates, so the library's fake still runs its flow.
		 */
		@Override
		public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
			launches++;
			return super.launchReviewFlow(activity, info);
		}
	}

	// Registered in the class @Config, so in these tests every ReviewManagerFactory.create call
	// yields a new Reviews and records it in Reviews.last.
	@Implements(ReviewManagerFactory.class)
	public static class ReviewFactory {
		@Implementation
		protected static ReviewManager create(Context context) {
			return Reviews.last = new Reviews(context);
		}
	}

	// The device is paused and destroyed before the server stops, and both properties are cleared
	// so a later test does not inherit them.
	@After
	public void tearDown() {
		stop();
		GameServer.stop();
		System.clearProperty("gameserver.version");
		System.clearProperty("gameserver.adurl");
	}

	// Tears down any earlier device and clears Robolectric's dialog records, so dialog() and
	// getLatestDialog() see only dialogs from this launch.
	private BStory start() throws Exception {
		stop();
		ShadowDialog.reset();
		ShadowAlertDialog.reset();
		device = Device.start(null);
		return device.game;
	}

	// With no device it only leaves the field null, so both start() and tearDown can call it.
	private void stop() {
		if (device != null) device.controller.pause().stop().destroy();
		device = null;
	}

	// Asserts that within 8 s the game reaches status 2 with its images built, then runs the
	// device 1500 ms more before the caller acts.
	private void toIntro() throws InterruptedException {
		assertTrue(device.until(() -> GameConstants.gameStatus == 2 && device.game.gc.imagesCreated, 8000));
		device.run(1500);
	}

	/** The showing dialog with the given title, or null. */
	private Dialog dialog(int title) {
		// String.valueOf turns a dialog without a title into the text "null" instead of throwing,
		// so untitled dialogs are skipped without error.
		String text = device.game.getString(title);
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			ShadowDialog shadow = Shadow.extract(shown);
			// isShowing is checked because the shown-dialog list can still hold dialogs that were
			// later dismissed; the first match in list order wins.
			if (shown.isShowing() && text.equals(String.valueOf(shadow.getTitle()))) return shown;
		}
		return null;
	}

	/** Opens the menu with its button and returns the entries it offers. */
	private MenuDialog menu(List<String> entries) throws InterruptedException {
		// The cast assumes the tap made a MenuDialog the latest dialog; any other dialog type
		// throws ClassCastException.
		device.tap(device.game.gc.Button_Menu);
		MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		// The caller's list is refilled in adapter order, so indexOf on it gives the position that
		// performItemClick needs.
		entries.clear();
		for (int i = 0; i < menu.listView.getAdapter().getCount(); i++) entries.add((String) menu.listView.getAdapter().getItem(i));
		return menu;
	}

	// Gives the game 300 ms to react to the click before the caller checks the result.
	private void click(Dialog dialog, int button) throws InterruptedException {
		((AlertDialog) dialog).getButton(button).performClick();
		device.run(300);
	}

	@Test
	public void startShowsSplashThenIntro() throws Exception {
		start();
		// Right after launch the status is 1, and it is still 1 after 1200 ms; only within the
		// next 4 s does it reach 2 with background 1.
		assertEquals(1, GameConstants.gameStatus);
		device.run(1200);
		assertEquals(1, GameConstants.gameStatus);
		assertTrue(device.until(() -> GameConstants.gameStatus == 2 && GameConstants.backgroundPic == 1, 4000));
		assertTrue(device.until(() -> device.game.gameView.gameThread.transitionType == 0, 3000));
		// the menu button's word keeps its picture's proportions
		Bitmap word = BitmapFactory.decodeResource(device.game.getResources(), R.drawable.menu);
		float ratio = (float) word.getWidth() / word.getHeight();
		// Worked example: a 200x50 picture (ratio 4) and a 100 px high button give round(100 * 0.6
		// * 4) = 240 px, so a stretched word image fails.
		assertEquals(Math.round(device.game.gc.Button_Menu.height() * 0.6f * ratio), device.game.gc.menuTextImage.getWidth());
	}

	@Test
	public void ageCheckKidGetsAdsAdultGoesThroughConsent() throws Exception {
		BStory game = start();
		Dialog age = dialog(R.string.ageVerificationTitle);
		assertNotNull(age);
		assertNull(game.adView);
		// The kid answer allows ads without consent: the banner is attached to the layout and
		// consentInformation stays null.
		age.findViewById(R.id.button_kid).performClick();
		device.run(300);
		assertFalse(age.isShowing());
		assertFalse(game.ageVerification.userIsAdult());
		assertTrue(game.okToShowAds());
		assertEquals(game.relativeLayout, game.adView.getParent());
		assertNull(game.consentInformation);
		toIntro();

		List<String> entries = new ArrayList<>();
		MenuDialog menu = menu(entries);
		// For a kid the menu offers age verification again but no ad choices entry.
		assertTrue(entries.contains(game.getString(R.string.menuAgeVerification)));
		assertFalse(entries.contains(game.getString(R.string.menuAdChoices)));
		int item = entries.indexOf(game.getString(R.string.menuAgeVerification));
		menu.listView.performItemClick(null, item, item);
		device.run(300);
		assertTrue(age.isShowing());
		// Answering adult from the reopened dialog runs consent, expected as OBTAINED after 500
		// ms; the ad choices entry then appears.
		age.findViewById(R.id.button_adult).performClick();
		device.run(500);
		assertTrue(game.ageVerification.userIsAdult());
		assertEquals(ConsentInformation.ConsentStatus.OBTAINED, game.consentInformation.getConsentStatus());
		menu(entries);
		assertTrue(entries.contains(game.getString(R.string.menuAgeVerification)));
		assertTrue(entries.contains(game.getString(R.string.menuAdChoices)));
	}

	@Test
	public void tvAsksEulaOnEveryStartUntilAccepted() throws Exception {
		UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
		// In television mode the game asks for the EULA instead of the age check.
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		BStory game = start();
		assertNull(dialog(R.string.ageVerificationTitle));
		// Declining the EULA finishes the activity.
		click(dialog(R.string.eula), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());

		// Because the EULA was declined, the next launch shows it again; accepting keeps the game
		// running with no banner and no consent.
		game = start();
		click(dialog(R.string.eula), DialogInterface.BUTTON_POSITIVE);
		assertFalse(game.isFinishing());
		toIntro();
		assertNull(game.adView);
		assertNull(game.consentInformation);
		device.tap(game.gc.Button_Story);
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals(2, GameConstants.gameStatus);
		// On TV, leaving the story returns straight to status 2 with no internal ad.
		assertNull(dialog(R.string.advertisement));

		// After acceptance, a new launch shows neither the EULA nor the age check.
		start();
		assertNull(dialog(R.string.eula));
		assertNull(dialog(R.string.ageVerificationTitle));
	}

	@Test
	public void adsBannerInterstitialAndInternalAd() throws Exception {
		BStory game = start();
		Dialog age = dialog(R.string.ageVerificationTitle);
		toIntro();
		// Ads not yet allowed: the internal ad stands in for the interstitial.
		device.tap(game.gc.Button_Story);
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals(20, GameConstants.gameStatus);
		Dialog internal = dialog(R.string.advertisement);
		assertNotNull(internal);
		assertEquals(game.getString(R.string.noThanks), ((AlertDialog) internal).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(View.VISIBLE, ((AlertDialog) internal).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		click(internal, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, GameConstants.gameStatus);

		// The age dialog kept from launch is answered only now, and the banner then becomes
		// visible.
		age.findViewById(R.id.button_kid).performClick();
		device.run(500);
		assertEquals(View.VISIBLE, game.adView.getVisibility());
		// The banner is hidden in status 15 and shown again after back.
		device.tap(game.gc.Button_Options);
		assertEquals(15, GameConstants.gameStatus);
		assertEquals(View.INVISIBLE, game.adView.getVisibility());
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.VISIBLE, game.adView.getVisibility());

		device.tap(game.gc.Button_Story);
		assertEquals(201, GameConstants.gameStatus);
		assertEquals(View.INVISIBLE, game.adView.getVisibility());
		// Back in status 201 goes to status 20 at once; 500 ms later the game is at 2 with the
		// banner visible, and the first round's ad dialog is not showing.
		game.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(20, GameConstants.gameStatus);
		device.run(500);
		assertEquals(2, GameConstants.gameStatus);
		assertFalse(internal.isShowing());
		assertEquals(View.VISIBLE, game.adView.getVisibility());
	}

	@Test
	public void adBreakBeforeAnyAdIsReadyGoesOnToTheScreen() throws Exception {
		// the game's server takes the requests and has not answered yet, so no ad page exists
		try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
			BStory game = start();
			toIntro();
			device.tap(game.gc.Button_Story);
			device.key(KeyEvent.KEYCODE_BACK);
			// With the server silent, the ad break must not wait for an ad: within 2 s the game is
			// back at 2 and no internal ad dialog exists.
			assertTrue(device.until(() -> GameConstants.gameStatus == 2, 2000));
			assertNull(dialog(R.string.advertisement));
		}
	}

	@Test
	public void rateFlowLaunchedOnceAfterTheEnding() throws Exception {
		// Seeds the saved story level at 30 before launch; commit writes synchronously, so the
		// activity reads the value on start.
		RuntimeEnvironment.getApplication().getSharedPreferences("BStory", Context.MODE_PRIVATE).edit()
				.putInt("currentStoryLevel", 30).commit();
		BStory game = start();
		dialog(R.string.ageVerificationTitle).findViewById(R.id.button_kid).performClick();
		toIntro();
		assertEquals(0, Reviews.last.launches);
		device.tap(game.gc.Button_Story);
		assertEquals(100, GameConstants.gameStatus);
		int x = game.gc.old_width / 2, y = game.gc.old_height / 2;
		// Each tap at the screen centre moves the status through 401, 402 and 403, and none of
		// these taps launches a review.
		for (int status = 401; status <= 403; status++) {
			device.tap(x, y);
			assertEquals(status, GameConstants.gameStatus);
		}
		assertEquals(0, Reviews.last.launches);
		// The fourth tap returns to status 2 and launches the review flow once; a later trip to
		// options and back does not launch it again.
		device.tap(x, y);
		assertEquals(2, GameConstants.gameStatus);
		assertEquals(1, Reviews.last.launches);
		device.tap(game.gc.Button_Options);
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals(2, GameConstants.gameStatus);
		assertEquals(1, Reviews.last.launches);
	}

	@Test
	public void updateCheckOffersUpdateOnlyForNewerVersion() throws Exception {
		// The server's reported version comes from the gameserver.version property.
		GameServer.start();
		System.setProperty("gameserver.version", "2");
		BStory game = start();
		// With version 2, an update dialog appears within 10 s, and accepting it opens
		// R.string.updateURL as an ACTION_VIEW intent.
		assertTrue(device.until(() -> dialog(R.string.update) != null, 10000));
		click(dialog(R.string.update), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(game.getString(R.string.updateURL), intent.getDataString());

		System.setProperty("gameserver.version", "1");
		BStory again = start();
		// Waiting for storage.version first means the dialog's absence is checked after the
		// server's answer arrived, not before.
		assertTrue(device.until(() -> again.storage.version == 1, 10000));
		device.run(500);
		assertNull(dialog(R.string.update));
	}

	@Test
	public void internalAdPageComesFromTheServer() throws Exception {
		String first = "https://www.gamestudio.example/standin/ad/one/";
		String second = "https://www.gamestudio.example/standin/ad/two/";
		GameServer.start();
		System.setProperty("gameserver.adurl", first);
		BStory game = start();
		// The webview loads the ad URL the server gave, and the game stores it; onPageFinished is
		// called by hand because Robolectric's WebView loads no page.
		assertTrue(device.until(() -> game.webview != null && first.equals(shadowOf(game.webview).getLastLoadedUrl()), 10000));
		assertEquals(first, game.storage.adUrl);
		shadowOf(game.webview).getWebViewClient().onPageFinished(game.webview, first);
		toIntro();

		// Changing the property before the ad break lets the test see that the game fetches the ad
		// URL again after the ad is used.
		System.setProperty("gameserver.adurl", second);
		device.tap(game.gc.Button_Story);
		device.key(KeyEvent.KEYCODE_BACK);
		AlertDialog internal = (AlertDialog) dialog(R.string.advertisement);
		// The internal ad dialog hosts the same webview; its positive button opens a VIEW intent
		// on the ad site.
		assertEquals(game.webview, shadowOf(internal).getView());
		click(internal, DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://www.gamestudio.example/standin/"));
		assertTrue(device.until(() -> second.equals(shadowOf(game.webview).getLastLoadedUrl()), 10000));
		assertEquals(second, game.storage.adUrl);
	}

	@Test
	public void musicAndEffectsFollowSettings() throws Exception {
		// A copy-on-write list, since players may be created while the test streams over the list.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		BStory game = start();
		dialog(R.string.ageVerificationTitle).findViewById(R.id.button_kid).performClick();
		toIntro();
		// True while any title-music player is started; it is also reused as a polling condition.
		BooleanSupplier title = () -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.title && p.getState() == ShadowMediaPlayer.State.STARTED);
		assertTrue(title.getAsBoolean());
		ShadowSoundPool effects = shadowOf(game.gc.soundPool);

		device.tap(game.gc.Button_Options);
		device.tap(game.gc.Button_Music);
		assertFalse(GameConstants.PLAY_MUSIC);
		assertTrue(device.until(() -> !title.getAsBoolean(), 1000));
		// With effects still on, tapping Music plays the mark1 effect.
		assertTrue(effects.wasResourcePlayed(R.raw.mark1));

		device.tap(game.gc.Button_Sound);
		assertFalse(GameConstants.PLAY_SFX);
		// Earlier records are cleared so the next check sees only sounds played after effects were
		// turned off.
		effects.clearPlayed();
		device.tap(game.gc.Button_Music);
		assertTrue(device.until(title, 1000));
		assertFalse(effects.wasResourcePlayed(R.raw.mark1));

		// a pause frees every music player; back on the intro the music loops again
		device.controller.pause();
		// After a pause, every title player must be released, not merely paused.
		assertTrue(players.stream().filter(p -> p.getSourceResId() == R.raw.title).allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
		device.controller.resume();
		device.key(KeyEvent.KEYCODE_BACK);
		device.tap(game.gc.Button_Story);
		device.key(KeyEvent.KEYCODE_BACK);
		assertTrue(device.until(title, 3000));
		// Completing the playing title player by hand checks that its completion listener starts
		// the title music again, so it loops.
		players.stream().filter(p -> p.getSourceResId() == R.raw.title && p.getState() == ShadowMediaPlayer.State.STARTED).findFirst().get().invokeCompletionListener();
		assertTrue(title.getAsBoolean());
	}
}
