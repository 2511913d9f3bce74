/*
 * Shows a tabbed guide in which four tab buttons switch a ViewAnimator between four ViewPagers.
 * Each pager pages through an intro or image pages, followed by a description page.
 * GuidePagerAdapters builds every page view once and serves the views through one PagerAdapter per
 * tab. The tab click listener animates the switch, tells the adapters which tab is current and
 * refreshes the page indicator. Images are loaded only for the current tab, through a weakly held
 * cache, and are cleared when their page is destroyed.
 */
package telsaren.magic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {
    private static final int[] TAB_IDS = {
        R.id.guide_controller_base, R.id.guide_controller_lim, R.id.guide_controller_diff,
        R.id.guide_controller_integrate };
    /**
     * Pager ids in the same order as GuidePagerAdapters.TABS, since onCreate pairs PAGER_IDS[i]
     * with TABS[i]; the ViewAnimator's children must follow this order too, because the tab
     * constant is passed straight to setDisplayedChild.
     */
    private static final int[] PAGER_IDS = {
        R.id.guide_pager_base, R.id.guide_pager_lim, R.id.guide_pager_diff,
        R.id.guide_pager_integrate };
    /**
     * Indexes 0 and 1 are the in/out pair used when moving to a tab at the same or a lower index,
     * and 2 and 3 the pair used when moving to a higher one.
     */
    private static final int[] ANIMATION_IDS = {
        R.anim.from_left_to_origin, R.anim.from_origin_to_right,
        R.anim.from_right_to_origin, R.anim.from_origin_to_left };
    /**
     * Owns every page view of all four tabs and one adapter per tab, and mCurTab decides which
     * tab's image pages get their drawables loaded.
     */
    private static class GuidePagerAdapters {
        public static final int TAB_BASE = 0;
        public static final int TAB_LIM = 1;
        public static final int TAB_DIFF = 2;
        public static final int TAB_INTEGRATE = 3;
        /**
         * The tab values double as array indexes here and in the activity, so they must stay 0 to
         * TABS.length - 1 in order.
         */
        public static final int[] TABS = {
            TAB_BASE, TAB_LIM, TAB_DIFF, TAB_INTEGRATE };
        // 提醒警告: 不要修改二维数组的一维的长度; 假如非要修改, 先修改 TABS.length 的定义
        private static final int[][] DRAWABLE_IDS = new int[TABS.length][];
        static {
            DRAWABLE_IDS[TAB_BASE] = new int[] {
                       R.drawable.guide_slide, R.drawable.guide_cursor,
                       R.drawable.guide_fraction, R.drawable.guide_power,
                       R.drawable.guide_extract, R.drawable.guide_equal };
            DRAWABLE_IDS[TAB_LIM] = new int[] {
                       R.drawable.guide_lim1, R.drawable.guide_lim2,
                       R.drawable.guide_lim3 };
            DRAWABLE_IDS[TAB_DIFF] = new int[] {
                       R.drawable.guide_diff1, R.drawable.guide_diff2 };
            DRAWABLE_IDS[TAB_INTEGRATE] = new int[] {
                       R.drawable.guide_integrate1, R.drawable.guide_integrate2 };
        }
        private int mCurTab;
        private Context mContext;
        private PagerAdapter[] mPagerAdapters = new PagerAdapter[TABS.length];
        private View[][] mPagers = new View[TABS.length][];
        /**
         * Maps each image page to its drawable resource id and a weak reference to the last loaded
         * drawable; loadImage replaces the reference inside the same entry after each load.
         */
        private Map<ImageView, Map.Entry<Integer, WeakReference<Drawable>>>
            mDrawables = new HashMap<>();
        public GuidePagerAdapters(Context context) {
            // mCurTab of -1 means no tab is current yet, so the first setCurTab call has no
            // previous adapter to refresh.
            mContext = context; mCurTab = -1;
            createMapPagers(mContext);
            for (int tab : TABS) mPagerAdapters[tab] = new Adapter(tab);
        }
        public PagerAdapter getAdapter(int tab) { return mPagerAdapters[tab]; }
        private class Adapter extends PagerAdapter {
            private int mType;
            public Adapter(int tabType) { mType = tabType; }
            @Override public int getCount() { return GuidePagerAdapters.this.getCount(mType); }
            @Override public boolean isViewFromObject(View view, Object o) {
                return GuidePagerAdapters.this.isViewFromObject(mType, view, o);
            }
            @Override public Object instantiateItem(ViewGroup group, int position) {
                return GuidePagerAdapters.this.instantiateItem(mType, group, position);
            }
            @Override public void destroyItem(ViewGroup group, int position, Object o) {
                GuidePagerAdapters.this.destroyItem(mType, group, position, o);
            }
            /**
             * Returning POSITION_NONE makes notifyDataSetChanged drop and re-instantiate every
             * live page, which is how setCurTab gets images loaded for the new tab and left empty
             * for the old one.
             */
            @Override public int getItemPosition(Object o) { return POSITION_NONE; }
        }
        private void createMapPagers(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            for (int tab : TABS) {
                int index = 0;
                // One page per drawable plus a trailing description page, and for the base tab an
                // extra leading intro page: base gets 6 + 2 = 8 pages, lim 3 + 1 = 4, and diff and
                // integrate 2 + 1 = 3 each.
                View[] views = new View[
                    DRAWABLE_IDS[tab].length + (tab == TAB_BASE ? 2 : 1)];
                if (tab == TAB_BASE) {
                    View pager = inflater.inflate(R.layout.guide_text, null);
                    ((TextView) pager.findViewById(R.id.guide_text_title)).setText(
                        R.string.brief_introduction_title);
                    ((TextView) pager.findViewById(R.id.guide_text_content)).setText(
                        R.string.brief_introduction_content);
                    views[index++] = pager;
                }
                for (int id : DRAWABLE_IDS[tab]) {
                    ImageView imageView = (ImageView) inflater.inflate(
                        R.layout.image_in_pager, null);
                    views[index++] = imageView;
                    // Nothing is loaded yet; the empty weak reference makes loadImage fetch the
                    // drawable the first time the page is shown on the current tab.
                    mDrawables.put(imageView, new AbstractMap.SimpleEntry<Integer, WeakReference<Drawable>>(
                        id, new WeakReference<Drawable>(null)
                    ));
                }
                int titleId = -1, contentId = -1;
                switch (tab) {
                case TAB_BASE:
                    titleId = R.string.guide_base_description_title;
                    contentId = R.string.guide_base_description_content;
                    break;
                case TAB_LIM:
                    titleId = R.string.guide_lim_description_title;
                    contentId = R.string.guide_lim_description_content;
                    break;
                case TAB_DIFF:
                    titleId = R.string.guide_diff_description_title;
                    contentId = R.string.guide_diff_description_content;
                    break;
                case TAB_INTEGRATE:
                    titleId = R.string.guide_integrate_description_title;
                    contentId = R.string.guide_integrate_description_content;
                    break;
                }
                // The description page fills the final slot, the one reserved by the +1 in the
                // array size.
                View pager = inflater.inflate(R.layout.guide_text, null);
                ((TextView) pager.findViewById(R.id.guide_text_title)).setText(titleId);
                ((TextView) pager.findViewById(R.id.guide_text_content)).setText(contentId);
                views[index] = pager;
                mPagers[tab] = views;
            }
        }
        /**
         * Both the previous and the new tab's adapters are refreshed so their pages are rebuilt;
         * the new tab's image pages load their drawables, while the old tab's pages, destroyed and
         * rebuilt while no longer current, stay empty.
         */
        public void setCurTab(int tabType) {
            if (mCurTab != tabType) {
                int lastTab = mCurTab;
                mCurTab = tabType;
                if (lastTab >= 0) mPagerAdapters[lastTab].notifyDataSetChanged();
                mPagerAdapters[mCurTab].notifyDataSetChanged();
            }
        }
        private int getCount(int tabType) { return mPagers[tabType].length; }
        /**
         * Each position maps to one fixed View instance, so the view must have been detached by
         * destroyItem before it is added to the container again; isViewFromObject therefore
         * compares by identity.
         */
        private Object instantiateItem(int tabType, ViewGroup container, int position) {
            View view = mPagers[tabType][position];
            if (mCurTab == tabType && view instanceof ImageView)
                loadImage((ImageView) view);
            container.addView(view);
            return view;
        }
        private void destroyItem(int tabType, ViewGroup container, int position, Object object) {
            // Clearing the drawable removes the view's strong hold on it, leaving only the weak
            // cache entry, so the image can be collected while the page is off screen.
            View view = (View) object; container.removeView(view);
            if (view instanceof ImageView) ((ImageView) view).setImageDrawable(null);
        }
        private boolean isViewFromObject(int tabType, View view, Object o) {
            return view == o;
        }
        // 使用缓存的 Drawable; 若已被回收, 则在后台线程重新加载
        private void loadImage(final ImageView imageView) {
            final Map.Entry<Integer, WeakReference<Drawable>> entry =
                mDrawables.get(imageView);
            if (entry.getValue().get() != null)
                imageView.setImageDrawable(entry.getValue().get());
            else {
                // Loads the drawable off the UI thread; publishProgress hands it, strongly held,
                // to onProgressUpdate, which caches and sets it on the UI thread.
                new AsyncTask<Void, Object, Object>() {
                    @Override protected Object doInBackground(Void... param) {
                        Resources res = mContext.getResources();
                        publishProgress(res.getDrawable(entry.getKey()));
                        return this;
                    }
                    @Override protected void onProgressUpdate(Object... params) {
                        // The entry is the same object stored in mDrawables, so setValue updates
                        // the cache for this ImageView.
                        entry.setValue(new WeakReference<Drawable>((Drawable) params[0]));
                        imageView.setImageDrawable((Drawable) params[0]);
                    }
                }.execute();
            }
        }
    }
    /**
     * Last tab button selected; its background is reset when another tab is chosen, and clicking
     * it again does nothing.
     */
    private View mSelectedTab;
    private OnClickListener mOnTabSelectedListener = new OnClickListener() {
        @Override public void onClick(View view) {
            if (mSelectedTab == view) return;
            if (mSelectedTab != null)
                mSelectedTab.setBackgroundResource(R.drawable.guide_tab_back);
            view.setBackgroundResource(R.color.guide_tab_back);
            mSelectedTab = view; int newTab = -1;
            switch (view.getId()) {
            case R.id.guide_controller_base:
                newTab = GuidePagerAdapters.TAB_BASE; break;
            case R.id.guide_controller_lim:
                newTab = GuidePagerAdapters.TAB_LIM; break;
            case R.id.guide_controller_diff:
                newTab = GuidePagerAdapters.TAB_DIFF; break;
            case R.id.guide_controller_integrate:
                newTab = GuidePagerAdapters.TAB_INTEGRATE; break;
            }
            // On the first selection mCurPagerIndex is -1 and no animation is set. After that,
            // moving to a higher tab uses pair 2 and 3, and any other move uses pair 0 and 1; for
            // example, going from diff (2) to lim (1) uses animations 0 and 1.
            if (mCurPagerIndex >= 0) {
                if (mCurPagerIndex < newTab) {
                    mViewAnimator.setInAnimation(mTabChangeAnimations[2]);
                    mViewAnimator.setOutAnimation(mTabChangeAnimations[3]);
                } else {
                    mViewAnimator.setInAnimation(mTabChangeAnimations[0]);
                    mViewAnimator.setOutAnimation(mTabChangeAnimations[1]);
                }
            }
            mCurPagerIndex = newTab;
            mViewAnimator.setDisplayedChild(newTab);
            // Read after setDisplayedChild so that mCurPager is the newly shown pager, whose
            // adapter onPageSelected needs for the page count.
            mCurPager = (ViewPager) mViewAnimator.getCurrentView();
            // Each pager keeps its page position from the last visit, so the indicator is taken
            // from getCurrentItem rather than reset to the first page.
            onPageSelected(mCurPager.getCurrentItem());
            mGuidePagerAdapter.setCurTab(newTab);
        }
    };
    private ViewAnimator mViewAnimator;
    private int mCurPagerIndex = -1;
    private ViewPager mCurPager;
    private TextView mIndicator;
    private GuidePagerAdapters mGuidePagerAdapter;
    private Animation[] mTabChangeAnimations;
    @Override protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_guide);
        // Clears the firstGuide flag in the "run" preferences; the write is skipped once the flag
        // is already false.
        SharedPreferences sp = getSharedPreferences("run", MODE_PRIVATE);
        if (sp.getBoolean("firstGuide", true))
            sp.edit().putBoolean("firstGuide", false).commit();
        mViewAnimator = (ViewAnimator) findViewById(R.id.guide_view_animator);
        for (int id : TAB_IDS) findViewById(id).setOnClickListener(mOnTabSelectedListener);
        mGuidePagerAdapter = new GuidePagerAdapters(this);
        for (int i = 0; i < PAGER_IDS.length; i++) {
            ViewPager pager = (ViewPager) mViewAnimator.findViewById(PAGER_IDS[i]);
            pager.setAdapter(mGuidePagerAdapter.getAdapter(GuidePagerAdapters.TABS[i]));
            // The activity listens to all four pagers, but only the visible one changes pages, so
            // onPageSelected reads the count from mCurPager.
            pager.setOnPageChangeListener(this);
        }
        findViewById(R.id.action_back).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }
        });
        mTabChangeAnimations = new Animation[ANIMATION_IDS.length];
        for (int i = 0; i < ANIMATION_IDS.length; i++)
            mTabChangeAnimations[i] = AnimationUtils.loadAnimation(this, ANIMATION_IDS[i]);
        mIndicator = (TextView) findViewById(R.id.guide_pagers_indicator);
        // Simulates a click on the base tab to show the first pager; this call must come last
        // because the listener uses mViewAnimator, the adapters and mIndicator set up above.
        mOnTabSelectedListener.onClick(findViewById(R.id.guide_controller_base));
    }
    @Override public void onResume() {
        super.onResume();
        // Reports the resume to the analytics agent, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }
    @Override public void onPause() {
      super.onPause();
      MobclickAgent.onPause(this);
    }
    @Override public void onPageScrolled(int position, float offset, int offsetPixels) {}
    @Override public void onPageSelected(int position) {
        // Shows a one-based position over the page count; for example, position 2 on the base tab
        // gives 3/8.
        mIndicator.setText(String.format("%d/%d", position + 1, mCurPager.getAdapter().getCount()));
    }
    @Override public void onPageScrollStateChanged(int state) {}
}
