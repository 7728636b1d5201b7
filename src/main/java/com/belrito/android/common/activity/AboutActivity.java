package com.belrito.android.common.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.welmelin.android.common.ActivityBase;
import com.welmelin.android.common.util.CommonFunction;

public class AboutActivity extends ActivityBase {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView title = (TextView)findViewById(R.id.app_title_bar_text_id);
		if (null != title) {
			title.setText(R.string.pre_about);
		}

		TextView clientVersion = (TextView)findViewById(R.id.client_version);
		String version = CommonFunction.getApplicationVersion(this);
		String clientBrandableVersion = getString(R.string.customer_code);
		// An empty customer code leaves the version as is; for example, version 2.1 with code X
		// becomes 2.1-X.
		if (!TextUtils.isEmpty(clientBrandableVersion)) {
			version += "-" + clientBrandableVersion;
		}
		String versionName =String.format(getString(R.string.pre_about_mgs_version), version);
		clientVersion.setText(versionName);

		TextView eulaTextView = (TextView)findViewById(R.id.client_eula_text_view);
		// The two strings are joined with no separator, so any spacing or line break between them
		// must come from the resources.
		String eulaText = getString(R.string.app_copyright) + getString(R.string.third_party_libraries);
		eulaTextView.setText(eulaText);
	}

	protected int getEulaResourceId() {
		return R.string.eula;
	}
}
