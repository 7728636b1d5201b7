/*
 * Edits the media settings on a preference screen: audio and video codecs, resolution, bitrate,
 * frame rate and three switches. onCreate binds each control by its key, and initData fills the
 * list choices and loads the stored values from UCSharedPreference; the reset item runs initData
 * again. Nothing is applied while the screen is open, because onDestroy writes each current value
 * back to UCSharedPreference and then passes the same values to the TPJniManager. The codec dialog
 * helpers build one checkbox per name from a semicolon-separated list, share enabledCodecsMap
 * between audio and video, and save the checked names as a semicolon-joined string.
 */
package com.belrito.android.common.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.TPJniManager;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoControllActivity extends PreferenceActivity {
	
	private ListPreference audioCodecs;
	private ListPreference videoCodecs;
	private ListPreference resolution;
	private ListPreference bitrate;
	private ListPreference framesPerSecond;
	private CheckBoxPreference rotation;
	private CheckBoxPreference ars;
	private CheckBoxPreference sync;
	private Preference reset;
	/**
	 * Maps a codec name to its checkbox in the dialog being built. Both dialogs add to it, entries
	 * are never removed, and a repeated name keeps only its newest checkbox.
	 */
	private HashMap<String, CheckBox> enabledCodecsMap = new HashMap<String, CheckBox>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before findPreference, or every lookup below returns
		// null.
		addPreferencesFromResource(R.xml.video_controll_activity);
		audioCodecs = (ListPreference) findPreference("audio_codecs");
		videoCodecs = (ListPreference) findPreference("video_codecs");
		resolution = (ListPreference) findPreference("resolution");
		bitrate = (ListPreference) findPreference("bitrate");
		framesPerSecond = (ListPreference) findPreference("frames_per_second");
		rotation = (CheckBoxPreference) findPreference("rotation");
		ars = (CheckBoxPreference) findPreference("ars");
		sync = (CheckBoxPreference) findPreference("audio_video_sync");
		reset = findPreference("reset");
		
		initData();
	}
	
	/**
	 * Fills the choices before setting values so that each stored value can match an entry; a
	 * value missing from the entry values selects nothing. Also registers the reset listener, so
	 * the first call must come after the controls are found.
	 */
	private void initData() {
		initAudioCodecs();
		initVideoCodecs();
		initResolution();
		initBitrate();
		initFramesPerSecond();		
		rotation.setChecked(UCSharedPreference.getConfigRotation(getApplicationContext()));
		ars.setChecked(UCSharedPreference.getConfigArs(getApplicationContext()));
		sync.setChecked(UCSharedPreference.getConfigSync(getApplicationContext()));
		
		reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Reset reloads every control from UCSharedPreference, replacing any choice made
				// since the screen opened with the stored one, and registers this listener again.
				initData();								
				return true;
			}
		});
	}
	
	private void initBitrate() {
		// Entries and values are the same strings, so the stored bitrate is shown as it is.
		bitrate.setEntries(new String[]{"16", "32", "64", "128", "256", "512" , "1024", "1350"});
		bitrate.setEntryValues(new String[]{"16", "32", "64", "128", "256", "512" , "1024", "1350"});
		bitrate.setValue(UCSharedPreference.getConfigBitrate(getApplicationContext()));
	}
	
	private void initFramesPerSecond() {
		framesPerSecond.setEntries(new String[]{"10", "12", "15", "20", "25", "30"});
		framesPerSecond.setEntryValues(new String[]{"10", "12", "15", "20", "25", "30"});
		framesPerSecond.setValue(UCSharedPreference.getConfigFramesPerSecond(getApplicationContext()));
	}
	
	private void initResolution() {
		// The labels double as stored values, including the two custom sizes with their spaces and
		// parentheses.
		resolution.setEntries(new String[]{"SUBQCIF", "QCIF" , "CIF", "4CIF", "QQVGA", "QVGA", "VGA", "SVGA", 
				"HD", "XGA", "FULL_HD", "WIDE_FULL_HD", "Custom (320x320)", "Custom (480x480)"});
		resolution.setEntryValues(new String[]{"SUBQCIF", "QCIF" , "CIF", "4CIF", "QQVGA", "QVGA", "VGA", "SVGA", 
				"HD", "XGA", "FULL_HD", "WIDE_FULL_HD", "Custom (320x320)", "Custom (480x480)"});
		resolution.setValue(UCSharedPreference.getConfigResolution(getApplicationContext()));
	}

	@Override
	protected void onDestroy() {
		UCSharedPreference.setConfigEnabledAudioCodecs(getApplicationContext(), audioCodecs.getValue());
		UCSharedPreference.setConfigEnabledVideoCodecs(getApplicationContext(), videoCodecs.getValue());
		UCSharedPreference.setConfigResolution(getApplicationContext(), resolution.getValue());
		UCSharedPreference.setConfigBitrate(getApplicationContext(), bitrate.getValue());
		UCSharedPreference.setConfigFramesPerSecond(getApplicationContext(), framesPerSecond.getValue());
		UCSharedPreference.setConfigRotation(getApplicationContext(), rotation.isChecked());
		UCSharedPreference.setConfigArs(getApplicationContext(), ars.isChecked());
		UCSharedPreference.setConfigSync(getApplicationContext(), sync.isChecked());
		
		TPJniManager jni = ClientCommonApplication.getInstance().getTPJniManager();
		jni.setAudioCodecs(audioCodecs.getValue());
		jni.setVideoCodecs(videoCodecs.getValue());
		jni.setResolution(resolution.getValue());
		jni.setBitrate(bitrate.getValue());
		jni.setFramerate(framesPerSecond.getValue());
		jni.setRotation(rotation.isChecked());
		jni.setArs(ars.isChecked());
		jni.setSync(sync.isChecked());
		
		super.onDestroy();
	}
	
	private void initVideoCodecs() {		
		// The first entry shows a label but stores "all"; each codec name stores itself.
		videoCodecs.setEntries(new String[]{"All Video Codecs", "H264", "H263", "H263+"});
		videoCodecs.setEntryValues(new String[]{"all", "H264", "H263", "H263+"});
		videoCodecs.setValue(UCSharedPreference.getConfigEnabledVideoCodecs(getApplicationContext()));		
	}	
	
	private void initAudioCodecs() {
		audioCodecs.setEntries(new String[]{"All Audio Codecs", "G722", "G729", "PCMU", "PCMA", "AMR", "AMR-WB"});
		audioCodecs.setEntryValues(new String[]{"all", "G722", "G729", "PCMU", "PCMA", "AMR", "AMR-WB"});
		audioCodecs.setValue(UCSharedPreference.getConfigEnabledAudioCodecs(getApplicationContext()));
	}
	
	/**
	 * Reads the detected codecs, a semicolon-separated list, and shows a dialog with one checkbox
	 * per name, pre-checking those in the stored enabled list. Both OK and cancel save the checked
	 * names as the enabled audio codecs, and an empty detected list shows a toast instead.
	 */
	private void createAudioCodecsDialog(){					
		final String audioCodecsList = UCSharedPreference.getConfigAudioCodecs(getApplicationContext());				
		if (TextUtils.isEmpty(audioCodecsList)) {
			Toast.makeText(this, "No audio codecs detected!", Toast.LENGTH_LONG).show();
		} else {
			final String[] audioCodexArray;
			// Splits only when a semicolon appears after the first character, so "G722;PCMU"
			// becomes two names, while a list without one becomes a single name.
			if (audioCodecsList.indexOf(";")>0) {
				audioCodexArray = audioCodecsList.split(";");				
			} else {
				audioCodexArray = new String[]{audioCodecsList};				
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Audio Codecs");
			
			// The view is built before pre-checking, since createCodecsRow fills enabledCodecsMap,
			// which the loop below reads.
			builder.setView(createCodecsListView(audioCodexArray));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {									
					String enabledAudioCodex = saveCodex(audioCodexArray);
					UCSharedPreference.setConfigEnabledAudioCodecs(getApplicationContext(), enabledAudioCodex);
					
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					String enabledAudioCodex = saveCodex(audioCodexArray);
					UCSharedPreference.setConfigEnabledAudioCodecs(getApplicationContext(), enabledAudioCodex);
				}
			});
			
			String enabledAudioCodecsList = UCSharedPreference.getConfigEnabledAudioCodecs(getApplicationContext());
			if (!TextUtils.isEmpty(enabledAudioCodecsList)) {
				String[] enabledAudioCodexArray;
				if (enabledAudioCodecsList.indexOf(";")>0) {
					enabledAudioCodexArray = enabledAudioCodecsList.split(";");				
				} else {
					enabledAudioCodexArray = new String[]{enabledAudioCodecsList};				
				}
				for (int i=0; i<enabledAudioCodexArray.length; ++i) {
					// Stored names with no row in this dialog are skipped.
					if (enabledCodecsMap.containsKey(enabledAudioCodexArray[i])) {
						enabledCodecsMap.get(enabledAudioCodexArray[i]).setChecked(true);
					} 
				}
			}
			
			builder.create().show();
		}		
	}
	
	/**
	 * Same flow as the audio dialog, reading the detected video codecs and saving to the enabled
	 * video codecs.
	 */
	private void createVideoCodecsDialog(){					
		final String videoCodecsList = UCSharedPreference.getConfigVideoCodecs(getApplicationContext());				
		if (TextUtils.isEmpty(videoCodecsList)) {
			Toast.makeText(this, "No cideo codecs detected!", Toast.LENGTH_LONG).show();
		} else {
			final String[] videoCodexArray;
			if (videoCodecsList.indexOf(";")>0) {
				videoCodexArray = videoCodecsList.split(";");				
			} else {
				videoCodexArray = new String[]{videoCodecsList};				
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Video Codecs");
			
			builder.setView(createCodecsListView(videoCodexArray));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {									
					String enabledVideoCodex = saveCodex(videoCodexArray);
					UCSharedPreference.setConfigEnabledVideoCodecs(getApplicationContext(), enabledVideoCodex);
					
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					String enabledVideoCodex = saveCodex(videoCodexArray);
					UCSharedPreference.setConfigEnabledVideoCodecs(getApplicationContext(), enabledVideoCodex);
				}
			});
			
			String enabledVideoCodecsList = UCSharedPreference.getConfigEnabledVideoCodecs(getApplicationContext());
			if (!TextUtils.isEmpty(enabledVideoCodecsList)) {
				String[] enabledVideoCodexArray;
				if (enabledVideoCodecsList.indexOf(";")>0) {
					enabledVideoCodexArray = enabledVideoCodecsList.split(";");				
				} else {
					enabledVideoCodexArray = new String[]{enabledVideoCodecsList};				
				}
				for (int i=0; i<enabledVideoCodexArray.length; ++i) {
					if (enabledCodecsMap.containsKey(enabledVideoCodexArray[i])) {
						enabledCodecsMap.get(enabledVideoCodexArray[i]).setChecked(true);
					} 
				}
			}
			
			builder.create().show();
		}		
	}
	
	/**
	 * Empty names, such as the middle one from "H264;;H263", get no row.
	 */
	private View createCodecsListView(String[] codexArray) {
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		for (int i=0; i<codexArray.length; ++i) {
			if (!TextUtils.isEmpty(codexArray[i])) {					
				View codexRow = createCodecsRow(codexArray[i]);	
				main.addView(codexRow);	
			}			
		}					
		return main;
	}
	
	private View createCodecsRow(String codec) {
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.HORIZONTAL);
		CheckBox checkBox = new CheckBox(this);
		enabledCodecsMap.put(codec, checkBox);
		main.addView(checkBox);
		TextView codecName = new TextView(this);
		codecName.setText(codec);
		main.addView(codecName);
		return main;
	}
	
	/**
	 * Keeps the order of codexArray, adds a name once for each occurrence whose checkbox is
	 * checked, and skips names without a checkbox.
	 */
	private String saveCodex(String[] codexArray) {
		ArrayList<String> codecs = new ArrayList<String>();
		for (int i=0; i<codexArray.length; ++i) {
			if (enabledCodecsMap.containsKey(codexArray[i])) {
				CheckBox checkBox = enabledCodecsMap.get(codexArray[i]);
				if (checkBox.isChecked()) {
					codecs.add(codexArray[i]);
				}
			} 
		}
		
		return formatAudioVideoCodecs(codecs);
	}
	
	/**
	 * Joins with ";" between names and none after the last: ["G722","PCMU"] gives "G722;PCMU", a
	 * single name gives that name, and an empty or null list gives "".
	 */
	private String formatAudioVideoCodecs(ArrayList<String> codecsArray) {
		String codecsString = "";		
		if (codecsArray != null) {
			for (int i=0; i<codecsArray.size(); ++i) {
				if (i<codecsArray.size()-1) {
					codecsString += codecsArray.get(i) + ";";
				} else {
					codecsString += codecsArray.get(i);
				}											
			}			
		}
				
		return codecsString;		
	}	
}
