/*
 * Runs a paged introduction: four pages of title, subtitle and image in a ViewPager, with a row of
 * dot indicators that follows the selected page. initControls builds the page list and the
 * indicators, then attaches the adapter and the page-change listener; the adapter reads
 * mGuideDatas for both the page count and the page content. On the last page, a button and the
 * page itself record that the guide was seen, store the current version code, open the main screen
 * and close this one.
 */
package com.youdao.calculator.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.utils.IntentManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.tools.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

    @ViewId(R.id.pager_guide)
    private ViewPager mViewPager;

    private List<GuideData> mGuideDatas;
    private List<ImageView> mIndicatorViews;
    
    /**
     * Version passed in by the launcher; it stays -1 when the extra is absent.
     */
    protected int mLastVerion = -1;

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            // Keeps the highlighted dot in step with swipes; the first dot is highlighted during
            // initIndicator.
            updateIndicator(index);
        }
    };

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Zero while the page list has not been built, so the pager shows nothing.
            return mGuideDatas != null ? mGuideDatas.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GuideData data = mGuideDatas.get(position);
            // Inflated without a parent; it is attached by the addView call below.
            View view = LayoutInflater.from(GuideActivity.this).inflate(R.layout.view_guide, null);
            ((TextView)view.findViewById(R.id.guide_title)).setText(data.getTitle());
            ((TextView)view.findViewById(R.id.guide_subtitle)).setText(data.getSubTitle());
            ((ImageView)view.findViewById(R.id.guide_image)).setImageDrawable(data.getImage());
            
            // Only the final page, index size-1 (3 for the four new-user pages), gets the visible
            // button and the finishing click handler.
            if (position == getCount() - 1) {
            
                ImageButton btn = (ImageButton) view.findViewById(R.id.guide_button);
                
                View.OnClickListener guideClicker = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The version is stored as a string; SplashActivity reads it back with
                        // Integer.parseInt and compares it with the current version code to decide
                        // whether to show this guide again.
                        PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_FIRST_OPEN_APP, false);
                        PreferenceUtil.putString(PreferenceConsts.PREF_KEY_VERSION, "" +  getResources().getInteger(R.integer.versionCode));
                        IntentManager.startMainActivity(GuideActivity.this);
                        finish();
                    }
                };
                
                btn.setOnClickListener(guideClicker);
                // Tapping anywhere on the last page does the same as tapping the button.
                view.setOnClickListener(guideClicker);
                
                btn.setVisibility(View.VISIBLE);
            }
            container.addView(view);
            return view;
        }
    }

    /**
     * Immutable holder for one page; the title and subtitle may be null, as the old-user pages
     * pass.
     */
    private class GuideData {

        private String mTitle;
        private String mSubTitle;
        private Drawable mImage;

        public GuideData(String title, String subTitle, Drawable image) {
            mTitle = title;
            mSubTitle = subTitle;
            mImage = image;
        }

        /**
         * @return the mTitle
         */
        public String getTitle() {
            return mTitle;
        }

        /**
         * @return the mSubTitle
         */
        public String getSubTitle() {
            return mSubTitle;
        }

        /**
         * @return the mImage
         */
        public Drawable getImage() {
            return mImage;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void readIntent() {
        Bundle bundle = getIntent().getExtras();
        if (null != bundle){
            // With no extras bundle or no such key, the field keeps -1.
            mLastVerion = bundle.getInt("pref_key_version", -1);
        }
        Log.d("guide", "in GuideActivity, got lastVersion = " + mLastVerion);
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        
        initGuideForNew();
        
        // An offscreen limit equal to the page count keeps every guide page built at once; it is
        // zero if the list is null.
        mViewPager.setOffscreenPageLimit(mGuideDatas != null ? mGuideDatas.size() : 0);
        mViewPager.setAdapter(new GuidePagerAdapter());
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        
        Stats.doPageEvent("GuidePage");
    }
    
    /**
     * Builds a two-page, image-only set for returning users, with the same indicator setup.
     */
    private void initGuideForOld() {
        mGuideDatas = new ArrayList<GuideData>();
        mGuideDatas.add(new GuideData(null, null, getResources().getDrawable(R.drawable.olduser_guide1)));
        mGuideDatas.add(new GuideData(null, null, getResources().getDrawable(R.drawable.olduser_guide2)));
        
        initIndicator(mGuideDatas.size());
    }

    private void initGuideForNew() {
        mGuideDatas = new ArrayList<GuideData>();
        mGuideDatas.add(new GuideData(getString(R.string.guide_page_title_1),
                getString(R.string.guide_page_subtitle_1), getResources().getDrawable(
                        R.drawable.ic_guide_1)));
        mGuideDatas.add(new GuideData(getString(R.string.guide_page_title_2),
                getString(R.string.guide_page_subtitle_2), getResources().getDrawable(
                        R.drawable.ic_guide_2)));
        mGuideDatas.add(new GuideData(getString(R.string.guide_page_title_3),
                getString(R.string.guide_page_subtitle_3), getResources().getDrawable(
                        R.drawable.ic_guide_3)));
        mGuideDatas.add(new GuideData(getString(R.string.guide_page_title_4),
                getString(R.string.guide_page_subtitle_4), getResources().getDrawable(
                        R.drawable.ic_guide_4)));
        initIndicator(mGuideDatas.size());
    }

    /**
     * Adds one padded dot per page to the help_indicator layout and highlights the first; does
     * nothing when the page list is null.
     */
    private void initIndicator(int size) {
        if (mGuideDatas != null) {
            ViewGroup indicatorsLayout = (ViewGroup) findViewById(R.id.help_indicator);

            mIndicatorViews = new ArrayList<ImageView>();
            for (int i = 0; i < size; ++i) {
                ImageView imageView = new ImageView(this);
                int padding = (int) getResources().getDimension(R.dimen.guide_indicator_inner_padding);
                imageView.setPadding(padding, padding, padding, padding);
                indicatorsLayout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                mIndicatorViews.add(imageView);
            }

            updateIndicator(0);
        }
    }

    private void updateIndicator(int position) {
        int size = mIndicatorViews != null ? mIndicatorViews.size() : 0;
        for (int i = 0; i < size; ++i) {
            ImageView v = mIndicatorViews.get(i);
            // The selected index gets the on drawable and all others get off; with four dots and
            // position 2, dots 0, 1 and 3 are off.
            Drawable d = position == i ? getResources().getDrawable(R.drawable.indicator_on)
                    : getResources().getDrawable(R.drawable.indicator_off);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            v.setImageDrawable(d);
        }
    }

    @Override
    protected void setListeners() {
    }

}
