package com.lorvivia.collageeditor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorvivia.socphotoeff.R;

/**
 * Dialog-style screen asking for a rating. It is shown at most once per process, because any way
 * of closing it clears enabled.
 */
public class RateActivity extends Activity
{
	public static boolean enabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_rate);

		// Display some details
		Spanned rate5Stars = Html.fromHtml(getString(R.string.rate_please_5stars));
		TextView rate5StarsText = (TextView) findViewById(R.id.rate_please_5stars_text);
		rate5StarsText.setText(rate5Stars);
		Button button = (Button)findViewById(R.id.cancel_btn);
		button.setText(android.R.string.no);
	}
	
	public static void showRateDialog(Activity activity) {
		if (enabled) {
			// A stored doHide flag disables the dialog for the rest of the process without showing
			// it.
			SharedPreferences prefs = activity.getSharedPreferences("rate_activity.prefs", MODE_PRIVATE);
			boolean hide = prefs.getBoolean("doHide", false);
			if (hide) {
				// The user asked not to be reminded again
				enabled = false;
				
			} else {
				activity.startActivity(new Intent(activity, RateActivity.class));
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Even "remind me later" disables the dialog, until the process restarts.
		enabled = false;
	}

	/** Button Click: Rate now */
	public void rate5Click(View v)
	{
		// Close this activity
		finish();
		// Hide the dialog forever
		hideRateForever();
		// Goto Android Market, where a store app is installed
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ getApplicationContext().getPackageName())));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** Button Click: Remind me later */
	public void remind5Click(View v)
	{
		// Close this activity
		finish();
	}

	/** Button Click: No, thanks */
	public void cancelClick(View v)
	{
		// Stop reminding
		hideRateForever();
		// Close this activity
		finish();
	}

	/** Stores in preferences to hide this dialog FOREVER */
	private void hideRateForever()
	{
		SharedPreferences prefs = getSharedPreferences(
				"rate_activity.prefs", MODE_PRIVATE
		);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("doHide", true);
		// commit writes synchronously, so the flag is stored before the store page opens.
		edit.commit();
	}
}
