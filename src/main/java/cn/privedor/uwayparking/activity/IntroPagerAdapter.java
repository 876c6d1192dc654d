/*
 * Shows the intro screen's prepared page views in a ViewPager. A view is added to the pager when
 * its position is created and removed when that position is destroyed.
 */
package cn.privedor.uwayparking.activity;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 引导页的页面适配器
 */
public class IntroPagerAdapter extends PagerAdapter {
    private final List pages;

    public IntroPagerAdapter(FirstIntroActivity activity) {
        // Holds the activity's own list, so the pages must already exist when the adapter is built
        // and used.
        pages = activity.pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a plain identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = (View) pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
