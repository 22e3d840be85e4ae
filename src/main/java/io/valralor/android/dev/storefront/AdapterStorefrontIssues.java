/*
 * Binds a list of storefront issues to list rows. A resource integer read once in the constructor
 * chooses between two row layouts: style 1 shows a title, and any other value shows the retailer
 * and a release-to-expiry date range. getView reuses recycled rows through a ViewHolder stored in
 * the view tag. It then fills the text fields and loads the thumbnail and icon with Glide.
 */
package io.valralor.android.dev.storefront;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.App;
import io.valralor.android.dev.storefront.Entities.EntityStorefrontIssue;
import io.valralor.android.svet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class AdapterStorefrontIssues extends BaseAdapter {

    private static final String TAG = "AdapStorefrontIssues";
    private final Context context;
    private final ArrayList<EntityStorefrontIssue> issues;
    private final LayoutInflater layoutInflater;
    private final int itemStyle;

    static class ViewHolder {
        TextView txtTitle;
        TextView txtIssueNumber;
        TextView txtRetailer;
        TextView txtDate;
        ImageView imgThumb;
        ImageView imgIcon;
    }

    public AdapterStorefrontIssues(Context context, ArrayList<EntityStorefrontIssue> issues) {
        super();
        this.context = context;
        this.issues = issues;
        layoutInflater = LayoutInflater.from(this.context);
        // The style is fixed for the adapter's lifetime, so every row uses one layout. Recycling
        // depends on this, because a holder from one style lacks the other style's text views.
        itemStyle = App.getContext().getResources().getInteger(R.integer.storefront_item_style);
    }


    @Override
    public int getCount() {
        return issues.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from magazineIssueUDID, so the list's item ids are the issue ids.
        return issues.get(position).magazineIssueUDID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            if (itemStyle == 1) {
                convertView = layoutInflater.inflate(R.layout.storefront_item_1, parent, false);

                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);

            } else {
                convertView = layoutInflater.inflate(R.layout.storefront_item_2, parent, false);

                holder = new ViewHolder();
                holder.txtRetailer = (TextView) convertView.findViewById(R.id.txtRetailer);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            }

            // These views are looked up for both layouts. If a layout lacks thumb or icon,
            // findViewById returns null, and the null checks below skip that image.
            holder.txtIssueNumber = (TextView) convertView.findViewById(R.id.txtIssueNumber);
            holder.imgThumb = (ImageView) convertView.findViewById(R.id.imgThumb);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (itemStyle == 1) {
            holder.txtTitle.setText(issues.get(position).magazineTitle);
        }
        else {
            holder.txtRetailer.setText(issues.get(position).retailer);
            // Parses with pattern yyyy-MM-dd'T'HH:mm:ssz, where z expects a time zone after the
            // seconds. Both dates are shown as day.month. joined by " - ". Any parse failure
            // blanks the date field.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.");
            try {
                Date releaseDate = sdf.parse(issues.get(position).releaseDate);
                Date expireDate = sdf.parse(issues.get(position).expireDate);
                holder.txtDate.setText(formatter.format(releaseDate) + " - " + formatter.format(expireDate));
            }
            catch (Exception e) { holder.txtDate.setText(""); }
        }

        holder.txtIssueNumber.setText(issues.get(position).magazineIssueNumber);

        // Glide shows the placeholder until the cover loads into the recycled view.
        if (holder.imgThumb != null) {
            Glide.with(context)
                    .load(issues.get(position).frontPageURL)
                    .placeholder(R.drawable.storefront_placeholder)
                    .into(holder.imgThumb);
        }

        if (holder.imgIcon != null) {
            Glide.with(context)
                    .load(issues.get(position).icon)
                    .into(holder.imgIcon);
        }

        return convertView;
    }
}
