package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists every screen that the manifest declares, by its label, and opens the one
 * tapped. It is the parent the screens go up to (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity {

	private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageManager pm = getPackageManager();
		List<String> labels = new ArrayList<String>();
		try {
			ActivityInfo[] activities = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			if (activities != null) {
				for (ActivityInfo info : activities) {
					if (!info.name.equals(getClass().getName())) {
						screens.add(info);
						labels.add(info.loadLabel(pm).toString());
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// our own package is always there
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent().setClassName(MainActivity.this, screens.get(position).name));
			}
		});
		setContentView(list);
	}
}
