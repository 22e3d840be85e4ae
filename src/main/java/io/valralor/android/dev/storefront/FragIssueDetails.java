/*
 * Dialog showing one storefront issue's cover, number and price from its arguments bundle, with
 * open, preview or buy actions. The canDownload argument selects Open, which launches ActReader
 * for the full issue. Otherwise Preview appears when a teaser exists. Buy then goes either through
 * an in-app web page for PayPal, which needs a stored login token, or through an external URL.
 * When that web page returns RESULT_OK, onActivityResult notifies the target fragment, opens the
 * full issue and closes the dialog.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.App;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.webBrowser.ActWebBrowser;
import io.valralor.android.svet.R;

/**
 * Issue Details Dialog Fragment (Storefront)
 */
public class FragIssueDetails extends DialogFragment {
    private static final String TAG = "FragIssueDetails";
    /**
     * This request code lets onActivityResult recognize results coming back from the PayPal web
     * page.
     */
    private static final int WEBVIEW_DIALOG_REQUEST_ID = 5982;


    /**
     * Create a new instance of issue details dialog fragment.
     */

    public static FragIssueDetails newInstance() {
        return new FragIssueDetails();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.storefront_issue_details, container, false);

        // Without arguments, the inflated layout is returned with nothing filled in and no buttons
        // shown.
        if (getArguments() != null) {
            // The title is the issue number, then the title; for example, issue "12" and title
            // "Spring" give "12 Spring".
            String title = getArguments().getString("issue") + " " + getArguments().getString("title");
            getDialog().setTitle(title);

            // thumbnail image
            ImageView imgThumb = (ImageView) v.findViewById(R.id.img_thumb_details);
            String thumbUrl = getArguments().getString("thumb");
            // Glide.with(this) ties the image load to this fragment's lifecycle.
            Glide.with(this)
                    .load(thumbUrl)
                    .placeholder(R.drawable.storefront_placeholder)
                    .into(imgThumb);

            // issue number
            TextView txtIssueNumber = (TextView) v.findViewById(R.id.issue);
            String issueNumber = App.getContext().getString(R.string.issue) + ": " + getArguments().getString("issue");
            txtIssueNumber.setText(issueNumber);

            // price
            TextView txtPrice = (TextView) v.findViewById(R.id.issue_price);
            String price = App.getContext().getString(R.string.price) + ": " + getArguments().getString("price") + " " + getArguments().getString("currency");
            txtPrice.setText(price);

            // Buttons
            boolean canDownload = getArguments().getBoolean("canDownload");

            // Open appears only when the issue is downloadable; otherwise Preview, Buy or both may
            // appear.
            if (canDownload) {
                Button btnOpen = (Button) v.findViewById(R.id.button_open);
                btnOpen.setVisibility(View.VISIBLE);
                btnOpen.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openIssue(false);
                    }
                });
            }
            else {
                boolean hasTeaser = getArguments().getBoolean("hasTeaser");
                if (hasTeaser) {
                    Button btnPreview = (Button) v.findViewById(R.id.button_preview);
                    btnPreview.setVisibility(View.VISIBLE);
                    btnPreview.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openIssue(true);
                        }
                    });
                }

                if (getResources().getBoolean(R.bool.paypal)) {
                    String token = UserAuth.getToken(getActivity().getApplicationContext());
                    Button btnBuy = (Button) v.findViewById(R.id.button_buy);
                    btnBuy.setVisibility(View.VISIBLE);
                    // An empty token means the user is not logged in, so Buy only shows a message.
                    if (token.equals("")) {
                        btnBuy.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                loginToBuy();
                            }
                        });
                    }
                    else {
                        // Appends the issue id, the language string and the token as query
                        // parameters to url_root + "site/cart"; for example, id 42 adds ?id=42,
                        // then &lang= and &token=.
                        String urlBuy = getResources().getString(R.string.url_root) + "site/cart";
                        urlBuy += "?id=" + getArguments().getLong("id");
                        urlBuy += "&lang=" + getString(R.string.language);
                        urlBuy += "&token=" + token;
                        // The anonymous listener can only capture a final local, so the built
                        // string is copied into one.
                        final String finalUrlBuy = urlBuy;

                        btnBuy.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                openPayPal(finalUrlBuy);
                            }
                        });
                    }
                }
                else {
                    final String urlBuy = App.getContext().getString(R.string.url_buy);
                    // An empty url_buy string leaves Buy hidden.
                    if (!urlBuy.equals("")) {
                        Button btnBuy = (Button) v.findViewById(R.id.button_buy);
                        btnBuy.setVisibility(View.VISIBLE);
                        btnBuy.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                openUrl(urlBuy);
                            }
                        });
                    }
                }
            }
        }

        return v;
    }



    /**
     * User is not logged in, so he is presented with a message. used for paypal only.
     */
    private void loginToBuy() {
        Toast.makeText(getActivity(),
                getResources().getString(R.string.login_to_buy),
                Toast.LENGTH_SHORT
        ).show();
    }


    /**
     * open the Web Browser. used for paypal only.
     */
    private void openPayPal(String url) {
        Intent intent = new Intent(getActivity(), ActWebBrowser.class);
        intent.putExtra("url", url);
        // The web page is started for result from this fragment, so its outcome returns to this
        // fragment's onActivityResult under WEBVIEW_DIALOG_REQUEST_ID.
        startActivityForResult(intent, WEBVIEW_DIALOG_REQUEST_ID);
    }


    /**
     * open URL for global buy handling
     */
    private void openUrl(String url) {
        // If no app can handle the URL, the user gets a toast instead of a crash.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Error opening URL!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * launches the Reader to open this issue
     *
     * @param preview  flag indicating if a preview is to be shown
     */
    private void openIssue(boolean preview) {
        Intent intent = new Intent(getActivity(), ActReader.class);

        Log.e(TAG, "magazine id:" + getArguments().getLong("id"));
        // The id and strings come from this dialog's arguments. preview false requests the full
        // issue, and true requests the teaser.
        intent.putExtra("id", getArguments().getLong("id"));
        intent.putExtra("preview", preview);
        intent.putExtra("magazineTitle", getArguments().getString("title"));
        intent.putExtra("magazineIssue", getArguments().getString("issue"));
        intent.putExtra("retailer", getArguments().getString("retailer"));

        startActivity(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored. Any result code other than OK or CANCELED
        // leaves the dialog open.
        if (requestCode == WEBVIEW_DIALOG_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK) {
                // The target fragment is notified first; then the full issue opens with preview
                // false.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                openIssue(false);
                dismiss();
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                dismiss();
            }
        }
    }
}
