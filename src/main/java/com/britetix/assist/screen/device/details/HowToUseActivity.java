/*
 * Shows the quick start help for answering, ending and rejecting calls, with the settings menu
 * hidden. After the layout is set, each step text is prefixed with a dash.
 */
package com.britetix.assist.screen.device.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.britetix.assist.screen.MasterActivity;
import com.lanvobex.jabraassist.R;

public class HowToUseActivity extends MasterActivity
{
	public static void start(Context context)
	{
		context.startActivity(new Intent(context, HowToUseActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		suppressSettingsMenu();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.quick_start_activity);
		getSupportActionBar().setTitle(R.string.Assist_Helena_62);
		initTexts();
	}
	
	private void initTexts()
	{
		prependBulletToText(R.id.qsg_howto_answer_call_1);
		prependBulletToText(R.id.qsg_howto_answer_call_2);
		prependBulletToText(R.id.qsg_howto_answer_call_3);
		
		prependBulletToText(R.id.qsg_howto_end_call_1);
		prependBulletToText(R.id.qsg_howto_end_call_2);
		
		prependBulletToText(R.id.qsg_howto_reject_call_1);
		prependBulletToText(R.id.qsg_howto_reject_call_2);
	}
	
	private void prependBulletToText(int idTextView)
	{
		TextView tv = (TextView) findViewById(idTextView);
		if (tv != null)
		{
			// For example, a TextView reading "Press the button" becomes "- Press the button". An
			// id not found in the layout is skipped silently.
			String text = "- " + tv.getText();
			tv.setText(text);
		}
	}
}
