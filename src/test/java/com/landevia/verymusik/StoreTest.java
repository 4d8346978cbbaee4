package com.landevia.verymusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/**
 * Every WebView in these tests gets the shadow below.
 */
@Config(shadows = StoreTest.PostingWebView.class)
public class StoreTest extends AppTestBase {
	/** ShadowWebView, which also keeps what the page was posted. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The url and body of the latest postUrl, as url?body. Null until postUrl is called.
		 */
		String posted;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			posted = url + "?" + new String(postData, StandardCharsets.UTF_8);
		}
	}

	MusicStoreActivity store;
	WebView page;

	void openStore(String user, String... products) throws InterruptedException {
		if (user != null) {
			// Gold 3 and points 2, which the buy checks rely on.
			StandInServer.setAccount(user, 3, 2, products);
			ProfileTest.logIn(user, "pw");
			waitFor(() -> ParseUser.getCurrentUser() != null);
		}
		ItemListActivity launcher = Robolectric.setupActivity(ItemListActivity.class);
		shadowOf(launcher).clickMenuItem(R.id.action_store);
		// The store is built from the intent that the menu click started.
		store = Robolectric.buildActivity(MusicStoreActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		page = (WebView) store.findViewById(R.id.webViewStore);
	}

	/** The store page's buy button. */
	void buy(String objectId, int gold, int points, String category) {
		((MusicStoreActivity.InJavaScript) shadowOf(page).getJavascriptInterface("androidobj")).buy(objectId, gold, points, category);
	}

	String started() {
		// Idles first, so any start that a click posted has run.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(store).getNextStartedActivity().getComponent().getClassName();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void theStorePageIsPostedTheScreenSizeAndProductsAndBackStaysInside() throws Exception {
		openStore("cat", "p1");
		// The store posts the screen size and the user's products as a JSON array, here ["p1"] as
		// set by openStore.
		assertEquals("http://www.musicstore.example/store_0.2/mstore.php?width=320&height=470&products=[\"p1\"]",
				((PostingWebView) Shadow.extract(page)).posted);

		WebViewClient client = shadowOf(page).getWebViewClient();
		String link = "http://www.musicstore.example/store_0.2/item.php?id=p1";
		// A link on the store host is loaded in the same WebView, so the call returns true. A link
		// elsewhere is left to the default, so the call returns false.
		assertTrue(client.shouldOverrideUrlLoading(page, link));
		assertEquals(link, shadowOf(page).getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(page, "http://elsewhere.example/"));
		// The WebView's history, which Robolectric does not keep: the store page, then the link.
		shadowOf(page).pushEntryToHistory("http://www.musicstore.example/store_0.2/mstore.php");
		shadowOf(page).pushEntryToHistory(link);
		// With history to go back through, Back steps back in the page instead of closing the
		// store.
		assertTrue(store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(store.isFinishing());

		shadowOf(store).clickMenuItem(R.id.action_account);
		assertEquals(MyProfileActivity.class.getName(), started());
	}

	@Test
	public void aTaobaoLinkAsksToLogInOrShowsTheAccountAndOpensTheBrowser() throws Exception {
		String taobao = "http://item.taobao.com/item.htm?id=1";
		// With nobody logged in, the Taobao dialog's positive button leads to log-in.
		openStore(null);
		shadowOf(page).getWebViewClient().onPageStarted(page, taobao, null);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MyProfileActivity.class.getName(), started());

		openStore("dan");
		shadowOf(page).getWebViewClient().onPageStarted(page, taobao, null);
		// Logged in, the dialog's message ends with the user name on its own line.
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("\ndan"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the button's click start the browser before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(taobao, browser.getDataString());
	}

	@Test
	public void aBuyAsksAnUnknownUserToLogInAndChecksGoldAndPoints() throws Exception {
		openStore(null);
		buy("p2", 0, 0, "Czerny");
		// An anonymous buy gets the log-in-to-buy dialog, whose positive button opens the profile.
		assertEquals("请登录后购买", shadowOf(dialog()).getTitle());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MyProfileActivity.class.getName(), started());

		openStore("eve");
		// eve has 3 gold and 2 points. 5 gold is refused, 2 gold asks to confirm spending 2, and 9
		// points is refused.
		buy("p2", 5, 0, "Czerny");
		assertTrue(shadowOf(dialog()).getTitle().toString().startsWith("抱歉，您没有足够的金币购买"));
		buy("p2", 2, 0, "Czerny");
		assertEquals("确认用2金币购买这首乐谱吗?", shadowOf(dialog()).getTitle());
		buy("p2", 0, 9, "Czerny");
		assertEquals("抱歉，您没有足够的积分下载。", shadowOf(dialog()).getTitle());
	}

	@Test
	public void anUnpaidPurchaseIsRefused() throws Exception {
		openStore("fay");
		buy("czerny849", 0, 0, "Czerny");
		waitFor(() -> dialog() != null && "购买乐谱出错".equals(shadowOf(dialog()).getTitle()));
		assertEquals("Product czerny849 has not been paid for.", shadowOf(dialog()).getMessage());
		// The product's button, btnBuy plus its id, is relabelled by JavaScript run in the page.
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("btnBuyczerny849\");if (elem) elem.innerHTML=\"校验失败\""));
	}

	@Test
	public void aPaidProductIsInstalledListedAndOpens() throws Exception {
		openStore("gus", "czerny849");
		buy("czerny849", 0, 0, "Czerny");
		// "已安装" (installed) on the page marks the end of the install. The category names the
		// folder the piece lands in, files dir/Czerny.
		waitFor(() -> shadowOf(page).getLastEvaluatedJavascript().contains("已安装"));

		File folder = new File(app.getFilesDir(), "Czerny");
		ItemListActivity launcher = Robolectric.setupActivity(ItemListActivity.class);
		int row = 0;
		// Finds the installed folder's row. If the folder is missing, the loop runs past the end
		// and fails.
		while (!folder.getPath().equals(launcher.getListAdapter().getItem(row)))
			row++;
		Intent opened = click(launcher, launcher.getListView(), row);
		assertEquals(folder.getPath(), opened.getStringExtra(ItemDetailFragment.ARG_ITEM_ID));
		// Opening a piece from the folder shows that the unpacked scores load.
		ViewerTest.open(folder.getPath(), 1).pause().stop().destroy();
	}
}
