/*
 * Launcher activity that puts the storefront fragment into the window's content area on first
 * creation. It also holds public filter fields that other code reads and writes.
 */
package io.valralor.android.dev;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.valralor.android.dev.storefront.Entities.EntityFilterItem;
import io.valralor.android.dev.storefront.FragStorefront;

/**
 * Launcher: hosts the storefront and keeps the filter state that its dialogs share.
 */
public class ActMain extends AppCompatActivity {

    public String filterJSON = null;
    public EntityFilterItem[] filters;
    public boolean multiIssue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // storefront itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, FragStorefront.newInstance())
                    .commit();
        }
    }
}
