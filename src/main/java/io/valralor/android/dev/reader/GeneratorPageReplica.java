/*
 * Builds the HTML document for a replica page: a fixed-size page image shown over a thumbnail, two
 * half-width tap cells, and the page's markers from GeneratorMarker. Markers start hidden by CSS
 * and appear once the thumbnail loads, and the full image's load then hides the thumbnail. Values
 * from the page entity pass through jsArg or attr before they enter script or attributes.
 */
package io.valralor.android.dev.reader;

import io.valralor.android.dev.reader.Entities.EntityIssuePage;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarker;

import java.util.ArrayList;

public class GeneratorPageReplica {

    private static final String TAG = "GenPageReplica";

    public static String getHTML(int pageNumber, EntityIssuePage page, int pageWidth, int pageHeight){
        // The page is split into left and right cells #c1 and #c2 of half the width; for example,
        // 1536 gives two 768px cells, and integer division drops an odd pixel.
        int cellWidth = pageWidth / 2;

        String html = "<html><head><meta name=\"viewport\" content=\"width=" + pageWidth + "\" />"
                + "<style>"
                + "body{width:"+ pageWidth + "px;height:" + pageHeight + ";margin:0;padding:0;background-color:#DDDDDD;}"
                + ".pageImg{position:absolute;left:0;top:0;width:"+ pageWidth + "px;height:" + pageHeight + "px;}"
                + ".marker{position:absolute;visibility:hidden;}"
                + ".marker-background-visible{background:rgba(226,226,226,0.3);}"
                + ".markerImg {position:absolute;}"
                + ".markerOverlay {position:absolute;}"
                + "#c1{position:absolute;top:0px;left:0;width:" + cellWidth + "px;height:" + pageHeight + "px;}"
                + "#c2{position:absolute;top:0px;left:" + cellWidth + ";width:"+ cellWidth + "px;height:" + pageHeight + "px;}"
                + " </style></head>"
                + "<body>"
                + "<div id='page'>"
                + "<img src=\"" + attr(page.thumbUrl) + "\" class=\"pageImg\" id=\"pageThumb\" onload=\"thumbLoaded();\"/>"
                + "<img src=\"" + attr(page.fileUrl) + "\" class=\"pageImg\" onload=\"imageLoaded();\"/>";

        // On ad pages, both halves open the same ad link.
        if (page.isAd == 1){
            String adClick = "WAI.url('" + jsArg(page.adLink) + "')";
            html += "<div id='c1' onClick=\"" + adClick +"\"></div><div id='c2' onClick=\"" + adClick +"\"></div>";
        } else {
            html += "<div id='c1'></div><div id='c2'></div>";
        }
        html += getAllMarkersHtml(pageNumber, page.markers);

        // thumbLoaded flips the .marker rule's visibility in every stylesheet instead of touching
        // each div, so all markers appear together once the thumbnail is ready.
        html += "</div>"
                + "<script>"
                + "function imageLoaded() {"
                + "   document.getElementById('pageThumb').style.visibility = 'hidden';"
                + "}"
                + "function thumbLoaded() {"
                + "   var ss = document.styleSheets;"
                + "   for (var i=0; i<ss.length; i++) {"
                + "       var rules = ss[i].cssRules || ss[i].rules;"
                + "       for (var j=0; j<rules.length; j++) {"
                + "           if (rules[j].selectorText === \".marker\") {"
                + "               rules[j].style.visibility = \"visible\";"
                + "           }"
                + "       }"
                + "   }"
                + "}"
                + "</script>"
                + "</body>"
                +"</html>";

        return html;
    }

    private static String getAllMarkersHtml(int pageNumber, ArrayList<EntityIssuePageMarker> markers){
        String html = "";

        if (markers != null) {
            int markersCnt = markers.size();

            // Index i is handed to GeneratorMarker as the position that gallery markers pass back.
            for (int i = 0; i <= markersCnt - 1; i++) {
                EntityIssuePageMarker marker = markers.get(i);

                html += GeneratorMarker.getHTMLmarker(pageNumber, i, marker);
            }
        }

        return html;
    }

    /**
     * Escapes the ad link for the single-quoted JavaScript string inside the onClick attribute,
     * with the same rules as GeneratorMarker.jsArg.
     */
    private static String jsArg(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\x27"); break;
                case '"': sb.append("\\x22"); break;
                case '&': sb.append("\\x26"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case 0x2028: sb.append("\\u2028"); break;
                case 0x2029: sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * HTML attribute escaping for the image URLs, with & handled first so later entities stay
     * intact.
     */
    private static String attr(Object value) {
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&#39;");
    }
}
