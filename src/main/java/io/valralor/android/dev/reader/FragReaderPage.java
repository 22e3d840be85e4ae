/*
 * Fragment that renders one reader page in a JavaScript-enabled WebView. It decodes the page from
 * its JSON argument and builds the HTML with either the reflow or the replica generator. Touches
 * on the WebView are reported to the hosting activity through OnFragmentInteractionListener.
 */
package io.valralor.android.dev.reader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.Gson;

import io.valralor.android.dev.reader.Entities.EntityIssuePage;
import io.valralor.android.svet.R;

/**
 * One page of the reader: a WebView showing the page's generated HTML, with JSInterfaceReader as
 * WAI for the page's markers. Its arguments come from AdapterReaderIssues.addPage.
 */
public class FragReaderPage extends Fragment {

    private OnFragmentInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement OnFragmentInteractionListener; any other host fails
        // here with a ClassCastException.
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = (WebView) inflater.inflate(R.layout.fragment_reader_page, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page HTML calls methods on this object under the name WAI, as in the WAI.url(...)
        // handlers the marker generator writes.
        webView.addJavascriptInterface(new JSInterfaceReader(getActivity()), "WAI");
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.onWebviewInteraction();
                // Returning false leaves the event to the WebView, so scrolling and marker clicks
                // still work after the listener is told.
                return false;
            }
        });

        Bundle args = getArguments();
        int pageNumber = args.getInt("pageNumber");
        EntityIssuePage page = new Gson().fromJson(args.getString("pageJSON"), EntityIssuePage.class);
        String html;
        // A non-zero reflow argument picks the reflow layout with the shared head. Otherwise the
        // replica generator lays out the page for the given width and height.
        if (args.getInt("reflow") != 0) {
            html = GeneratorPageReflow.getHTML(pageNumber, args.getString("commonHead"), page);
        } else {
            html = GeneratorPageReplica.getHTML(pageNumber, page, args.getInt("width"), args.getInt("height"));
        }
        // Using the asset folder as the base URL lets relative references in the generated HTML
        // resolve to files bundled with the app.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        return webView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to an activity it has left.
        listener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onWebviewInteraction();
    }
}
