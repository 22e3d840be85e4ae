/*
 * Robolectric tests of the reader against the stub backend. Each test opens ActReader with the
 * extras the storefront would send and waits on the main looper until the issue has loaded. It
 * then drives the pager, the menu items and the WAI JavaScript interface, and checks what the
 * reader shows or starts. Started activities are recorded by the shadow rather than run, except
 * where a test builds ActComments or ActGallery itself from the captured intent.
 */
package io.valralor.android.dev.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.StubBackend;
import io.valralor.android.dev.App;
import io.valralor.android.dev.AppRun;
import io.valralor.android.dev.comments.ActComments;
import io.valralor.android.dev.gallery.ActGallery;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarkersGalleryImage;
import io.valralor.android.svet.R;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void startBackend() throws Exception {
        // Started before each test so that every reader request gets an answer. The backend
        // answers on other threads, hence the AppRun waits.
        StubBackend.start();
    }

    /** Opens the reader as the storefront does for a downloadable issue, or as Preview does. */
    private ActReader open(long id, String issueNumber, boolean preview) throws Exception {
        Intent intent = new Intent().putExtra("id", id).putExtra("preview", preview)
                .putExtra("magazineTitle", "Svet").putExtra("magazineIssue", issueNumber).putExtra("retailer", "Kiosk Centar");
        final ActReader reader = Robolectric.buildActivity(ActReader.class, intent).setup().get();
        // A refused issue finishes the activity without setting an adapter, so waiting only for
        // the adapter would time out.
        AppRun.waitFor(() -> pager(reader).getAdapter() != null || reader.isFinishing());
        return reader;
    }

    private static ViewPager pager(ActReader reader) {
        return (ViewPager) reader.findViewById(R.id.pager);
    }

    private static WebView currentPage(ActReader reader) {
        ViewPager pager = pager(reader);
        // The adapter returns the page fragment for the current pager position, and that
        // fragment's root view is the WebView.
        return (WebView) ((AdapterReaderIssues) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    @Test
    public void issueOpensWithReplicaPagesAndPagingUpdatesTheSubtitle() throws Exception {
        ActReader reader = open(101, "1/2026", false);
        ViewPager pager = pager(reader);
        assertEquals(4, pager.getAdapter().getCount());
        // The subtitle is the issue number followed by the one-based page number and the page
        // count.
        assertEquals("1/2026 (1/4)", reader.getSupportActionBar().getSubtitle().toString());
        String html = shadowOf(currentPage(reader)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("onClick=\"WAI.email('editors@svet.example');\""));
        assertTrue(shadowOf(currentPage(reader)).getJavascriptInterface("WAI") instanceof JSInterfaceReader);

        pager.setCurrentItem(2);
        // Moving to index 2 shows page 3 of 4.
        assertEquals("1/2026 (3/4)", reader.getSupportActionBar().getSubtitle().toString());
        // A limit of 2 keeps two pages on each side of the current one alive.
        assertEquals(2, pager.getOffscreenPageLimit());
        // After paging to index 2, the tracker's screen name starts with the issue id and the name
        // of the article on that page.
        assertEquals("101_Coast/1", ((App) reader.getApplication()).getTracker(App.TrackerName.APP_TRACKER).get("&cd"));
    }

    @Test
    public void recreatedReaderLoadsTheSameIssueWithItsTitles() throws Exception {
        Intent intent = new Intent().putExtra("id", 102L).putExtra("preview", true)
                .putExtra("magazineIssue", "2/2026").putExtra("retailer", "Kiosk Centar");
        ActivityController<ActReader> controller = Robolectric.buildActivity(ActReader.class, intent).setup();
        AppRun.waitFor(() -> pager(controller.get()).getAdapter() != null);
        // recreate destroys the activity and rebuilds it from the same intent. The issue is
        // requested again, so the test waits a second time.
        controller.recreate();
        AppRun.waitFor(() -> pager(controller.get()).getAdapter() != null || controller.get().isFinishing());
        assertEquals(2, pager(controller.get()).getAdapter().getCount());
        // The title shows the retailer extra; this intent carries no magazineTitle at all.
        assertEquals("Kiosk Centar", controller.get().getSupportActionBar().getTitle().toString());
        // The subtitle count is 12 while the pager holds 2 pages, so the count comes from the
        // issue rather than from the preview's pages.
        assertEquals("2/2026 (1/12)", controller.get().getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void previewOpensTheTeaserAsReflowPages() throws Exception {
        // In preview the reader loads the teaser: two reflow pages whose HTML body begins with the
        // article heading.
        ActReader reader = open(102, "2/2026", true);
        assertEquals(2, pager(reader).getAdapter().getCount());
        assertEquals("2/2026 (1/12)", reader.getSupportActionBar().getSubtitle().toString());
        String html = shadowOf(currentPage(reader)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<body><h1>Islands</h1>"));
    }

    @Test
    public void refusedIssueShowsTheServersReasonAndCloses() throws Exception {
        ActReader reader = open(103, "1/2026", false);
        // The stub refuses issue 103, so the reader shows the server's message and finishes
        // instead of showing pages.
        assertTrue(reader.isFinishing());
        assertEquals("This issue has not been bought.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void articleListJumpsToTheArticlesFirstPage() throws Exception {
        ActReader reader = open(101, "1/2026", false);
        // The articles menu item becomes visible once the issue has loaded.
        assertTrue(reader.menuItemArticle.isVisible());
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_articles));
        View holder = reader.findViewById(R.id.articles_holder);
        assertEquals(View.VISIBLE, holder.getVisibility());

        ListView articles = (ListView) reader.findViewById(R.id.articles_list);
        // Paging to index 3 selects article row 1, so the list follows the pager.
        pager(reader).setCurrentItem(3);
        assertEquals(1, articles.getSelectedItemPosition());
        View row = articles.getAdapter().getView(1, null, articles);
        assertEquals("Coast", ((TextView) row.findViewById(R.id.txtArticleName)).getText().toString());
        // Clicking the row passes its articleID as the id. The reader then moves to that article's
        // first page, index 2, and hides the list.
        articles.performItemClick(row, 1, articles.getAdapter().getItemId(1));
        AppRun.waitFor(() -> pager(reader).getCurrentItem() == 2);
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void pageMarkersCallTheReader() throws Exception {
        ActReader reader = open(101, "1/2026", false);
        JSInterfaceReader wai = (JSInterfaceReader) shadowOf(currentPage(reader)).getJavascriptInterface("WAI");

        // Each WAI call starts an activity that the shadow records, and getNextStartedActivity
        // takes them in order.
        wai.url("http://localhost:18089/site/about");
        assertEquals("http://localhost:18089/site/about", shadowOf(reader).getNextStartedActivity().getDataString());
        wai.email("editors@svet.example");
        Intent email = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("editors@svet.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        wai.video("youtube", "aqz-KE-bpKQ");
        // With no activity check, a youtube video is opened through the vnd.youtube scheme with
        // the video id.
        assertEquals("vnd.youtube:aqz-KE-bpKQ", shadowOf(reader).getNextStartedActivity().getDataString());
        wai.video("vimeo", "http://localhost:18089/video.mp4");
        // For other services the embed value itself is opened as the URL.
        assertEquals("http://localhost:18089/video.mp4", shadowOf(reader).getNextStartedActivity().getDataString());
        // Without the YouTube app the video opens in a browser.
        shadowOf(reader.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no app resolves fails. The test
        // registers only a browser for the youtu.be link, and the reader is expected to open that
        // link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(reader.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/aqz-KE-bpKQ")).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        wai.video("youtube", "aqz-KE-bpKQ");
        assertEquals("http://youtu.be/aqz-KE-bpKQ", shadowOf(reader).getNextStartedActivity().getDataString());
        // Reset so that later starts in this test are not checked against the package manager.
        shadowOf(reader.getApplication()).checkActivities(false);

        // The arguments arrive as strings: page index 1 and marker 0, which is the gallery marker
        // that galleryPagesThroughTheMarkersImages reads from the second page.
        wai.gallery("1", "0");
        Intent gallery = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActGallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) gallery.getSerializableExtra("images")).size());

        pager(reader).setCurrentItem(3);
        // Page numbers from markers are one-based, so page 1 moves the pager to index 0.
        wai.jumpToPage(1);
        AppRun.waitFor(() -> pager(reader).getCurrentItem() == 0);
        wai.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsOfTheCurrentPagesArticleAreListed() throws Exception {
        ActReader reader = open(101, "1/2026", false);
        pager(reader).setCurrentItem(2);
        // The comments item uses the article of the current page, and page index 2 belongs to the
        // article with id 1002.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_comments));
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActComments.class.getName(), intent.getComponent().getClassName());
        assertEquals(1002L, intent.getLongExtra("id", -1));

        // The captured intent is started by hand to check the comments screen against the stub's
        // answer.
        ActComments comments = Robolectric.buildActivity(ActComments.class, intent).setup().get();
        final ListView list = (ListView) comments.findViewById(R.id.comments_list);
        AppRun.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ivana", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("I took the same road last summer.", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void commentsItemDoesNothingWhileTheIssueIsLoading() {
        // Calling only create() leaves the issue unloaded, and there is no wait for the backend.
        ActReader reader = Robolectric.buildActivity(ActReader.class, new Intent().putExtra("id", 101L)).create().get();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.ic_comments));
        // With no loaded issue there is no article whose comments could be opened, so nothing
        // starts.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void galleryPagesThroughTheMarkersImages() throws Exception {
        ActReader reader = open(101, "1/2026", false);
        // The images are read straight from the loaded issue, from the first marker on the second
        // page.
        ArrayList<EntityIssuePageMarkersGalleryImage> images = reader.issue.pages.get(1).markers.get(0).images;
        // The list is handed over as a Serializable extra under "images", the same key the
        // reader's gallery intent uses.
        ActGallery gallery = Robolectric.buildActivity(ActGallery.class, new Intent().putExtra("images", images)).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
        // Two images give two pager pages.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
    }
}
