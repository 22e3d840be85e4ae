/*
 * Shows one magazine issue as swipeable pages. onCreate reads the catalog ID, the preview flag and
 * the titles from the launching intent or from saved state, and builds the pager. It then calls
 * loadIssueData, which fetches the issue from the backend and hands the JSON result to
 * parseIssueData. That method fills the page adapter, tags each page with its article index and
 * its page within the article, and only then attaches the adapters. Page changes update the
 * subtitle, grow the pager's offscreen cache, highlight the current article in the side list and
 * send a screen view, and all of these read the shared issue field.
 */
package io.valralor.android.dev.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.comments.ActComments;
import io.valralor.android.dev.reader.Entities.EntityIssue;
import io.valralor.android.dev.reader.Entities.EntityIssuePage;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.svet.R;

public class ActReader extends AppCompatActivity
        implements FragReaderPage.OnFragmentInteractionListener {

    /**
     * The offscreen page limit starts at 1, and each page selection raises it by one up to this
     * cap in replica mode, so after four page changes five pages on each side are kept; reflow
     * mode stops at REFLOW_CACHE_PAGE_LIMIT.
     */
    private static final int CACHE_PAGE_LIMIT = 5;
    private static final int REFLOW_CACHE_PAGE_LIMIT = 2;

    private static final String TAG = "ActReader";
    private static final String GET_ISSUE_METHOD = "getIssue";
    private static final String GET_PREVIEW_METHOD = "getTeaserIssue";

    private long catalogID;
    private boolean preview;
    private String magazineTitle;
    private String magazineIssue;
    private String retailer;
    private ActionBar actionBar;

    private Downloader downloader;

    private AdapterReaderIssues pageAdapter = null;
    private ViewPager pager = null;

    private LinearLayout articlesHolder;
    private AbsListView articlesListView;
    private ListAdapter articles;

    /**
     * Parsed issue, null until parseIssueData runs; setSubtitle, highlightArticle, sendScreenView
     * and the menu handlers all index into its pages and articles lists.
     */
    public EntityIssue issue;
    /**
     * Copied from the issue; a non-zero value means reflow mode, which selects the smaller cache
     * cap.
     */
    public int isReflow;
    /**
     * Total shown in the subtitle: the issue's numberOfPages when it is positive, otherwise the
     * count of pages received.
     */
    public int pagesCnt;

    /**
     * Holds an article ID, not a list index, and is written by highlightArticle.
     */
    private int previousSelectedArticle = -1;

    MenuItem menuItemArticle;

    /**
     * Any exception during parsing or view setup lands in the catch below, which closes the reader
     * with an error toast.
     */
    private void parseIssueData(JsonElement resultElement){
        try {
            Gson gson = new Gson();
            this.issue = gson.fromJson(resultElement, EntityIssue.class);

            if (issue != null) {

                this.isReflow = issue.isReflow;
                Log.e(TAG, "Pages: " + issue.pages.size());

                int articleCnt = issue.articles.size();

                // menuItemArticle is only assigned in onPrepareOptionsMenu. When the response
                // arrives before the menu is prepared, onPrepareOptionsMenu shows the item.
                if (articleCnt > 1 && menuItemArticle != null) {
                    // if there are more than 1 article then show blind article icon
                    menuItemArticle.setVisible(true);
                }

                Log.e(TAG, "Articles: " + issue.articles.size());

                // currentPage = page counter within the current article
                // currentArticle = index of articles to start searching from
                int currentArticle = 0;
                int previousArticle = -1;
                int currentPage = 0;

                // Walks the pages in order, adding a fragment for each and matching it to an
                // article. The article search resumes at the last matched article index, so
                // articles are expected in page order, and a page whose article lies earlier in
                // the list is not tagged. Example: page article IDs 7, 7, 9 with articles [7, 9]
                // give positions 0, 0, 1 and article pages 1, 2, 1.
                for (int i = 0; i < issue.pages.size(); i++) {
                    pageAdapter.addPage(i, issue.screenWidth, issue.screenHeight, issue.isReflow, issue.head, issue.pages.get(i));

                    for (int j = currentArticle; j < articleCnt; j++) {

                        if (issue.pages.get(i).articleID != issue.articles.get(j).articleID) {
                            continue;
                        }
                        issue.pages.get(i).articlePosition = j;

                        // Consecutive pages of the same article count up; a different article
                        // restarts the count at 1.
                        if (previousArticle == j) {
                            ++currentPage; // is continuing the same article
                        } else {
                            //new article
                            previousArticle = j;
                            currentPage = 1;
                            currentArticle = j;
                        }

                        issue.pages.get(i).articlePage = currentPage;
                        break;
                    }
                }

                if (issue.numberOfPages > 0) {
                    this.pagesCnt = issue.numberOfPages;
                } else {
                    this.pagesCnt = issue.pages.size();
                }

                // Subtitle for the first page; an issue with no pages throws here, and the catch
                // closes the activity.
                setSubtitle(1);

                // The adapter is attached only after every page is added, so the pager reads the
                // final count without a data-change notification.
                pager.setAdapter(pageAdapter);
                this.articles = new AdapterReaderArticles(this, issue.articles);
                articlesListView.setAdapter(articles);

                // send screen view
                sendScreenView(0);

            } else {
                Log.e(TAG,"issue data IS NULL !");
                closeWithErrorLoading();
            }
        }catch (Exception err){
            Log.e(TAG,"json error: " + err.toString());
            closeWithErrorLoading();
        }
    }

    /**
     * Takes a 1-based page number and converts it to the pager's 0-based index; posting to the UI
     * thread lets callers that are off that thread use it. Example: 5 selects item 4 without
     * animation.
     */
    public void jumpToPage(final int id){
        runOnUiThread(new Runnable() {
            public void run() {
                pager.setCurrentItem(id - 1, false); //smoothScroll = false
            }
        });
    }

    private void closeWithErrorLoading(){
        Toast.makeText(getApplicationContext(), R.string.error_loading_issue, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Builds backend URL + method + "/" + catalogID + "?" + screen params; for example, preview
     * off and ID 42 gives ...getIssue/42?..., and the request is then queued on the shared
     * downloader.
     */
    private void loadIssueData(){
        String url = getResources().getString(R.string.url_backend);


        if (preview){
            url += GET_PREVIEW_METHOD;
        } else {
            url += GET_ISSUE_METHOD;
        }
        url +=   "/" + catalogID;
        url += "?" + App.screenURLparams;

        Log.e(TAG, url);

        ProtectedRequest sReq = new ProtectedRequest( url
            , Request.Method.GET
            , null
            , null
            , new Response.Listener<EntityJsonRpcResponse>() {
            @Override
            public void onResponse(EntityJsonRpcResponse response) {
                // A response with no result carries an error whose code is turned into the toast
                // text, and the reader closes.
                if (response.result == null) {
                    Toast.makeText(getApplicationContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    parseIssueData(response.result);
                }
            }
        }
            , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                // Network or HTTP failures also show a message and close the reader.
                Toast.makeText(getApplicationContext(), CommError.volleyErrorToString(err), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        );

        downloader.add(sReq);
    }

    /**
     * page is 1-based; the subtitle shows that page's printed pageNumber, not its position, over
     * pagesCnt.
     */
    private void setSubtitle(int page){
        int pageNo = this.issue.pages.get(page - 1).pageNumber;
        actionBar.setSubtitle(magazineIssue + " (" + pageNo + "/" + this.pagesCnt + ")");
    }

    private void initArticles(){
        articlesHolder = (LinearLayout) findViewById(R.id.articles_holder);
        articlesListView =  (AbsListView) findViewById(R.id.articles_list);
        articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                view.setSelected(true);

                // The row id is compared with page article IDs, so the list adapter's item ids
                // must be article IDs. The first matching page index is passed on as a 1-based
                // number, and the panel is hidden even when no page matches.
                int firstPageOfArticle = -1;
                int pageCnt = issue.pages.size();

                for (int i = 0; i < pageCnt; i++){
                    EntityIssuePage page = issue.pages.get(i);
                    if (page.articleID == id) {
                        firstPageOfArticle = i;
                        break;
                    }
                }

                if (firstPageOfArticle != -1){
                    jumpToPage(firstPageOfArticle + 1);
                }

                hideArticles();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);

        actionBar = getSupportActionBar();

        initArticles();

        // Stays -1 when the activity is started without extras.
        catalogID = -1;

        // A fresh start reads the intent, while a recreated activity restores the same keys
        // written in onSaveInstanceState. The issue itself is not saved, so it is fetched again
        // below in both cases.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                catalogID = getIntent().getExtras().getLong("id");
                preview = getIntent().getExtras().getBoolean("preview");
                magazineTitle = getIntent().getExtras().getString("magazineTitle");
                retailer = getIntent().getExtras().getString("retailer");

                // The retailer name, when present, replaces the magazine title.
                if (retailer == null){
                    actionBar.setTitle(magazineTitle);
                } else {
                    actionBar.setTitle(retailer);
                }

                magazineIssue = getIntent().getExtras().getString("magazineIssue");
                actionBar.setSubtitle(magazineIssue);
            }
        }else{
            Log.e(TAG,"savedInstance is not null");
            catalogID = savedInstanceState.getLong("id");
            preview = savedInstanceState.getBoolean("preview");
            magazineTitle = savedInstanceState.getString("magazineTitle");
            retailer = savedInstanceState.getString("retailer");
            magazineIssue = savedInstanceState.getString("magazineIssue");
            actionBar.setTitle(retailer == null ? magazineTitle : retailer);
            actionBar.setSubtitle(magazineIssue);
        }

        downloader = Downloader.getInstance(this);

        pageAdapter = new AdapterReaderIssues(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);

        pager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        // i is 0-based, while setSubtitle expects a 1-based page.
                        setSubtitle(i + 1);

                        int cachePages = pager.getOffscreenPageLimit();

                        if (isReflow != 0 ) {
                            // keep cache limit in range for reflow mode
                            if (cachePages < REFLOW_CACHE_PAGE_LIMIT) {
                                pager.setOffscreenPageLimit(cachePages + 1);
                            }
                        } else {
                            // keep the cache limit in range for replica mode
                            if (cachePages < CACHE_PAGE_LIMIT) {
                                pager.setOffscreenPageLimit(cachePages + 1);
                            }
                        }

                        highlightArticle();

                        // send screen view
                        sendScreenView(i);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });
        // Initial cache size; onPageSelected grows it from here.
        pager.setOffscreenPageLimit(1);
        loadIssueData();
    }

    /**
     * Acts only while the article panel is shown: it finds the list index of the current page's
     * article by ID and selects it. requestFocusFromTouch comes first so the selection is drawn in
     * touch mode.
     */
    private void highlightArticle(){
        if (articlesHolder.getVisibility() == View.VISIBLE){

            int pageID = pager.getCurrentItem();
            int articleID = issue.pages.get(pageID).articleID;

            int cntArticles = issue.articles.size();

            for (int i = 0; i < cntArticles; i++){
                int articleFromList = issue.articles.get(i).articleID;
                if (articleFromList == articleID) {
                    articlesListView.requestFocusFromTouch();
                    articlesListView.setSelection(i);
                    previousSelectedArticle = articleID;

                    break;
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu){

        // Menu items are addressed by position, so their order in R.menu.reader matters: item 0 is
        // hidden when comments are not allowed, and item 1 is the article toggle.
        if (!getResources().getBoolean(R.bool.comments_allowed)) {
            menu.getItem(0)
                .setVisible(false);
        }
        // Kept so parseIssueData can reveal the item if the issue arrives later; it is shown here
        // when the issue is already loaded with more than one article.
        menuItemArticle = menu.getItem(1);
        if (issue != null && issue.articles.size() > 1) {
            menuItemArticle.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.reader, menu);

        return super.onCreateOptionsMenu(menu);
    }

    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "URL + SOMETHING");

        return intent;
    }

    private void showArticles(){
        articlesHolder.setVisibility(View.VISIBLE);
        highlightArticle();
    }

    private void hideArticles(){
        articlesHolder.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Toggles the article panel; showing it also highlights the current article.
        if (id == R.id.ic_articles){
            if (articlesHolder.getVisibility() == View.GONE){
                showArticles();
            } else {
                hideArticles();
            }
        } else if (id == R.id.ic_comments && issue != null) {

            long articleId = issue.pages.get(pager.getCurrentItem())
                               .articleID;

            Intent intent = new Intent(this, ActComments.class);
            intent.putExtra("id", articleId);
            startActivity(intent);
        }



        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("id", catalogID);
        outState.putBoolean("preview", preview);
        outState.putString("magazineTitle", magazineTitle);
        outState.putString("retailer", retailer);
        outState.putString("magazineIssue", magazineIssue);
    }

    @Override
    public void onWebviewInteraction() {

    }

    /**
     * page is a 0-based pager index and relies on the articlePosition set in parseIssueData. The
     * screen name is catalogID_articleName/articlePage, for example 42_Intro/2 for the second page
     * of that article.
     */
    private void sendScreenView(int page){
        int articlePosition = issue.pages.get(page).articlePosition;

        String screenName = catalogID
                +  "_"
                + issue.articles.get(articlePosition).articleName
                + "/"
                + issue.pages.get(page).articlePage;

        Log.e(TAG, "screenName: " + screenName);

        Tracker appTracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        appTracker.setScreenName(screenName);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
