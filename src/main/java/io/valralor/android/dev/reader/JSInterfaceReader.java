/*
 * Bridges JavaScript in the reader's WebView to native actions. Each @JavascriptInterface method
 * shows a toast, launches an intent for a URL, e-mail or video, opens the gallery for a page
 * marker, or forwards a page jump to the hosting ActReader. The constructor casts the given
 * Context to ActReader, so the bridge must be created with that activity. The URL, e-mail and
 * video paths report a failed launch with a short toast, while gallery failures are only logged.
 */
package io.valralor.android.dev.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import io.valralor.android.dev.gallery.ActGallery;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarker;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarkersGalleryImage;
import io.valralor.android.svet.R;

import java.util.ArrayList;

class JSInterfaceReader {
    private final static String TAG = "JSInterfaceReader";

    private final Context context;
    private final ActReader activity;

    /**
     * The cast throws ClassCastException if the context is not an ActReader.
     */
    JSInterfaceReader(Context c) {
        context = c;
        activity = (ActReader)context;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void url(String url) {
        // CATEGORY_BROWSABLE restricts matching to activities that declare the browsable category;
        // with no match, the user gets a toast.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Error opening URL!", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void email(String address) {
        // Only the recipient is filled in; subject, text and Cc are passed as null.
        if (!sendEMail(address, null, null, null))
            { Toast.makeText(context, R.string.error_opening_email, Toast.LENGTH_SHORT).show(); }
    }

    @JavascriptInterface
    public void video(String service, String embed) {
        boolean result;
        // Only the exact string "youtube" treats embed as a video id; any other service treats
        // embed as a URL. A null service throws.
        if (service.equals("youtube")) {
            result = playYouTubeVideo(embed);
        }
        else {
            result = playVideo(embed);
        }
        if (!result)
            { Toast.makeText(context, R.string.error_opening_video, Toast.LENGTH_SHORT).show(); }
    }

    @JavascriptInterface
    public void gallery(String pageNumber, String position) {
        // pageNumber is parsed and used directly as an index into issue.pages, and position as an
        // index into that page's markers. Non-numeric or out-of-range values throw here, before
        // the try block.
        ArrayList<EntityIssuePageMarker> markers = activity.issue.pages.get(Integer.parseInt(pageNumber)).markers;
        ArrayList<EntityIssuePageMarkersGalleryImage> images = markers.get(Integer.parseInt(position)).images;

        try {
            Intent intent = new Intent(context, ActGallery.class);
            intent.putExtra("images", images);
            context.startActivity(intent);
        }
        catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }


    @JavascriptInterface
    public void jumpToPage(int id) {
        // JavascriptInterface calls arrive on the WebView's background bridge thread, not the UI
        // thread, so this forwarding runs there too.
        activity.jumpToPage(id);
    }



    /**
     * Returns true only if startActivity did not throw ActivityNotFoundException; other exceptions
     * propagate.
     */
    private boolean playVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        boolean result = false;
        try {
            context.startActivity(intent);
            result = true;
        }
        catch (ActivityNotFoundException e) { }
        return result;
    }

    /**
     * Try to play a YouTube video in the YouTube app and fall back to the
     * youtu.be URL if no app handles the vnd.youtube scheme.
     *
     * @param id    The ID of the video
     * @return      <code>true</code>, if the video player was launched, <code>false</code> otherwise
     */
    private boolean playYouTubeVideo(String id) {
        boolean result = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            String url = "http://youtu.be/" + id;
            result = playVideo(url);
        }
        return result;
    }

    /**
     * Open an e-mail composer of your favorite e-mail client.
     *
     * @param to            E-mail address of the recipient
     * @param subject       Subject line of the e-mail
     * @param text          Initial text of the e-mail
     * @param carbonCopies  Cc-recipient
     * @return              <code>true</code>, if the composer was launched, <code>false</code> otherwise
     */
    private boolean sendEMail(String to, String subject, String text, String carbonCopies) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        boolean result = true;
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, carbonCopies);
        // The message/rfc822 type limits handlers to apps registered for e-mail messages.
        intent.setType("message/rfc822");
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) { result = false; }
        return result;
    }
}
