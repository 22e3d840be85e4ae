/*
 * Dialog that builds one captioned spinner for each "list" filter held by ActMain. On OK it
 * converts the selections into a JSON array stored in ActMain.filterJSON. loadFilters runs from
 * onCreateView and fills the spinners list, and closeDialog reads that list back. closeDialog uses
 * each spinner's view id as the index into activity.filters. The result goes to the target
 * fragment through onActivityResult with RESULT_OK, so a target fragment must be set before the
 * dialog is shown.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.reader.Entities.EntityIssueFilterSend;
import io.valralor.android.svet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters Dialog Fragment (Storefront)
 */
public class FragFilters extends DialogFragment {
    private static final String TAG = "FragFilters";

    /**
     * Spinners are kept in creation order. Each spinner's id is its filter's index in
     * activity.filters, not its position here, because non-list filters get no spinner.
     */
    List<Spinner> spinners = new ArrayList<Spinner>();


    /**
     * Create a new instance of filters dialog fragment.
     */

    public static FragFilters newInstance() {
        return new FragFilters();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.storefront_filters, container, false);

        getDialog().setTitle(App.getContext().getString(R.string.filters));

        Button btnOK = (Button) v.findViewById(R.id.button_filter_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });

        loadFilters(v);

        return v;
    }


    private void closeDialog() {
        ActMain activity = (ActMain) getActivity();
        List<EntityIssueFilterSend> sendFilters = new ArrayList<EntityIssueFilterSend>();

        for (int i = 0; i < spinners.size(); i++) {
            // For an ArrayAdapter the item id equals the position, so 0 is the prepended All entry
            // and n maps to valueArray[n - 1]. For example, picking the third entry gives 2 and
            // sends valueArray[1].id as a string.
            long position = spinners.get(i).getSelectedItemId();
            int id = spinners.get(i).getId();

            // position 0 is "All", which is not sent over the wire.
            if (position != 0) {
                EntityIssueFilterSend f = new EntityIssueFilterSend();
                f.ident = activity.filters[id].ident;
                f.value = "" + activity.filters[id].valueArray[(int)position - 1].id;
                sendFilters.add(f);
            }
        }
        Gson gson = new Gson();
        // When every spinner is left on All, this is an empty JSON array.
        activity.filterJSON = gson.toJson(sendFilters);
        Log.e(TAG, activity.filterJSON);

        // The result carries no filter data itself; the selection travels through
        // activity.filterJSON, which must be assigned before this call.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
        dismiss();
    }


    private void loadFilters(View v) {
        ActMain activity = (ActMain) getActivity();

        LinearLayout holder = (LinearLayout) v.findViewById(R.id.filter_holder);

        // Only filters whose type equals "list" get a caption and spinner. A null type throws.
        for (int i = 0; i < activity.filters.length; i++) {
            Log.e(TAG, "filter type: "+activity.filters[i].type+" | caption: "+activity.filters[i].caption);
            if (activity.filters[i].type.equals("list")) {
                ArrayList<String> spinnerArray = new ArrayList<String>();
                // The All entry at index 0 shifts each value by one, which matches the position -
                // 1 lookup in closeDialog.
                spinnerArray.add(App.getContext().getString(R.string.filters_all));
                for (int j = 0; j < activity.filters[i].valueArray.length; j++) {
                    spinnerArray.add(activity.filters[i].valueArray[j].name);
                }

                // Create TextView and Spinner Object
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );

                TextView textView = new TextView(getActivity());
                textView.setText(activity.filters[i].caption);
                holder.addView(textView, p);

                Spinner spinner = new Spinner(getActivity());
                // setId(i) links the spinner back to activity.filters[i] for closeDialog.
                spinner.setId(i);
                holder.addView(spinner, p);
                spinners.add(spinner);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arrayAdapter);
            }
        }
    }


    public class JsonFilters {
        public String[] message;
    }
}
