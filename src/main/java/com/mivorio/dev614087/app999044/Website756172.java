/*
 * Shows a WebView screen that loads a bundled asset page named by an intent extra, a saved WebView
 * state, or a default URL from string resources. PageViewClient tracks the current and last URL
 * and sends tel, sms, mailto, geo, market and vnd.youtube links to other apps through intents. It
 * also shows a retry dialog when the main page fails to load. ChromeClient answers geolocation
 * prompts, keeping the callback and origin in fields until onRequestPermissionsResult delivers the
 * runtime permission outcome. Lifecycle methods pause and resume the WebView and cookie syncing,
 * and the refresh menu item follows the pageLoading flag set by page start and finish callbacks.
 */
package com.mivorio.dev614087.app999044;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website756172 extends MivorioActivity
{
	/**
	 * Set to null when the renderer process dies, so every later use checks for null first.
	 */
	WebView webView;

	/**
	 * Fixed at false here, so onCreate skips the geolocation setting and ChromeClient denies each
	 * prompt straight away.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Holds a geolocation prompt while the asynchronous permission request runs;
	 * onRequestPermissionsResult answers it and then clears it.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	/**
	 * Fine and coarse location are requested together, and the result counts as granted only if
	 * every entry is granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * While false, sms and smsto links go to launchSchemeIntent and other links load in the
	 * WebView; the external-open section of handleUrl runs only when this is true.
	 */
	private boolean customHandling = false;

	/**
	 * Stays null until onCreateOptionsMenu runs, so showRefreshing does nothing before the menu
	 * exists.
	 */
	MenuItem refreshItem;
	/**
	 * URL of the last page load that started, ignoring about:blank; used for refresh, Retry and
	 * matching failed URLs.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the offline dialog is shown only while this is true.
	 */
	private boolean resumed = false;
	int sessionId = -1;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website756172_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The field starts at -1, so the session id is fetched at most once per instance.
		if (sessionId == -1)
			sessionId = SessionCounter.getSessionId(this);


		setToolbarTitle(R.string.Website756172_activity_title);

		// The CookieSyncManager instance must exist before the getInstance calls in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		//noinspection ConstantConditions
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		//noinspection deprecation
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name; for a package a.b it becomes
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie acceptance exist only from API 21, hence the
		// guard.
		if (Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
		{
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// With built-in zoom on but display controls off, pinch zoom works while the on-screen
		// zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app as ACTION_VIEW with the URL and MIME type. If no
		// activity accepts that pair, IntentHelper.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException ex)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Load order: an asset page from the intent extra, then the saved WebView state, then the
		// default URL resource.
		String url = "";
		final Intent intent = getIntent();
		if (intent != null)
		{
			final String page = intent.getStringExtra("com.mivorio.dev614087.app999044.NAVIGATION_PAGE");
			if (page != null)
				url = page;
		}
		if (url != null && !url.equals(""))
		{
			url = "file:///android_asset/Website756172" + url;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
		{
			url = getString(R.string.Website756172_webview_content);
			webView.loadUrl(url);
		}

		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with the restoreState branch in onCreate; skipped once the renderer has died and
		// webView is null.
		if (webView != null)
			webView.saveState(outState);
	}

	/**
	 * Tracks page state for the refresh item and the offline dialog, and decides which links the
	 * WebView loads and which go to other apps.
	 */
	final class PageViewClient extends WebViewClient
	{
		/**
		 * The last URL handed off or loaded; an about:blank navigation replays it in handleUrl.
		 */
		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Returning true reports the renderer crash as handled. webView is set to null so the
			// null checks in saving state, refresh, pause/resume and Back skip the dead view.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Acts only when the failure is for the main page in currentUrl, so a failed image or
		 * script does not blank the page. Loading about:blank leaves currentUrl unchanged, because
		 * onPageStarted ignores that URL, so Retry can reload the failed page.
		 */
		private void showOfflineDialog(final WebView view, final String failingUrl)
		{
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
				// Stop loading immediately
				view.loadUrl("about:blank");

				// The dialog needs a live, visible activity, so it is skipped while paused or
				// finishing; the page stays blank until refresh.
				if (resumed && !isFinishing())
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(Website756172.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",
					                          new DialogInterface.OnClickListener()
					                          {
						                          @Override
						                          public void onClick(DialogInterface dialog,
						                                              int which)
						                          {
							                          // Reload page
							                          if (currentUrl != null)
								                          view.loadUrl(currentUrl);
						                          }
					                          }
					                         );
					builder.setNegativeButton("Cancel",
					                          new DialogInterface.OnClickListener()
					                          {
						                          @Override
						                          public void onClick(DialogInterface dialog,
						                                              int which)
						                          {
							                          dialog.dismiss();
						                          }
					                          });
					builder.create().show();
				}
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Keeps currentUrl pointing at the real page while the blank page from
			// showOfflineDialog loads.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			showRefreshing();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clearing the flag collapses the refresh action view; onPageStarted expands it.
			pageLoading = false;
			showRefreshing();
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
			{
				// Removes the blank page from history so Back does not return to it.
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showOfflineDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// Errors reported here can be for subresources; the currentUrl comparison in
			// showOfflineDialog filters those out.
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource (WebView view, String url)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded in lastUrl and not loaded, because true cancels the
			// navigation.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			final Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			final Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Returns true when the WebView must not load the URI because it was handed off or
		 * swallowed, and false to let the WebView load it. Checks run in order: the UriHelper link
		 * test, tel, sms/smsto, mailto, geo, market, vnd.youtube, then the generic branches.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UriHelper.isMivorioLink(uri))
			{
				// lastUrl is recorded whether or not the link opened; a failure only shows a
				// toast.
				if (!IntentHelper.openMivorioLink(Website756172.this, uri))
					Toast.makeText(
						getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri)),
						Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}

			// Telephone
			if ("tel".equals(scheme))
			{
				String phoneNumber = UriHelper.getPhoneNumber(uri);

				// The number is extracted and rebuilt before ACTION_DIAL, which opens the dialer
				// without placing the call.
				launchIntent(
					Intent.ACTION_DIAL,
					LinkBuilder.fromNumber(phoneNumber, 5432),
					R.string.dialer_not_available);
				return true;
			}

			// SMS
			if (!customHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// The result is ignored and true is returned, so the WebView never tries to load
				// an sms URL even if no app handles it.
				launchSchemeIntent(LinkBuilder.rebuild(uri, 5432), scheme);
				return true;
			}


			// Email
			if ("mailto".equals(scheme))
			{

				launchIntent(
					Intent.ACTION_VIEW, LinkBuilder.rebuild(uri, 5418),
					R.string.no_email_clients_configured);
				return true;
			}

			// Maps
			if ("geo".equals(scheme))
			{

				launchIntent(
					Intent.ACTION_VIEW, LinkBuilder.rebuild(uri, 5418),
					R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Market
			if ("market".equals(scheme))
			{

				launchIntent(
					Intent.ACTION_VIEW, LinkBuilder.rebuild(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			}

			// YouTube
			if ("vnd.youtube".equals(scheme))
			{

				launchIntent(
					Intent.ACTION_VIEW, LinkBuilder.rebuild(uri, 5383),
					R.string.no_app_found_to_open_url);
				return true;
			}

			// Rest of the links without mivorio custom handling, open in internal browser
			if (!customHandling)
			{
				// This asset URL loads in the WebView and leaves lastUrl unchanged.
				if ("file:///android_asset/webkit/".equals(url))
				{
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(url))
				{
					// Replays lastUrl. If its scheme is one of the listed ones, handleUrl
					// dispatches it again to the matching intent; otherwise the WebView loads it.
					Uri lastUri = Uri.parse(lastUrl);
					boolean customUri =
						lastUri != null && (
						"mivorio".equals(lastUri.getScheme()) ||
						"tel".equals(lastUri.getScheme()) ||
						"mailto".equals(lastUri.getScheme()) ||
						"geo".equals(lastUri.getScheme()) ||
						"market".equals(lastUri.getScheme()) ||
						"vnd.youtube".equals(lastUri.getScheme()) ||
						"sms".equals(lastUri.getScheme()) ||
						"smsto".equals(lastUri.getScheme()));
					if (customUri)
						handleUrl(view, lastUri);
					else
						view.loadUrl(lastUrl);
					return true;
				}
				// Ordinary links are recorded and left for the WebView to load.
				lastUrl = url;
				return false;
			}

			// Custom handling: open the link outside the web view
			Uri appUrl = null;
			String appUrlString = null;
			try
			{
				if (UriHelper.isWebLink(uri))
				{
					lastUrl = url;
					return false;
				}

				appUrl = LinkBuilder.toAppUri(uri);
				appUrlString = appUrl.toString();
				try
				{
					IntentHelper.openUrl(view.getContext(), appUrlString);
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(
						getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				}
				lastUrl = appUrlString;
				return true;
			}
			catch (Exception ex)
			{
				if (UriHelper.isWebLink(uri))
				{
					Toast.makeText(
						getApplicationContext(), getString(
							R.string.failed_to_open_url, UriHelper.formatDisplayText(UriHelper.getDisplayText(uri))),
						Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				else if (appUrl != null)
				{
					Toast.makeText(
						getApplicationContext(), getString(
							R.string.failed_to_open_url, UriHelper.getDisplayText(appUrl)),
						Toast.LENGTH_SHORT).show();
					lastUrl = appUrlString;
				}
				else
				{
					Toast.makeText(
						getApplicationContext(), getString(
							R.string.failed_to_open_url, UriHelper.getDisplayText(uri)),
						Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			}
		}

		/**
		 * lastUrl is set before the attempt, so an about:blank replay can retry it even after a
		 * failure.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
				               Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An error of 0 means no toast on failure; returns whether an activity was started.
		 */
		private boolean launchIntent(String action, Uri uri, int error)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				if (error != 0)
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants double the estimated size; an estimate of 5 MB becomes a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			//noinspection ConstantConditions
			if (!geolocationEnabled)
			{
				// The last argument false means the answer is not retained, so the page is asked
				// again next time.
				callback.invoke(origin, false, false);
				return;
			}

			// If both permissions are already granted, the origin is allowed at once with no
			// dialog.
			if (ContextCompat.checkSelfPermission(Website756172.this,
			                                      Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website756172.this,
			                                                                                                                                                         Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				// Location is enabled, inform web view
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before either asynchronous path so that the dialog buttons, cancel and
			// onRequestPermissionsResult can all answer the page.
			pendingCallback = callback;
			pendingOrigin = origin;

			if (ActivityCompat.shouldShowRequestPermissionRationale(Website756172.this,
			                                                        Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website756172.this,
			                                                                                                                                                         Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				// Show an explanation to the user *asynchronously* -- don't block this thread waiting
				// for the user's response! After the user sees the explanation, try again to request
				// the permission.
				String msg = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								//Yes button clicked
								ActivityCompat.requestPermissions(
									Website756172.this, locationPermissions,
									1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								pendingCallback.invoke(pendingOrigin, false, false);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Dismissing with Back or an outside tap also denies, so the page is not
						// left waiting for an answer.
						pendingCallback.invoke(pendingOrigin, false, false);
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(Website756172.this);
				AlertDialog dialog = builder.setMessage(msg)
				   .setPositiveButton(android.R.string.yes, dialogClickListener)
				   .setNegativeButton(android.R.string.no, dialogClickListener)
				   .setOnCancelListener(dialogCancelListener)
				   .create();
				dialog.show();
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Website756172.this, locationPermissions, 1);
				// result is returned to onRequestPermissionsResult
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		// Only request code 1 with a pending prompt is handled here; every other result goes to
		// the superclass.
		if (requestCode == 1 && pendingCallback != null && pendingOrigin != null)
		{
			// If request is cancelled, the result arrays are empty.
			boolean granted = false;
			// Empty results mean the request was interrupted and count as denied. Every entry must
			// be granted: fine granted with coarse denied gives false.
			if (grantResults.length > 0)
			{
				granted = true;
				for (int grantResult : grantResults)
					if (grantResult != PackageManager.PERMISSION_GRANTED)
						granted = false;
			}
			pendingCallback.invoke(pendingOrigin, granted, false);
			// Cleared so a later result cannot answer a prompt twice.
			pendingCallback = null;
			pendingOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private int lastRequestCode = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" argument.
		return navHelper.isParentReachable(this, "material");
	}

	/**
	 * Expands the refresh action view while a page loads and collapses it when loading ends.
	 */
	protected final void showRefreshing()
	{
		if (refreshItem != null)
		{
			if (pageLoading)
				MenuItemCompat.expandActionView(refreshItem);
			else
				MenuItemCompat.collapseActionView(refreshItem);
		}

	}

	private boolean pageLoading = false;
	private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			// Back first steps through WebView history; the activity handles Back only when there
			// is nothing to go back to.
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// A page may start loading before the menu exists, so the current loading state is applied
		// once the item is found.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			showRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.refresh)
		{
			if (webView != null)
			{
				// Reloads currentUrl rather than calling reload(), because after a failure the
				// WebView shows about:blank and reload() would reload the blank page.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pausing the WebView goes through invokeWebViewMethod, so a null webView is skipped.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Keeps the offline dialog from appearing while the activity is in the background.
		resumed = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * Calls the named public no-argument WebView method by reflection. A missing method, access
	 * failure or exception thrown inside it is ignored, and a null webView is skipped.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
			try
			{
				//noinspection JavaReflectionMemberAccess
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads content ads into the same layout used in onCreate once the delayed load fires.
		AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}
}
