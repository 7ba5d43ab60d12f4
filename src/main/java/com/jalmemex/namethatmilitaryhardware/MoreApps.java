/*
 * Builds and shows a list of promoted apps from newline-separated entries in the "news"
 * preference, or from a default list for the market mode when that is empty. Each long enough line
 * becomes an entry; entries without an image or not available are dropped, and weights are
 * adjusted using stored install history and paid-app counts. The list is sorted, entries sharing a
 * package are merged by adding their weights, and the result backs both the adapter and click
 * handling. Tapping opens the entry's link in the way the current market mode accepts, and
 * loadApps rebuilds everything on creation and on configuration changes.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MoreApps extends Activity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private NewsAdapter adapter;
	private NewsItem[] apps;
	/**
	 * Holds package names as strings of their hashCode, matching how the preference strings are
	 * compared below.
	 */
	private Set allTimeInstalled = new TreeSet();
	private Set currentInstalled = new TreeSet();
	private Set bundledIconKeys = new TreeSet();
	private List appList = new ArrayList();
	/**
	 * Set when the activity object is built, so the logged time covers creation through the first
	 * layout.
	 */
	private long startTime = System.currentTimeMillis();
	
	private void loadApps()
	{
		this.setContentView(R.layout.more_apps);
		
		this.bundledIconKeys = AppHelper.loadNewsIcons(this);
		this.allTimeInstalled = AppHelper.splitToTreeSet(((MyApp)getApplication()).prefs.getString("allTimeInstalledPackagesStr", ""));
		this.currentInstalled = AppHelper.splitToTreeSet(((MyApp)getApplication()).prefs.getString("currentInstalledPackagesStr", ""));
		
		appList.clear();
		String news = ((MyApp)getApplication()).prefs.getString("news", "");
		if (news.equals(""))
			news = AppHelper.buildShareUrlList(((MyApp)getApplication()).marketMode);
		String[] lines = news.split("\n");
		String language = ((MyApp)getApplication()).prefs.getString("language","");
		for (int i=0;i<lines.length;i++)
		{
			// Lines of 10 characters or fewer after trimming are skipped as blank or incomplete
			// entries.
			if (lines[i].trim().length()>10)
			{
				NewsItem ni = new NewsItem(this,((MyApp)getApplication()).prefs,
						lines[i].trim(),
						bundledIconKeys,language);
				
				if (ni.hasImage)
				{			
					if (!ni.isAvailable())
						continue;
					if (ni.packageName != null && !ni.packageName.equals("none") && !ni.packageName.equals(""))
					{
						// Install history stores hash codes, so the name is hashed the same way
						// before lookup.
						String packageHash = String.valueOf(ni.packageName.hashCode());
						//lowest priority for currently installed apps
						if (this.currentInstalled.contains(packageHash))
							ni.weight = 1/512f;
						//lower priority for previously installed apps
						else if (this.allTimeInstalled.contains(packageHash))
							ni.weight = ni.weight/4;
						//never show same app
						else if (ni.packageName.equals(this.getApplicationInfo().packageName))
							ni.weight=1/512f;
						else if (ni.key != null && (ni.key.contains("Key")))
						{
							if (ni.key.contains("Master"))
							{
								//master keys also scale with the number of own apps
								int nApps = ((MyApp)getApplication()).prefs.getInt(AppHelper.myAppCountKey, 1);
								// With 4 own apps the factor is 2; with no paid apps the paid term
								// is 1, so the weight becomes twice the priority, and 15 paid apps
								// raise the paid term to 8.
								float appCountFactor = (float)Math.pow(nApps,0.5f);
								ni.weight = (float) Math.pow((((MyApp)getApplication()).prefs.getInt("paidAppsCount", 0)+1),0.75f)*
										ni.priority*
										appCountFactor;
							}else
							{
								ni.weight = ni.priority*
										(float) Math.pow((((MyApp)getApplication()).prefs.getInt("paidAppsCount", 0)+1),0.75f);
							}
						}	
					}
					appList.add(ni);
				}
			}
		}
		// Ordered by NewsItem's natural ordering before merging, so each merged entry keeps the
		// position of its first occurrence.
		Collections.sort(appList);
		
		//merge entries that share a package
		for (int i =0;i<appList.size();i++)
			for (int j =i;j<appList.size();j++)
			{
				if (i!=j && ((NewsItem)appList.get(i)).packageName.equals(((NewsItem)appList.get(j)).packageName))//add the duplicate's weight and drop it
				{
					((NewsItem)appList.get(i)).weight += ((NewsItem)appList.get(j)).weight;
					appList.remove(j);
					// Stepping back rechecks the entry that shifted into slot j after the removal;
					// with packages A, B, A the third entry is folded into the first.
					j--;
				}
			}
		
		// The array index matches list position, which onItemClick uses to find the tapped entry.
		apps = new NewsItem[appList.size()];
		for (int i =0;i<appList.size();i++)
		{
			apps[i] = (NewsItem) appList.get(i);
		}
		
		listView = (ListView)findViewById(R.id.listViewMoreApps);
		// Scales the stored size by 0.92 and truncates, so 25 gives 23.
		int textSize = (int) (0.92*((MyApp)getApplication()).prefs.getInt("mts", 2));
		adapter = new NewsAdapter((MyApp)getApplication(), this,apps,textSize);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Posted so the time is logged after the queued layout work for the new list.
		findViewById(R.id.moreAppsParent).post(new Runnable() {public void run() {Log.e("wtf","time to open moreApps: " + (System.currentTimeMillis() - startTime));} });
	}
	
	 @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	         super.onConfigurationChanged(newConfig);
	         loadApps();
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (((MyApp)this.getApplication()).prefs.getBoolean("hideStatusBar",false))
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	 	loadApps();
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		String urlString = apps[position].url;
		// Entries whose url is "none" do nothing; the click is reported only when the verbosity
		// setting contains "22".
		if (!urlString.equals("none"))
		{
			if (((MyApp)getApplication()).prefs.getString(AppHelper.reportingVerbositiesKey,"").contains("22"))
			{
				String message = "clicked in more apps " + apps[position].text;
				apps[position].incrementClicks();
				Analytics.sendTimedStats(this, ((MyApp)getApplication()).prefs,0.51f, message);
			}
			final String myMarket = ((MyApp)getApplication()).marketMode;
			// Play modes open http or market links, amazon only http links, and androidpit the
			// same as Play; other modes ignore the tap.
			if (myMarket.equals("gplay") || myMarket.equals("gplay2"))
			{
				if (urlString.contains("http") || urlString.contains("market"))
				{
					Intent browserMode = new Intent(Intent.ACTION_VIEW);
					browserMode.setData(Uri.parse(urlString));
					startActivity(browserMode);
				}
			}else if (myMarket.equals("amazon"))
			{
				if (urlString.contains("http"))
				{
					Intent browserMode = new Intent(Intent.ACTION_VIEW);
					browserMode.setData(Uri.parse(urlString));
					startActivity(browserMode);
				
				}
			}else if (myMarket.equals("nook"))
			{
				if (urlString.startsWith("ean="))
				{
					// Removes the prefix and all spaces, so "ean=12 34" gives "1234".
					String eanNumber = urlString.replace("ean=", "").replace(" ", "");
					//launch b&n to open to page for ean
					Intent browserNook = new Intent();
					browserNook.setAction("com.bn.sdk.shop.details");
					browserNook.putExtra("product_details_ean", eanNumber);
					startActivity(browserNook);
				}
			}else if ( myMarket.equals("androidpit"))
			{
				if (urlString.contains("http") || urlString.contains("market"))
				{
					Intent browserMode = new Intent(Intent.ACTION_VIEW);
					browserMode.setData(Uri.parse(urlString));
					startActivity(browserMode);
				}
			}
		}
	}

	
	@Override
    protected void onPause() {
		Log.v("wtf","moreApps onPause()");
		super.onPause();
		((MyApp)getApplication()).recordActivityPause(this);
    }

	@Override
    protected void onResume() {
		super.onResume();
		((MyApp)getApplication()).resumeSession();
		if (((MyApp)getApplication()).prefs.getString(AppHelper.reportingVerbositiesKey,"").contains("05"))
			Analytics.sendStats(this, ((MyApp)getApplication()).prefs,"moreApps onResume()");
 
    }
	

}
