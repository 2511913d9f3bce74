/*
 * Shows a four-page swipeable welcome screen and marks it as seen in the "run" preferences. The
 * pager's adapter builds each page on first request and caches it by position: three image pages,
 * then a separate final layout. startMainActivity opens MainActivity and closes this screen.
 */
package telsaren.magic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import telsaren.magic.calculator.MainActivity;

public class WelcomeActivity extends Activity {
		private LayoutInflater mInflater;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mInflater=LayoutInflater.from(this);
			ViewPager pager=(ViewPager) mInflater.inflate(R.layout.activity_welcome, null);
			pager.setAdapter(new Adapter());
			setContentView(pager);
			SharedPreferences sp=this.getSharedPreferences("run", MODE_PRIVATE);
			// The flag is cleared on every creation, before any swiping, so leaving early still
			// counts as seen.
			sp.edit().putBoolean("firstWelcome", false).commit();
		}
		
		public void startMainActivity(View v) {
			Intent intent=new Intent(this, MainActivity.class);
			startActivity(intent);
			this.finish();
		}
		
		private class Adapter extends PagerAdapter {
			private View[] mViews;
			
			public Adapter() {
				// This array's length is what getCount reports, fixing the page count at four.
				mViews=new View[4];
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view;
				// A page reached again reuses its cached view instead of inflating a new one.
				if(mViews[position]!=null) {
					view=mViews[position];
				} else {
					//只有前三张图才是ImageView
					if(position<3) {
						ImageView imageView=(ImageView) mInflater.inflate(R.layout.image_in_pager, null);
						view=imageView;
						if(position==0) {
							imageView.setImageResource(R.drawable.welcome1);
						} else if(position==1) {
							imageView.setImageResource(R.drawable.welcome2);
						} else if(position==2) {
							imageView.setImageResource(R.drawable.welcome3);
						}
					} else {
						//最后一页使用单独的布局
						view=mInflater.inflate(R.layout.last_pager_in_welcome, null);
					}
					mViews[position]=view;
				}
				container.addView(view);
				return view;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only detaches the view; it stays in mViews for reuse.
				container.removeView(mViews[position]);
			}
			
			@Override
			public int getCount() {
				return mViews.length;
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the key, so identity comparison is
				// enough.
				return object==view;
			}
		}
	}
