package com.teldafen.teldafen_sp8100;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teldafen.teldafen_sp8100.misc.UIController;

/**
 * Help screen that displays help information to the user.
 */
public class Help extends AppCompatActivity {
	private static final String TAG = "HELP";
	private static final boolean D = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		TextView ccsCopyright = (TextView) findViewById(R.id.copyright_info);
		SettingsActivity.makeCopyrightString(ccsCopyright,
				getResources().getString(R.string.ccs_company_name),
				getResources().getString(R.string.ccs_company_url),
				getResources().getString(R.string.company_name),
				getResources().getString(R.string.company_url));

		// Remove "Framework" help information, if specified.
		int help_frame = getResources().getInteger(R.integer.framework_help);
		// Any nonzero resource value keeps the framework section, and only 0 empties its
		// container.
		if (help_frame == 0) {
			LinearLayout linear_frame = (LinearLayout) Help.this.findViewById(R.id.framework_help_container);
			linear_frame.removeAllViews();
		}
	}

	@Override
	public void onStart() {
		UIController.getInstance().setActivity(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		UIController.getInstance().removeActivity(this);
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
