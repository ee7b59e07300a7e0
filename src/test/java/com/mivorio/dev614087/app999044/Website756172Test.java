/*
 * Tests the Website756172 WebView activity. It covers being opened from HomeActivity, starting at
 * an asset page or at a page named in an extra, going back through history, sending non-web links
 * to other apps or to itself, handing off downloads, the offline dialog, and the refresh action.
 * Most checks call the activity's WebViewClient directly through the WebView shadow and read
 * started activities and toasts from Robolectric shadows.
 */
package com.mivorio.dev614087.app999044;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website756172Test {

    private static final String START = "file:///android_asset/Website756172/index.html";
    private static final String PAGE2 = "file:///android_asset/Website756172/page2.html";
    /**
     * This extra carries a path relative to the section's asset folder: "/page2.html" selects
     * PAGE2.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev614087.app999044.NAVIGATION_PAGE";

    /**
     * The activity is taken through its full setup. A null intent starts it at the index page.
     */
    private static Website756172 start(Intent intent) {
        return Robolectric.buildActivity(Website756172.class, intent).setup().get();
    }

    private static WebViewClient client(Website756172 web) {
        return shadowOf(web.webView).getWebViewClient();
    }

    @Test
    public void homeOpensTheSectionWhichLoadsItsPagesAndWalksBack() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The row is found by class name in home_section_classes, and the title at that row must
        // be the section's activity title.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_section_classes))
                .indexOf(Website756172.class.getName());
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(home.getString(R.string.Website756172_activity_title), list.getItemAtPosition(position));
        list.performItemClick(null, position, position);

        Website756172 web = start(shadowOf(home).getNextStartedActivity());
        assertEquals(START, shadowOf(web.webView).getLastLoadedUrl());
        assertTrue((web.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Two history entries make the WebView able to go back, so the Back key is consumed and
        // goBack runs once.
        shadowOf(web.webView).pushEntryToHistory(START);
        shadowOf(web.webView).pushEntryToHistory(PAGE2);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());

        // Once the renderer is gone, Back goes to the system as it does with no history.
        client(web).onRenderProcessGone(web.webView, null);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        web = start(new Intent(RuntimeEnvironment.getApplication(), Website756172.class)
                .putExtra(NAVIGATION_PAGE, "/page2.html"));
        assertEquals(PAGE2, shadowOf(web.webView).getLastLoadedUrl());
        // open throws when an asset is missing, so this confirms that both pages exist under the
        // section's asset folder.
        for (String page : new String[] {"index.html", "page2.html"})
            web.getAssets().open("Website756172/" + page).close();
    }

    @Test
    public void linksGoToTheAppForTheirScheme() {
        Website756172 web = start(null);
        // Each link is paired with the action it must start: tel dials, smsto sends, and sms,
        // mailto, geo, market and vnd.youtube view.
        String[][] cases = {
            {"tel:+15550100", Intent.ACTION_DIAL},
            {"sms:+15550100", Intent.ACTION_VIEW},
            {"smsto:+15550100", Intent.ACTION_SENDTO},
            {"mailto:someone@example.com", Intent.ACTION_VIEW},
            {"geo:52.52,13.405", Intent.ACTION_VIEW},
            {"market://details?id=com.mivorio.dev614087.app999044", Intent.ACTION_VIEW},
            {"vnd.youtube:example", Intent.ACTION_VIEW},
        };
        for (String[] c : cases) {
            assertTrue(c[0], client(web).shouldOverrideUrlLoading(web.webView, c[0]));
            Intent started = shadowOf(web).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            // The started intent keeps the link's scheme and scheme-specific part unchanged.
            assertEquals(Uri.parse(c[0]).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
            assertEquals(Uri.parse(c[0]).getScheme(), started.getData().getScheme());
        }

        // A link with the app's own scheme opens this activity again. The host names the section
        // class, and the path goes into NAVIGATION_PAGE.
        assertTrue(client(web).shouldOverrideUrlLoading(web.webView, "mivorio://Website756172/page2.html"));
        Intent own = shadowOf(web).getNextStartedActivity();
        assertEquals(Website756172.class.getName(), own.getComponent().getClassName());
        assertEquals("/page2.html", own.getStringExtra(NAVIGATION_PAGE));

        // Web and asset pages stay in the WebView.
        assertFalse(client(web).shouldOverrideUrlLoading(web.webView, "https://example.com/"));
        assertFalse(client(web).shouldOverrideUrlLoading(web.webView, PAGE2));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void linksWithNoAppGiveTheirToast() {
        Website756172 web = start(null);
        // With activity checking on, startActivity fails when nothing resolves the intent, which
        // drives every link into its no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Object[][] cases = {
            {"tel:+15550100", web.getString(R.string.dialer_not_available)},
            {"sms:+15550100", web.getString(R.string.no_app_found_to_open_url)},
            {"mailto:someone@example.com", web.getString(R.string.no_email_clients_configured)},
            {"geo:52.52,13.405", web.getString(R.string.no_app_found_to_open_map_location)},
            {"market://details?id=x", web.getString(R.string.no_app_found_to_open_market_link)},
            {"vnd.youtube:example", web.getString(R.string.no_app_found_to_open_url)},
            {"mivorio://NoSuchSection/", web.getString(R.string.failed_to_open_url, "mivorio://NoSuchSection/")},
        };
        for (Object[] c : cases) {
            assertTrue(client(web).shouldOverrideUrlLoading(web.webView, (String) c[0]));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadIsHandedToAnAppForItsTypeElseToAViewer() {
        Website756172 web = start(null);
        String url = "http://localhost/files/guide.pdf";
        // With checking still off, the first attempt is an ACTION_VIEW carrying both the URL and
        // the MIME type.
        shadowOf(web.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        Intent byType = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, byType.getAction());
        assertEquals("application/pdf", byType.getType());
        assertEquals(url, byType.getDataString());

        // Now only the viewer resolves, and only for plain http data. The typed intent finds no
        // app, so the fallback view intent has the URL and no type.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName viewer = new ComponentName("viewer", "viewer.View");
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addCategory(Intent.CATEGORY_DEFAULT);
        webLinks.addDataScheme("http");
        shadowOf(web.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(web.getPackageManager()).addIntentFilterForActivity(viewer, webLinks);
        shadowOf(web.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        Intent byUrl = shadowOf(web).getNextStartedActivity();
        assertNull(byUrl.getType());
        assertEquals(url, byUrl.getDataString());
    }

    @Test
    public void failedPageShowsOfflineDialogWhoseRetryReloads() {
        Website756172 web = start(null);
        String page = "http://localhost/news.html";
        client(web).onPageStarted(web.webView, page, null);
        // An error for a URL other than the page that started loading, such as an image on it,
        // shows no dialog.
        client(web).onReceivedError(web.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost/logo.png");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the page itself replaces the page with about:blank and shows the dialog.
        // Its positive button loads the failed page again.
        client(web).onReceivedError(web.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowOf(web.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsThePage() {
        Website756172 web = start(null);
        String page = "http://localhost/news.html";
        client(web).onPageStarted(web.webView, page, null);
        // The refresh item's action view is expanded from onPageStarted until onPageFinished,
        // which serves as the loading indicator.
        assertTrue(MenuItemCompat.isActionViewExpanded(web.refreshItem));
        client(web).onPageFinished(web.webView, page);
        assertFalse(MenuItemCompat.isActionViewExpanded(web.refreshItem));

        // Refresh loads the page last seen by onPageStarted, not the WebView's latest URL, which
        // about:blank has just replaced.
        web.webView.loadUrl("about:blank");
        assertTrue(web.onOptionsItemSelected(web.refreshItem));
        assertEquals(page, shadowOf(web.webView).getLastLoadedUrl());
    }
}
