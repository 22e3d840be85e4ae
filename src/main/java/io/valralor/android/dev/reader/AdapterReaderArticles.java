/*
 * List adapter that shows one row per issue article, with its name, description and image, and
 * reuses row views through a ViewHolder. The row id for a position is the article's articleID, so
 * item click listeners receive that id directly.
 */
package io.valralor.android.dev.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.reader.Entities.EntityIssueArticle;
import io.valralor.android.svet.R;

import java.util.ArrayList;

/**
 * The article list of the reader. The row id is the articleID, which ActReader matches against
 * the pages.
 */
class AdapterReaderArticles extends BaseAdapter {

    private final Context context;
    private final ArrayList<EntityIssueArticle> articles;
    /**
     * Built once from the constructor's context so that getView does not look it up for every row.
     */
    private final LayoutInflater layoutInflater;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView txtName;
        TextView txtDescription;
        ImageView imgArticle;
    }

    public AdapterReaderArticles(Context context, ArrayList<EntityIssueArticle> articles) {
        super();
        this.context = context;
        this.articles = articles;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return articles.get(position).articleID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available. The inflated row is not attached
        // to parent here because the ListView attaches it itself.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.reader_article_item, parent, false);
            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.txtArticleName);
            holder.txtDescription = (TextView) convertView.findViewById(R.id.txtArticleDescription);
            holder.imgArticle = (ImageView) convertView.findViewById(R.id.imgArticle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EntityIssueArticle article = articles.get(position);
        holder.txtName.setText(article.articleName);
        holder.txtDescription.setText(article.articleDescription);
        // Glide is called on every bind, for recycled and new rows alike, so a reused row's
        // ImageView loads the new article's image.
        Glide.with(context).load(article.articleImage).into(holder.imgArticle);

        return convertView;
    }
}
