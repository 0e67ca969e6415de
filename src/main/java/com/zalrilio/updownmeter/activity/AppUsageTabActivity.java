/*
 * Shows the app usage list as a tab. It loads apps sorted by name with unsupported apps hidden,
 * both on creation and on each press of the update button, and a second button opens the
 * full-screen version with its menu.
 */
package com.zalrilio.updownmeter.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalrilio.updownmeterlib.R;

public class AppUsageTabActivity extends Activity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appusagetab);
		final ListView listView = (ListView)findViewById(R.id.appusage_list);
		AppUsageActivity.updateDataSource(AppUsageTabActivity.this, listView, AppUsageActivity.MENUITEM_SORT_BY_NAME, false);

        Button btn = (Button) findViewById(R.id.appusage_btnUpdate);
        btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUsageActivity.updateDataSource(AppUsageTabActivity.this, listView, AppUsageActivity.MENUITEM_SORT_BY_NAME, false);
			}
		});
		btn = (Button) findViewById(R.id.appusage_btnFullscreen);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Asks the hosting MainActivity which class to open, so this activity must run as
				// a tab whose parent is a MainActivity, or the cast fails.
				Intent intent = new Intent(getApplicationContext(), ((MainActivity)getParent()).getAppUsageActivity());
				startActivity(intent);
			}
		});
    }
}
