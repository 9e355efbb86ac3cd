/*
 * Exists only to carry one non-cancelable alert built from the starting intent; the activity
 * finishes when OK is pressed, so it lives as long as its dialog.
 */
package com.belvonix.slidecircus.gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * The alert that Spurga starts: type 0 shows the extras "title" and "text" (androidAlert),
 * type 1 the Play services error (showGameCenterErrorDialog). OK closes it.
 */
public class DialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A missing type extra reads as 0 and so falls to the title-and-text branch.
		if (intent.getIntExtra("type", 0) == 1)
			builder.setMessage(R.string.play_services_error);
		else
			builder.setTitle(intent.getStringExtra("title")).setMessage(intent.getStringExtra("text"));
		// With cancel disabled, back and outside taps do nothing, leaving OK as the only way out.
		builder.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
	}
}
