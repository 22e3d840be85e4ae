/*
 * Shows a storefront list of magazine issues fetched from the backend, with a header banner, and
 * lets the user open an issue in the reader or in a details dialog. onCreate starts a POST via
 * loadStorefrontData, and the response is parsed by Gson into the storefront field. Issues outside
 * the supported app-version range are then dropped, the list adapter is rebuilt and the header
 * image is loaded. When the storefront is multi-issue, filters are fetched and the filter menu
 * item is revealed. The details and filter dialogs report back through onActivityResult, which
 * reloads the storefront; ActMain's filterJSON, filters and multiIssue fields carry filter state
 * between the activity and this fragment.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.storefront.Entities.EntityFilterItem;
import io.valralor.android.dev.storefront.Entities.EntityStorefront;
import io.valralor.android.dev.storefront.Entities.EntityStorefrontIssue;
import io.valralor.android.dev.utils.Strings;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.svet.R;

import java.util.HashMap;
import java.util.Iterator;

public class FragStorefront extends Fragment implements AbsListView.OnItemClickListener, AbsListView.OnItemLongClickListener {
    private OnFragmentInteractionListener listener;
    /**
     * Request codes passed to setTargetFragment so onActivityResult can tell which dialog
     * returned; 2174 is the issue details dialog and 2175 the filters dialog.
     */
    private static final int ISSUE_DETAILS_DIALOG_REQUEST_ID = 2174;
    private static final int FILTERS_DIALOG_REQUEST_ID = 2175;
    private static final String TAG = "FragStorefront";
    private SwipeRefreshLayout swipeView;
    private AbsListView listView;
    private ListAdapter adapter;
    private Downloader downloader;
    private static final String STOREFRONT_METHOD = "getStorefront";
    /**
     * Last parsed storefront; its issues list is indexed by the same positions as the list rows.
     */
    private EntityStorefront storefront;
    private ImageView imageStorefrontHeader;
    /**
     * Source of the header image last handed to Glide, so a refresh with the same source does not
     * reload it.
     */
    private String previousStorefrontHeaderSrc = null;
    private MenuItem menuItemFilter;

    public static FragStorefront newInstance() {
        return new FragStorefront();
    }

    public FragStorefront() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        downloader = Downloader.getInstance(getActivity().getApplicationContext());
        // The request goes out before onCreateView runs, and its callbacks use swipeView and
        // listView, which are assigned there.
        loadStorefrontData();
    }

    public void loadStorefrontData() {
        ActMain activity = (ActMain) getActivity();
        String url = (getResources().getString(R.string.url_backend)) + STOREFRONT_METHOD;
        // The query string comes from App.screenURLparams, so every storefront request carries it.
        url += "?" +  App.screenURLparams;
        HashMap<String, String> postParams = new HashMap<>();
        // The filter is sent only when the activity holds one; otherwise the body has no filter
        // entry.
        if ( activity.filterJSON != null )
            postParams.put("filter", activity.filterJSON);
        ProtectedRequest sReq = new ProtectedRequest<>(url, Request.Method.POST, null, postParams,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        // The spinner is cleared on both success and error, ending a
                        // pull-to-refresh either way.
                        swipeView.setRefreshing(false);
                        if (response.result != null) {
                            parseStorefrontData(response.result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "response error: " + error.toString());
                        swipeView.setRefreshing(false);
                    }
                });
        downloader.add(sReq);
    }

    // removes issues whose app version is outside the supported range
    private void preprocessIssues() {
        int minVersion = getResources().getInteger(R.integer.app_version_min);
        int maxVersion = getResources().getInteger(R.integer.app_version_max);
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<EntityStorefrontIssue> iterator = storefront.issues.iterator();
        while (iterator.hasNext()) {
            EntityStorefrontIssue issue = iterator.next();
            // Both bounds are inclusive: with a min of 3 and a max of 5, an issue at version 5 is
            // kept and one at version 6 is removed.
            if (issue.appVersion >= minVersion && issue.appVersion <= maxVersion)
                continue;
            iterator.remove();
        }
    }

    private void setStorefrontHeader() {
        try {
            // Nothing loads when the source is null or Strings.compare matches it to the previous
            // source; if storefrontHeader itself is null, the dereference throws and the catch
            // only logs it.
            if ( storefront.storefrontHeader.src != null && !Strings.compare(previousStorefrontHeaderSrc, storefront.storefrontHeader.src) ) {
                previousStorefrontHeaderSrc = storefront.storefrontHeader.src;
                Glide.with(getActivity()).load(storefront.storefrontHeader.src).into(imageStorefrontHeader);
            }
        } catch ( Exception e ) {
            Log.e(TAG, "error storefront header " + e.toString());
        }
    }

    private void parseStorefrontData(JsonElement je) {
        try{
            Gson gson = new Gson();
            storefront = gson.fromJson(je, EntityStorefront.class);
            if ( storefront != null ) {
                // Filtering must happen before the adapter is built so that row positions match
                // indexes into storefront.issues, which onItemClick and displayDetails rely on.
                preprocessIssues();
                adapter = new AdapterStorefrontIssues(getActivity(), storefront.issues);
                listView.setAdapter(adapter);
                setStorefrontHeader();

                // is multi-issue ?
                if ( storefront.multiIssue > 0 ) {
                    // is multi-issue, check filters!
                    ((ActMain)getActivity()).multiIssue = true;
                    // The activity flag is read by onCreateOptionsMenu, while the menu item itself
                    // becomes visible only once parseFilters succeeds.
                    getFilters();
                }
            }
            else {
                Log.e(TAG, "storefront data IS NULL !");
            }
        } catch ( Exception e ) {
            // Any exception, including Gson parse failures and view errors, is only logged,
            // leaving the previous list on screen.
            Log.e(TAG, "json error: " + e.toString());
        }
    }

    public void getFilters() {
        Log.e(TAG, "getFilters");
        String url = (getResources().getString(R.string.url_backend)) + "getFilter";
        // Plain GET with no parameters; unlike the storefront request, it does not send the
        // current filter.
        ProtectedRequest sReq = new ProtectedRequest<>(url, Request.Method.GET, null, null,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        // A missing result is treated as a server error whose code is turned into
                        // a toast message.
                        if ( response.result == null )
                            Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        else {
                            parseFilters(response.result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "error message: " + CommError.volleyErrorToString(error));
                        Toast.makeText(App.getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    }
                });
        downloader.add(sReq);
    }

    private void parseFilters(JsonElement resultElement) {
        try{
            Gson gson = new Gson();
            ((ActMain)getActivity()).filters = gson.fromJson(resultElement, EntityFilterItem[].class);
            Log.e( TAG , "filters count: " + ((ActMain)getActivity()).filters.length);
            // The filter item is shown only after a successful parse; a failure leaves it as it
            // was.
            menuItemFilter.setVisible(true);
        } catch ( Exception e ) {
            Log.e(TAG, "json error: " + e.toString() + " " + e.getLocalizedMessage() + " " + e.getStackTrace().toString() );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storefront, container, false);
        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // Long press is wired only when the storefront_longpress resource is true; otherwise the
        // only way to reach details is tapping a non-downloadable issue.
        if (getResources().getBoolean(R.bool.storefront_longpress))
            listView.setOnItemLongClickListener(this);
        swipeView = (SwipeRefreshLayout)view.findViewById(R.id.swipe);
        swipeView.setColorScheme(android.R.color.holo_orange_dark, android.R.color.holo_orange_light);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses loadStorefrontData, whose callbacks turn the spinner off
                // again.
                swipeView.setRefreshing(true);
                loadStorefrontData();
            }
        });
        imageStorefrontHeader = (ImageView)view.findViewById(R.id.storefrontHeader);
        imageStorefrontHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tapping the banner opens its href with ACTION_VIEW; a missing storefront or
                    // no activity to handle the URI throws, and the catch logs it.
                    if ( storefront.storefrontHeader != null && storefront.storefrontHeader.href != null ) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storefront.storefrontHeader.href));
                        getActivity().startActivity(intent);
                    }
                } catch ( Exception ex ) {
                    Log.e( TAG, "Error on storefrontheader click: " + ex.getMessage());
                }
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id comes from the adapter while the issue comes from storefront.issues by the same
        // position, so both must list issues in the same order.
        long itemID = adapter.getItemId(position);
        EntityStorefrontIssue issue = storefront.issues.get(position);
        // Downloadable issues open the reader with the id and title extras; others open the
        // details dialog instead.
        if (issue.canDownload) {
            Intent intent = new Intent(getActivity(), ActReader.class);
            intent.putExtra("id", itemID);
            intent.putExtra("magazineTitle", issue.magazineTitle);
            intent.putExtra("magazineIssue", issue.magazineIssueNumber);
            intent.putExtra("retailer", issue.retailer);
            startActivity(intent);
        }
        else {
            displayDetails(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        displayDetails(position);
        // Returning true consumes the long press so it is not also handled as a normal click.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A RESULT_OK from either dialog triggers a full reload; the storefront request then sends
        // whatever ActMain.filterJSON holds at that moment.
        if ( requestCode == ISSUE_DETAILS_DIALOG_REQUEST_ID && resultCode == Activity.RESULT_OK ) {
            loadStorefrontData();
        }
        if ( requestCode == FILTERS_DIALOG_REQUEST_ID && resultCode == Activity.RESULT_OK ) {
            // apply filters and reload
            loadStorefrontData();
        }
    }

    private void displayDetails(int position) {
        // Any fragment already tagged "dialog" is removed first so only one details dialog is
        // shown; adding to the back stack lets Back dismiss it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = FragIssueDetails.newInstance();
        // Setting the target lets the dialog deliver its result to onActivityResult with request
        // code 2174.
        newFragment.setTargetFragment(this, ISSUE_DETAILS_DIALOG_REQUEST_ID);
        Bundle args = new Bundle();
        EntityStorefrontIssue issue = storefront.issues.get(position);
        // The dialog gets a copy of the issue's fields as arguments rather than a reference to the
        // entity.
        args.putLong("id", issue.magazineIssueUDID );
        args.putString("title", issue.magazineTitle);
        args.putString("issue", issue.magazineIssueNumber);
        args.putString("thumb", issue.frontPageURL);
        args.putString("price", issue.price);
        args.putString("currency", issue.currency);
        args.putString("retailer", issue.retailer);
        args.putBoolean("hasTeaser", issue.hasTeaser);
        args.putBoolean("canDownload", issue.canDownload);
        newFragment.setArguments(args);
        newFragment.show(ft, "dialog");
    }

    public void setEmptyText(CharSequence emptyText) {
        // The text is set only when the list's empty view is a TextView; any other empty view is
        // left unchanged.
        View emptyView = listView.getEmptyView();
        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onStorefrontItemInteraction(String id);
    }

    public void onSelectedFilters() {
        Log.e(TAG, "SelectedFilters");
    }

    private void sendScreenView() {
        // Get tracker.
        Tracker appTracker = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        // Set screen name.
        appTracker.setScreenName("Storefront");
        // Send a screen view.
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        sendScreenView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.storefront, menu);
        // hide the filter unless this is a multi-issue storefront
        menuItemFilter = menu.findItem(R.id.action_filter);
        ActMain activity = (ActMain)getActivity();
        // The item starts hidden unless a multi-issue storefront has already been seen; if the
        // menu is built before the response arrives, parseFilters reveals it later.
        if ( !activity.multiIssue ) {
            menuItemFilter.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == R.id.action_filter ) {
            openFilters();
        }
        // The filter action still falls through to super, so its result is returned rather than
        // true.
        return super.onOptionsItemSelected(item);
    }

    private void openFilters() {
        // Same dialog pattern as displayDetails, but under the "filters" tag and request code
        // 2175, with an empty arguments bundle.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("filters");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = FragFilters.newInstance();
        newFragment.setTargetFragment(this, FILTERS_DIALOG_REQUEST_ID);
        Bundle args = new Bundle();

        newFragment.setArguments(args);
        newFragment.show(ft, "filters");
    }
}
