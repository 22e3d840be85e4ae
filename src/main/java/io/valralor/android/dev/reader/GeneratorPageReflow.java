/*
 * Builds the HTML document for a reflow page, with the issue-wide head and the page's own head
 * inside <head> and the page body inside <body>.
 */
package io.valralor.android.dev.reader;

import io.valralor.android.dev.reader.Entities.EntityIssuePage;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarker;

import java.util.ArrayList;

public class GeneratorPageReflow {

    private static final String TAG = "GenPageReflow";

    public static String getHTML(int pageNumber, String head, EntityIssuePage page){
        String html = "<html>"
                + "<head>"
                + head
                + page.head
                +"</head>"
                + "<body>"
                + page.body
                +"</body>"
                +"</html>";

        return html;
    }

    /**
     * Concatenates each marker's HTML, passing its list index as the position.
     */
    private static String getAllMarkersHtml(int pageNumber, ArrayList<EntityIssuePageMarker> markers){
        String html = "";

        if (markers != null) {
            int markersCnt = markers.size();

            for (int i = 0; i <= markersCnt - 1; i++) {
                EntityIssuePageMarker marker = markers.get(i);

                html += GeneratorMarker.getHTMLmarker(pageNumber, i, marker);
            }
        }

        return html;
    }
}
