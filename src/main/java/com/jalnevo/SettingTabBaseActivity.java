/*
 * Drives the settings tab screens. On each resume it marks the settings tab icon as current and
 * the album icon as normal. Subclasses call makeSettingRow to fill one row of the settings list
 * from a layout id. A SettingRowStatus decides whether the row's check box shows and its checked
 * state, or whether the whole row is greyed out and disabled.
 */
package com.jalnevo;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevo.util.LocalizationUtil;

public class SettingTabBaseActivity extends ThetaBaseActivity {

    protected enum SettingRowStatus { 
    	CHECKBOX_INVISIBLE, CHECKBOX_VISIBLE_CHECKED, CHECKBOX_VISIBLE_UNCHECKED, DISABLED
    }
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Runs on every resume, not only on creation, so the tab icons are reset after returning
		// from another screen.
		resetTabIcon();
	}
	
	@Override
	protected void resetTabIcon() {
		
		ImageView btnAlbum = (ImageView)findViewById(R.id.imageView_album);
		if (null != btnAlbum) {
			btnAlbum.setImageResource(R.drawable.tab_album_normal);
		}
		
		ImageView btnSetting = (ImageView)findViewById(R.id.imageView_setting);
		if (null != btnSetting) {
			btnSetting.setImageResource(R.drawable.tab_setting_current);
		}
	}
	
	protected void makeSettingRow(
			int layoutId,
			String titleText,
			String statusText,
			View.OnClickListener clickListener,
			Integer iconResId,
			SettingRowStatus rowStatus) {

		// Title, status, icon and check box are looked up inside this row, so every row layout
		// must hold those child ids.
		LinearLayout settingRow = (LinearLayout)findViewById(layoutId);

		// hide the Twitter row when app version is China.
		if (LocalizationUtil.isChina()) {
			if (layoutId == R.id.setting_row_twitter) {
				settingRow.setVisibility(View.GONE);
			}
		}
		
		TextView title = (TextView)settingRow.findViewById(R.id.setting_list_text);
		title.setText(titleText);
		
		TextView status = (TextView) settingRow.findViewById(R.id.setting_list_status);
		// A null status clears the text rather than leaving an earlier value in place.
		if (null != statusText) {
			status.setText(statusText);			
		} else {
			status.setText("");
		}
		
		if ( null != clickListener ) {
			settingRow.setOnClickListener(clickListener);
		}
		
		if ( null != iconResId ) {
			ImageView icon = (ImageView)settingRow.findViewById(R.id.setting_list_icon);
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(iconResId);
		}
		
		CheckBox box = (CheckBox) settingRow.findViewById(R.id.setting_list_switch);
		
		// The row is first reset to enabled state and colours, so a row rebuilt after being
		// DISABLED returns to normal unless DISABLED is passed again.
		settingRow.setEnabled(true);
		title.setTextColor(getResources().getColor(R.color.setting_list_enabled));
		status.setTextColor(getResources().getColor(R.color.setting_list_status_enabled));
		
		// rowStatus must not be null, since a switch on a null enum throws NullPointerException.
		switch (rowStatus) {
		case CHECKBOX_INVISIBLE:
			box.setVisibility(View.GONE);
			break;
		case CHECKBOX_VISIBLE_CHECKED:
			box.setVisibility(View.VISIBLE);
			box.setChecked(true);
			break;
		case CHECKBOX_VISIBLE_UNCHECKED:
			box.setVisibility(View.VISIBLE);
			box.setChecked(false);
			break;		
		case DISABLED:
			box.setVisibility(View.GONE);
			settingRow.setEnabled(false);	
			title.setTextColor(getResources().getColor(R.color.setting_list_disabled));
			status.setTextColor(getResources().getColor(R.color.setting_list_disabled));
			break;
		}
	}
}
