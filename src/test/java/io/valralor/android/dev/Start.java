/*
 * Example run that starts the stub backend, launches the launcher activity under Robolectric and
 * prints each storefront row's texts. The list gets its adapter only once the asynchronous
 * storefront request has answered, so the run waits for that first.
 */
package io.valralor.android.dev;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;

/**
 * The start example: starts the stub backend, launches the app's launcher activity under
 * Robolectric and prints the storefront rows as the list shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubBackend.start();
        ActMain activity = Robolectric.buildActivity(ActMain.class).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        AppRun.waitFor(() -> list.getAdapter() != null);

        ListAdapter adapter = list.getAdapter();
        System.out.println("Storefront (" + adapter.getCount() + " issues):");
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // Passing null as convertView makes the adapter build a fresh row to print.
            appendTexts(adapter.getView(i, null, list), row);
            System.out.println("  " + row.toString().trim());
        }
    }

    /**
     * Walks the view tree depth-first, appending each TextView's text followed by two spaces. For
     * example, a row with texts A and B yields "A  B  ", which the caller trims.
     */
    private static void appendTexts(View view, StringBuilder row) {
        if (view instanceof TextView) {
            row.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
