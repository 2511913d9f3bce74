/*
 * Sets up the calculator screen and keeps its state across launches. On start it either sends a
 * first-run user to the welcome screen or offers the guide, then applies the stored full-screen
 * choice. It loads web-engine API keys from the analytics online config into the Engine singleton,
 * builds the MainFrame and restores the display items. On destroy it writes the items and the
 * Engine's current key index back to preferences, and onCreate reads them on the next launch.
 */
package telsaren.magic.calculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;

import org.json.JSONObject;

import telsaren.magic.FeedbackActivity;
import telsaren.magic.GuideActivity;
import telsaren.magic.R;
import telsaren.magic.WelcomeActivity;
import telsaren.magic.calculator.display.Display;
import telsaren.magic.calculator.express.Engine;
import telsaren.magic.calculator.ui.MainFrame;

public class MainActivity extends Activity {
	/**
	 * Preferences file holding the firstWelcome, firstGuide, fullScreen and ApiKeyIndex values
	 * used in this class.
	 */
	public static final String RunConfigFileName = "run";
	/**
	 * Starts false, so fullScreen(true) in onCreate really sets the window flag, while
	 * fullScreen(false) does nothing.
	 */
	private boolean mIsFullScreen = false;
	private static final String ID_PARAM_API_KEYS = "WebEngineKeys";
	private Display mDisplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences config = getSharedPreferences(RunConfigFileName,
				MODE_PRIVATE);
		
		// go to welcome
		if ( config.getBoolean("firstWelcome", true) ) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
		}
		// guide
		else if ( config.getBoolean("firstGuide", true) ) {
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle( R.string.title_go_to_guide )
				.setMessage( R.string.msg_go_to_guide )
				.setNegativeButton( R.string.next_time, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				} )
				.setPositiveButton( R.string.go_to_see, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goToGuide();
					}
				} )
				.show();
		}
		
		
		fullScreen( config.getBoolean("fullScreen", false) );

		Engine.getInstance().setMainActivity(this);

		// from um
		updateApiKeys(MobclickAgent.getConfigParams(this, ID_PARAM_API_KEYS));
		Engine.getInstance().setApiKeyIndex(config.getInt("ApiKeyIndex", -1));

		// from server
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent
				.setOnlineConfigureListener(new UmengOnlineConfigureListener() {
					@Override
					public void onDataReceived(JSONObject data) {
						if (data != null) {
							updateApiKeys(data.optString(ID_PARAM_API_KEYS, ""));
							Engine.getInstance().setApiKeyIndex(-1);
						}
					}
				});

		MainFrame frame = new MainFrame(this);
		mDisplay = frame.getExpressionDisplay();
		setContentView(frame);
		
		// Saved instance state (e.g. after rotation) wins; otherwise the list written by onDestroy
		// is read back, and a count of -1 or 0 leaves the display empty.
		if ( savedInstanceState != null ) {
			mDisplay.setData( savedInstanceState.getStringArrayList("items") );
		}
		else {
			SharedPreferences sp = this.getSharedPreferences("items", MODE_PRIVATE);
			int count = sp.getInt("count", -1);
			if ( count > 0 ) {
				ArrayList<String> dataList = new ArrayList<String>(count);
				for ( int i=0; i<count; ++i ) {
					// Entries are keyed "0" to "count-1"; a missing entry becomes an empty string.
					dataList.add( sp.getString( String.valueOf(i), "") );
				}
				mDisplay.setData(dataList);
			}
		}
		
		new FeedbackAgent(this).sync();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		ArrayList<String> dataList = mDisplay.toData();
		outState.putStringArrayList("items", dataList);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		ArrayList<String> dataList = mDisplay.toData();
		int count = dataList.size();
		// Writes the same "count" plus numbered-key layout that onCreate reads; leftover
		// higher-numbered keys from a longer earlier list are never read, because count bounds the
		// read loop.
		SharedPreferences sp = this.getSharedPreferences("items", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("count", count);
		for ( int i=0; i<count; ++i) {
			editor.putString( String.valueOf(i), dataList.get(i) );
		}
		editor.commit();
		
		SharedPreferences prefs = getSharedPreferences(RunConfigFileName, MODE_PRIVATE);
		SharedPreferences.Editor editor1 = prefs.edit();
		// Read back as ApiKeyIndex by the next onCreate.
		editor1.putInt("ApiKeyIndex", Engine.getInstance().getApiKeyIndex()).commit();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the item that switches away from the current state is shown.
		menu.findItem(R.id.menu_fullScreen).setVisible(!mIsFullScreen);
		menu.findItem(R.id.menu_noFullScreen).setVisible(mIsFullScreen);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menu_guide:
			goToGuide();
			break;
		case R.id.menu_fullScreen:
			fullScreen(true);
			break;
		case R.id.menu_noFullScreen:
			fullScreen(false);
			break;
		case R.id.menu_feedback:
		    startActivity(new Intent(this, FeedbackActivity.class));
		    break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Acts only on a real change, so repeat calls neither touch the window nor write the
	 * preference; e.g. a stored true at start flips false to true and saves true again.
	 */
	private void fullScreen(boolean fullScreen) {
		if ( mIsFullScreen != fullScreen) {
			mIsFullScreen = fullScreen;
			if ( mIsFullScreen ) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			SharedPreferences prefs = getSharedPreferences(RunConfigFileName, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("fullScreen", mIsFullScreen).commit();
		}
	}
	
	private void goToGuide() {
		Intent intent = new Intent(this, GuideActivity.class);
		startActivity(intent);
	}

	/**
	 * A null string leaves the keys unchanged and "" clears them all; "a;;b" adds "a" and "b" and
	 * skips the empty piece.
	 */
	private void updateApiKeys(String keysString) {
		if (keysString != null) {
			Engine engine = Engine.getInstance();
			engine.clearApiKeys();

			if (!"".equals(keysString)) {
				for (String key : keysString.split(";")) {
					if (!"".equals(key)) {
						engine.addApiKey(key);
					}
				}
			}
		}
	}

}
