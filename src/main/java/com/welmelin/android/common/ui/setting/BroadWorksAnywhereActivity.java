/*
 * Shows the user's BroadWorks Anywhere settings: an alert-all-locations checkbox and a list of
 * alert locations. Both are refreshed from the server through XsiRequestManager each time the
 * screen resumes. Every server call runs on a new background thread and posts its result back
 * through uiHandler, where it is copied into bwAnywhereData and pushed to the views by
 * showFeatureList and showLocList. Toggling the checkbox sends the new value and then reads the
 * whole configuration again. Tapping a location loads its details into the alertloc_* default
 * shared preferences before opening BroadWorksAnywhereLocActivity, while the add button clears
 * those keys and opens the same screen with no telephone number.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.xsi.XsiRequestException;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;

public class BroadWorksAnywhereActivity extends ListActivity {
	static final int DIALOG_CONFIG_ID = 0;
	
	private XsiRequestManager xsiRequestManager;
	private Handler uiHandler;
	/**
	 * The one copy of the server configuration that the views read; it is written only inside
	 * runnables posted to uiHandler, so all reads and writes happen on the main thread.
	 */
	private BroadWorksAnywhereData bwAnywhereData;
	
	private BroadWorksAnywhereLocListAdapter bwalla;
	
	private CheckBox chkBoxAlertAllLoc;
	private boolean updatingAlertAll;
	private Button btnAddLoc;
    
	/**
	 * setChecked fires the checkbox listener when the value changes; updatingAlertAll keeps a
	 * refresh that flips the box from sending that value back to the server.
	 */
	private void showFeatureList() {
		updatingAlertAll = true;
		chkBoxAlertAllLoc.setChecked(bwAnywhereData.bAlertAllLocations);
		updatingAlertAll = false;
	}
	
	/**
	 * Keeps one adapter across refreshes. The first non-null list creates it; later lists replace
	 * its backing list and notify the view; a null list detaches it so nothing is shown. A null
	 * list before any adapter exists sets a null adapter, which is what happens in onCreate, since
	 * no data has arrived yet.
	 */
	private void showLocList(ArrayList<BroadWorksAnywhereLocData> locations) {
		if(bwalla==null) {
			if(locations!=null) {
				bwalla = new BroadWorksAnywhereLocListAdapter(this,locations);
			}
			setListAdapter(bwalla);
		} else {
			if(locations!=null) {
				bwalla.locArrayList = locations;
				bwalla.notifyDataSetChanged();
			} else {
				bwalla = null;
				setListAdapter(bwalla);
			}
		}
	}
	
	/**
	 * Fetches the configuration off the main thread. On a null result the alert-all flag is
	 * cleared and the list is emptied, while isEnabled and CallSettings keep their last values.
	 */
	private void retrieveConfigRequest() {
		new Thread(new Runnable() {
			public void run() {
				final BroadWorksAnywhereData result = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
				
				uiHandler.post(new Runnable() {

							public void run() {
								if (result != null) {
									bwAnywhereData.bAlertAllLocations = result.bAlertAllLocations;
									bwAnywhereData.bwAnywherelocs = result.bwAnywherelocs;
									bwAnywhereData.isEnabled = result.isEnabled;
									CallSettings.getInstance(getApplicationContext()).setHasAnywhere(result.isEnabled);
								}
								else {
									bwAnywhereData.bAlertAllLocations = false;
									bwAnywhereData.bwAnywherelocs = null;
								}
								showFeatureList();
								showLocList(bwAnywhereData.bwAnywherelocs);
							}
						});
			}
		}).start();
	}

	public void retrieveAllConfig() {
		retrieveConfigRequest();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.broadworksanywhere);
		
		uiHandler = new Handler();
		bwAnywhereData = new BroadWorksAnywhereData();
		xsiRequestManager = new XsiRequestManager(this.getApplicationContext());
		
		chkBoxAlertAllLoc = (CheckBox) findViewById(R.id.allalertlocenabled);
		chkBoxAlertAllLoc
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							final boolean isChecked) {
					if (updatingAlertAll) return;
					// Sends the new value in the background. If the request throws, the error is
					// toasted and no refresh follows, so the box keeps the user's value. On
					// success the configuration is read again so the flags and list match what the
					// server stored; unlike retrieveConfigRequest, a null read here leaves the
					// current display unchanged.
					new Thread(new Runnable() {
						public void run() {
							boolean shouldReturn = false;
							try {
								xsiRequestManager
										.putBroadWorksAnywhereServicesRequest(isChecked);
							} catch (XsiRequestException e) {
								BackgroundToast
										.show(BroadWorksAnywhereActivity.this, getString(R.string.error)
												+ e.getMessage());
								shouldReturn = true;
							}
							if(!shouldReturn) {
							final BroadWorksAnywhereData result = xsiRequestManager
									.getBroadWorksAnywhereServicesRequest();
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {

									public void run() {
										if (result != null) {
											bwAnywhereData.bAlertAllLocations = result.bAlertAllLocations;
											bwAnywhereData.bwAnywherelocs = result.bwAnywherelocs;
											bwAnywhereData.isEnabled = result.isEnabled;
											CallSettings.getInstance(getApplicationContext()).setHasAnywhere(result.isEnabled);
											showFeatureList();
											showLocList(bwAnywhereData.bwAnywherelocs);
										}
									}
								});
							}
							}
						}
				}).start();
				}
			});
		
		btnAddLoc = (Button) findViewById(R.id.broadworksanywhereaddbutton);
		btnAddLoc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Clear all preferences associated with Alert Locations
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(BroadWorksAnywhereActivity.this);
				SharedPreferences.Editor prefEditor = sharedPrefs.edit();
				
				// Removing every alertloc_* key makes the editor start blank, and the intent
				// carries no telephone number, so the editor opens in add mode.
				prefEditor.remove("alertloc_tn");
				prefEditor.remove("alertloc_description");
				prefEditor.remove("alertloc_active");
                prefEditor.remove("alertloc_outbound_alternative_number");
				prefEditor.remove("alertloc_call_control");
				prefEditor.remove("alertloc_diversion_inhibitor");
				prefEditor.remove("alertloc_answer_confirmation");
				prefEditor.commit();

				Intent i = new Intent(BroadWorksAnywhereActivity.this,
						BroadWorksAnywhereLocActivity.class);
				startActivity(i);
			}
		});
		
		
        // Runs before any data has arrived: the box starts unchecked and the list has no adapter
        // until the fetch started in onResume returns.
        showFeatureList();
		showLocList(bwAnywhereData.bwAnywherelocs);
	}


	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		new Thread(new Runnable() {
			public void run() {
				final BroadWorksAnywhereLocData result = xsiRequestManager.getBroadWorksAnywhereLocServicesRequest(bwAnywhereData.bwAnywherelocs.get(position).tn);
				
				uiHandler.post(new Runnable() {
					public void run() {
						if (result != null) {
							SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BroadWorksAnywhereActivity.this);
							SharedPreferences.Editor prefEditor = sharedPrefs.edit();
							
							if(result.tn!=null) 
								prefEditor.putString("alertloc_tn", result.tn);
							else
								prefEditor.remove("alertloc_tn");
							
							if(result.description!=null) 
								prefEditor.putString("alertloc_description", result.description);
							else
								prefEditor.remove("alertloc_description");
							
							prefEditor.putBoolean("alertloc_active", result.bActive);
							prefEditor.putBoolean("alertloc_call_control", result.bCallControl);
							prefEditor.putBoolean("alertloc_diversion_inhibitor", result.bUseDiversionInhibitor);
							prefEditor.putBoolean("alertloc_answer_confirmation", result.bAnswerConf);
							prefEditor.commit();

							Intent i = new Intent(BroadWorksAnywhereActivity.this, BroadWorksAnywhereLocActivity.class);
							i.putExtra("alertloc_tn",bwAnywhereData.bwAnywherelocs.get(position).tn);
							startActivity(i);
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Fetching again on every resume is what refreshes the list after the editor closes
		// following an add, update or delete.
		retrieveAllConfig();
		
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
	}
	
	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}
	
	/**
	 * Renders one row per location. getItemId returns the position, so ids are not stable across
	 * refreshes.
	 */
	public static class BroadWorksAnywhereLocListAdapter extends BaseAdapter {
		private ArrayList<BroadWorksAnywhereLocData> locArrayList;

		private LayoutInflater mInflater;

		public BroadWorksAnywhereLocListAdapter(Context context,
				ArrayList<BroadWorksAnywhereLocData> results) {
			locArrayList = results;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return locArrayList.size();
		}

		public Object getItem(int position) {
			return locArrayList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses rows through the ViewHolder tag, so findViewById runs only when a row is first
		 * inflated. The first label shows the description or, when it is null or empty, the
		 * generic phone-number string. The second label shows the number, and the checkbox mirrors
		 * bActive.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.broadworksanywhere_entry, null);
				holder = new ViewHolder();
				holder.txtLabel1 = (TextView) convertView
						.findViewById(R.id.label);
				holder.txtLabel2 = (TextView) convertView
						.findViewById(R.id.label2);
				holder.chkboxFeature = (CheckBox) convertView
						.findViewById(R.id.featureenabled);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
            if (TextUtils.isEmpty(locArrayList.get(position).description)) {
				holder.txtLabel1.setText(R.string.phonenumber);
			} else {
				holder.txtLabel1.setText(locArrayList.get(position).description);
			}
			holder.txtLabel2.setText(locArrayList.get(position).tn);
			holder.chkboxFeature
					.setChecked(locArrayList.get(position).bActive);
			return convertView;
		}

		static class ViewHolder {
			TextView txtLabel1;
			TextView txtLabel2;
			CheckBox chkboxFeature;
		}
	}
}
