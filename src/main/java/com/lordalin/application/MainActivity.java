/*
 * Shows the launcher layout and, on the app's first launch, opens SetupWizard on top of it. After
 * that, open routes each button of the layout to the pairing, clipboard sharing, file sending or
 * settings screen.
 */
package com.lordalin.application;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Launcher screen: opens the setup wizard on the first launch and leads to the other screens.
 */
public class MainActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		SharedPreferences preferences = getSharedPreferences(Constants.preferenceFileKey, MODE_PRIVATE);
		if (preferences.getBoolean(Constants.first_launch, true))
		{
			// The flag is cleared before the wizard starts, so the wizard opens on one launch
			// only, even if the user leaves it unfinished.
			preferences.edit().putBoolean(Constants.first_launch, false).apply();
			startActivity(new Intent(this, SetupWizard.class));
		}
	}

	/**
	 * The buttons of activity_main call this through android:onClick.
	 */
	public void open(View button)
	{
		if (button.getId() == R.id.pairButton)
		{
			startActivity(new Intent(this, PairingActivity.class));
		}
		else if (button.getId() == R.id.shareTextButton)
		{
			Intent share = new Intent(this, ShareClipboard.class);
			// Only the text of the first clip item is passed on; when the clipboard is empty or
			// holds no text, ShareClipboard starts without the extra.
			ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
			{
				share.putExtra(Constants.text_to_send, clip.getItemAt(0).getText().toString());
			}
			startActivity(share);
		}
		else if (button.getId() == R.id.sendFileButtonMain)
		{
			startActivity(new Intent(this, SendFileActivity.class));
		}
		else if (button.getId() == R.id.settingsButton)
		{
			startActivity(new Intent(this, SettingsActivity.class));
		}
	}
}
