/*
 * Serves a fixed, caller-supplied list of fragments to a ViewPager by position. The count is the
 * list size, and each element is cast to Fragment when requested.
 */
package cn.privedor.uwayparking.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 申诉的两页：车辆信息、上传照片
 */
public class AppealsPagerAdapter extends FragmentPagerAdapter {
    private final List fragments;

    public AppealsPagerAdapter(Context context, FragmentManager fm, List fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for a position only when it has no fragment for it in the
        // manager yet, so this list entry is typically fetched the first time the page is shown.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
