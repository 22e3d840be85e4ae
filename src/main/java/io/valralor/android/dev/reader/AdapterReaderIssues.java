/*
 * Pager adapter holding one pre-built reader page fragment per issue page, in the order addPage is
 * called; getItem and getCount read that list directly.
 */
package io.valralor.android.dev.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.gson.Gson;

import io.valralor.android.dev.reader.Entities.EntityIssuePage;

import java.util.ArrayList;
import java.util.List;

class AdapterReaderIssues extends FragmentStatePagerAdapter {

    private static final String TAG = "AdapReaderIssue";
    private final List<Fragment> fragments = new ArrayList<>();

    public AdapterReaderIssues(FragmentManager fm) {
        super(fm);
    }

    /**
     * pageNumber is the 0-based position; the page entity travels as Gson JSON in the fragment's
     * arguments so it can be rebuilt from the Bundle.
     */
    public void addPage(int pageNumber, int width, int height, int reflow, String commonHead, EntityIssuePage pageData){

        Fragment myFragment =  new FragReaderPage();
        Bundle args = new Bundle();
        args.putInt("width",width);
        args.putInt("height",height);
        args.putInt("pageNumber",pageNumber);
        args.putInt("reflow",reflow);
        args.putString("commonHead",commonHead);
        args.putString("pageJSON",new Gson().toJson(pageData));
        myFragment.setArguments(args);
        fragments.add(myFragment);
    }

    @Override
    public Fragment getItem(int i) {
        // Returns the stored instance rather than a new one, so the list must already hold index
        // i.
        return fragments.get(i);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "page: " + position;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
