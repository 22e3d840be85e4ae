/*
 * Activity that pages through a list of image URLs with a ViewPager. It creates one ImageView per
 * page and lets Glide fetch each image asynchronously. The list arrives serialized in the intent,
 * which is why the image entity implements Serializable.
 */
package io.valralor.android.dev.gallery;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.reader.Entities.EntityIssuePageMarkersGalleryImage;
import io.valralor.android.svet.R;

import java.util.ArrayList;

/**
 * Shows the images of a gallery marker, handed over in the "images" extra, one per page.
 */
public class ActGallery extends AppCompatActivity {

    private ArrayList<EntityIssuePageMarkersGalleryImage> images;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The cast is unchecked, so the sender must put an ArrayList of gallery images under this
        // key.
        images = (ArrayList<EntityIssuePageMarkersGalleryImage>) getIntent().getSerializableExtra("images");

        ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // check is the right match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ActGallery.this);
                Glide.with(ActGallery.this).load(images.get(position).imageUrl).into(imageView);
                // The pager expects instantiateItem to add the page view to the container.
                // destroyItem undoes this when the page leaves the pager's kept window.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
