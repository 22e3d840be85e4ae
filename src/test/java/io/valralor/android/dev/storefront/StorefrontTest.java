/*
 * Robolectric tests that drive ActMain's storefront against the HTTP server StubBackend runs
 * in-process on localhost:18089, then check the rows, the filter dialog, the issue details dialog
 * and the buy flow through ActWebBrowser. Before each test, startApp starts that server, builds
 * the activity and blocks until the list has an adapter, because loading is asynchronous. The
 * helpers read the shown issue IDs, tap rows by position and wait for the fragment tagged
 * "dialog". Positions 0, 1 and 2 hold issues 101, 102 and 103. Only 101 opens straight in the
 * reader; 102 and 103 show the details dialog.
 */
package io.valralor.android.dev.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import backend.StubBackend;
import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.AppRun;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.webBrowser.ActWebBrowser;
import io.valralor.android.svet.R;

@RunWith(RobolectricTestRunner.class)
public class StorefrontTest {

    /**
     * Both fields are set again for each test by startApp.
     */
    private ActMain activity;
    private ListView list;

    @Before
    public void startApp() throws Exception {
        StubBackend.start();
        // setup() runs the activity through create, start and resume, but the storefront request
        // finishes later, so the wait below is needed before any test reads the adapter.
        activity = Robolectric.buildActivity(ActMain.class).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);
        AppRun.waitFor(() -> list.getAdapter() != null);
    }

    /**
     * Returns the adapter's item IDs in list order, so Arrays.toString gives strings such as
     * "[101, 102, 103]" that the tests compare directly.
     */
    private long[] shownIds() {
        ListAdapter adapter = list.getAdapter();
        long[] ids = new long[adapter.getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = adapter.getItemId(i);
        }
        return ids;
    }

    private void click(int position) {
        // Builds the row view from the adapter and passes the row's own item ID, so the list's
        // click listener gets the same arguments a real tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private View details() throws Exception {
        // The dialog is added by a fragment transaction that may not have run yet, so this waits
        // for the tag. The cast fails if a fragment of another class holds the tag "dialog".
        AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return ((FragIssueDetails) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    @Test
    public void storefrontListsIssuesInVersionRangeAndReloads() throws Exception {
        // 104 needs app version 3, above app_version_max.
        assertEquals("[101, 102, 103]", Arrays.toString(shownIds()));
        // Builds a fresh view for position 0, which holds issue 101, to read the texts bound to
        // the first row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Kiosk Centar", ((TextView) row.findViewById(R.id.txtRetailer)).getText().toString());
        assertEquals("05.01. - 04.02.", ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
        // "&cd" is the screen name stored on the app tracker.
        assertEquals("Storefront", ((App) activity.getApplication()).getTracker(App.TrackerName.APP_TRACKER).get("&cd"));

        activity.findViewById(R.id.storefrontHeader).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be read only once.
        Intent header = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, header.getAction());
        assertEquals("http://localhost:18089/site/about", header.getDataString());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe);
        // SwipeRefreshLayout has no getter for its refresh listener, so the private mListener
        // field is read by reflection. This throws NoSuchFieldException if the support library
        // names the field differently.
        Field listenerField = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listenerField.setAccessible(true);
        // A reload installs a new adapter, so the test waits for the adapter to differ from this
        // reference.
        ListAdapter before = list.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) listenerField.get(swipe)).onRefresh();
        // Calling the listener directly does not touch the layout's own state, so refreshing being
        // true here shows that the app's listener turned it on.
        assertTrue(swipe.isRefreshing());
        AppRun.waitFor(() -> list.getAdapter() != before);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void filterReloadsTheStorefrontWithTheChosenValue() throws Exception {
        // Filters load asynchronously after the storefront, so the menu is opened only after they
        // arrive.
        AppRun.waitFor(() -> activity.filters != null);
        assertTrue(activity.multiIssue);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_filter).isVisible());

        // Simulates choosing the filter item from the options menu without a visible menu UI.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_filter));
        AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("filters") != null);
        FragFilters filters = (FragFilters) activity.getSupportFragmentManager().findFragmentByTag("filters");
        assertEquals(1, filters.spinners.size());
        assertEquals(3, filters.spinners.get(0).getAdapter().getCount());
        // Selecting entry 1 of the single spinner should post the value "1" for the "category"
        // filter. That leaves issues 101 and 103 in the list.
        filters.spinners.get(0).setSelection(1);
        ListAdapter before = list.getAdapter();
        filters.getView().findViewById(R.id.button_filter_ok).performClick();

        // filterJSON is checked right after OK is clicked, before the reload finishes.
        assertEquals("[{\"ident\":\"category\",\"value\":\"1\"}]", activity.filterJSON);
        AppRun.waitFor(() -> list.getAdapter() != before);
        assertEquals("[101, 103]", Arrays.toString(shownIds()));
    }

    @Test
    public void downloadableIssueOpensInTheReader() {
        click(0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActReader.class.getName(), reader.getComponent().getClassName());
        assertEquals(101L, reader.getLongExtra("id", -1));
        assertEquals("Svet", reader.getStringExtra("magazineTitle"));
        assertEquals("1/2026", reader.getStringExtra("magazineIssue"));
        assertEquals("Kiosk Centar", reader.getStringExtra("retailer"));
    }

    @Test
    public void pricedIssueShowsDetailsAndPreviewOpensTheTeaser() throws Exception {
        click(1);
        // A priced issue starts no activity on click; it opens the details dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        View details = details();
        assertEquals("Issue: 2/2026", ((TextView) details.findViewById(R.id.issue)).getText().toString());
        assertEquals("Price: 3.99 EUR", ((TextView) details.findViewById(R.id.issue_price)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.button_open).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_buy).getVisibility());

        // Preview reuses the issue's ID and adds the preview flag.
        details.findViewById(R.id.button_preview).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(102L, preview.getLongExtra("id", -1));
        assertTrue(preview.getBooleanExtra("preview", false));
        assertEquals("Kiosk Centar", preview.getStringExtra("retailer"));
    }

    @Test
    public void longPressShowsDetailsWithOpenForAFreeIssue() throws Exception {
        // Calls the long-click listener directly with a null view, position 0 and ID 101, the free
        // issue.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 101);
        View details = details();
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_open).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.button_buy).getVisibility());
        details.findViewById(R.id.button_open).performClick();
        assertEquals(101L, shadowOf(activity).getNextStartedActivity().getLongExtra("id", -1));
    }

    @Test
    public void buyNeedsALoginToken() throws Exception {
        // Position 2 is issue 103, and no token is stored in the "user" preferences, so buying
        // must show a toast and start nothing.
        click(2);
        details().findViewById(R.id.button_buy).performClick();
        assertEquals("Please log in to buy this issue.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Buys the priced issue with a stored token; only a test stores one, the app has no sign-in screen. */
    private Intent buyWithToken() throws Exception {
        // commit() writes synchronously, so the token is stored before the buy button reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().putString("token", "t0k3n").commit();
        click(1);
        details().findViewById(R.id.button_buy).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void paidCartReloadsTheStorefrontAndOpensTheIssue() throws Exception {
        Intent cart = buyWithToken();
        assertEquals(ActWebBrowser.class.getName(), cart.getComponent().getClassName());
        // The cart URL carries the issue ID, the language and the stored token as query
        // parameters.
        assertEquals("http://localhost:18089/site/cart?id=102&lang=en&token=t0k3n", cart.getStringExtra("url"));

        ListAdapter before = list.getAdapter();
        // Delivers RESULT_OK for the cart intent. The activity should then open issue 102 in the
        // reader, reload the list and close the dialog, which the wait below checks.
        shadowOf(activity).receiveResult(cart, Activity.RESULT_OK, null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActReader.class.getName(), reader.getComponent().getClassName());
        assertEquals(102L, reader.getLongExtra("id", -1));
        AppRun.waitFor(() -> list.getAdapter() != before
                && activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void shopBrowserReportsAFinishedPayment() {
        String cartUrl = "http://localhost:18089/site/cart?id=102&lang=en&token=t0k3n";
        // The browser is built on its own with the cart URL, separate from the main activity.
        ActWebBrowser browser = Robolectric.buildActivity(ActWebBrowser.class, new Intent().putExtra("url", cartUrl)).setup().get();
        // The WebView is taken as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(cartUrl, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The pay URL is left to the WebView and keeps the browser open. The success URL is
        // handled by the client and finishes the browser with RESULT_OK.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:18089/site/cart/pay"));
        assertFalse(browser.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:18089/site/success?id=102"));
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    }

    @Test
    public void cancelledCartOnlyClosesTheDialog() throws Exception {
        // A cancelled cart should only close the dialog, so no activity may be started.
        shadowOf(activity).receiveResult(buyWithToken(), Activity.RESULT_CANCELED, null);
        AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
