/*
 * Turns one page marker into an HTML fragment for the page web view. The switch maps the marker
 * type to a WAI call for onClick and to an optional background image, small icon or play overlay.
 * The code after it wraps these in an absolutely positioned div sized from the marker's pixel box.
 * Types that leave click null, such as live_ads or unknown types, yield an empty string.
 */
package io.valralor.android.dev.reader;

import android.util.Log;

import io.valralor.android.dev.reader.Entities.EntityIssuePageMarker;

public class GeneratorMarker {

    private static final String TAG = "GenMarker";

    public static String getHTMLmarker(int pageNumber, int position, EntityIssuePageMarker marker){
        String markerHtml = "";
        String html = "";
        String click = null;
        String markerSmallImg = null;
        String markerOverlay = null;
        String backgroundUrl = null;
        boolean backgroundVisible = false;

        // Text values go through jsArg because they end up inside '...' within a double-quoted
        // onClick attribute.
        switch (marker.type) {
            case "banner":
                click = "url('" + jsArg(marker.link) + "')";
                backgroundUrl = marker.imageUrl;
                break;
            case "video":
                click = "video("
                        + "'" + jsArg(marker.service) + "'" + ","
                        + "'" + jsArg(marker.embed) + "'"
                        + ")";

                // Hidden video markers get a small icon; visible ones show the thumbnail with a
                // centred play overlay.
                if (marker.visible == 0) {
                    markerSmallImg = "file:///android_asset/mark_i_video.png";
                } else {
                    backgroundUrl = marker.thumbnail;
                    markerOverlay = "file:///android_asset/play.png";
                }
                Log.e(TAG,"video: "+marker.visible);
                break;
            case "audio":
                click = "url('" + jsArg(marker.fileUrl) + "')";
                if (marker.visible == 0) {
                    markerSmallImg = "file:///android_asset/mark_i_audio.png";
                }
                break;
            case "link":
                click = "url('" + jsArg(marker.href) + "')";
                backgroundVisible = true;
                break;
            case "gallery":
                click = "gallery(" + pageNumber + "," + position + ")";
                // When hidden, the break here leaves backgroundVisible false; visible galleries
                // show their thumbnail and the translucent background.
                if (marker.visible == 0) {
                    markerSmallImg = "file:///android_asset/mark_i_photo.png";
                    break;
                } else {
                    backgroundUrl = marker.thumbUrl;
                }
                backgroundVisible = true;
                break;
            case "e_mail":
                click = "email('" + jsArg(marker.emailAddress) + "')";
                backgroundVisible = true;
                break;
            case "jump_to_page":
                backgroundVisible = true;
                click = "jumpToPage(" + marker.pageNumber + ")";
                break;
            case "live_ads":
                break;
            case "html_box":
                // Empty rather than null, so the div is still written, but without onClick, and
                // the marker's raw html is appended inside it.
                click = "";
                html = marker.html;
                break;
            default:
                Log.e(TAG,"Unknown marker type: "+marker.type);
        }

        // The trailing slash does not close a div in HTML, so the images and html added below are
        // its children until the closing tag.
        if (click != null) {
            markerHtml = "<div ";

            if (!click.equals("")){
                markerHtml += "onClick=\"WAI."+ click +";\" ";
            }

            String markerClass = "class=\"marker";
            if (marker.visible == 1) {
                markerClass += " marker-visible";
            }

            if (backgroundVisible){
                markerClass += " marker-background-visible";
            }

            markerHtml += markerClass + "\" ";

            markerHtml +=
                    "style=\"left:" + marker.left +
                            "px;top:" + marker.top +
                            "px;width:" + marker.width +
                            "px;height:" + marker.height +
                            "px;\" />";

            if (backgroundUrl != null) {
                markerHtml += "<img src=\"" + attr(backgroundUrl) +
                        "\" style=\"top:0;left:0;width:100%;height:100%;\" />";
            }

            markerHtml += html;

            // Hidden icons sit inside the marker div, so their page coordinates are offset by the
            // marker's own; for example, left 100 with hiddenIconLeft 120 puts the icon 20px in.
            if (marker.visible == 0 && markerSmallImg != null) {
                markerHtml += "<img class=\"markerImg\" src=\"" + markerSmallImg + "\" style=\"left:"
                        + (marker.hiddenIconLeft - marker.left) + "px;top:"
                        + (marker.hiddenIconTop - marker.top) + "px;width:"
                        + marker.hiddenIconWidth + "px;height:"
                        + marker.hiddenIconHeight
                        + "px;\" />";
            } else {

                if (markerSmallImg != null) {
                    markerHtml += "<img class=\"markerImg\" src=\"" + markerSmallImg + "\" style=\"left:"
                            + marker.hiddenIconLeft + "px;top:"
                            + marker.hiddenIconTop + "px;width:"
                            + marker.hiddenIconWidth + "px;height:"
                            + marker.hiddenIconHeight
                            + "px;\" />";
                }

                if (markerOverlay != null){
                    // The overlay is a square whose side is 2/5 of the marker height, centred on
                    // the box: width 200 and height 100 give a centre of 100,50 and a half-size of
                    // 20, so a 40px square at 80,30.
                    int centerX = Math.round(marker.width / 2.0f);
                    int centerY = Math.round(marker.height / 2.0f);
                    int overlaySize = Math.round(marker.height / 5.0f);

                    int overlayLeft = centerX - overlaySize;
                    int overlayTop = centerY - overlaySize;

                    markerHtml += "<img class=\"markerOverlay\" src=\"" + markerOverlay + "\" style=\"left:"
                            + overlayLeft + "px;top:"
                            + overlayTop + "px;width:"
                            + (overlaySize * 2) + "px;height:"
                            + (overlaySize * 2)
                            + "px;\" />";
                }

            }

            markerHtml += "</div>";
        }

        return markerHtml;
    }

    /**
     * Escapes text for a single-quoted JavaScript string inside an HTML attribute. Backslashes are
     * doubled, and quotes, & and angle brackets become hex escapes so neither the string nor the
     * attribute ends early. CR, LF, U+2028 and U+2029 become escapes. A null value becomes the
     * text null.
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
     * & is replaced first so the entities produced by the later replacements are not escaped
     * again; for example, a"b becomes a&quot;b.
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
