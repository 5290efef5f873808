/*
 * Builds a settings screen with a version row and a list of licence titles, one per License value.
 * A tap turns the shown title back into an asset file name with License.getFileNameFromTitle,
 * reads that asset in readAsset, and shows the text in a LicenseDialog only when reading returned
 * something. The dialog takes its title and text from its arguments bundle, which newInstance
 * fills, and not from fields.
 */
package com.jalnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalnevo.license.License;
import com.jalnevo.view.ThetaDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * App info screen: the app version and the titles of the licences; a tapped title opens the text
 * of its asset file.
 */
public class AppInfoActivity extends SettingTabBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which looks up the tab views.
        setContentView(R.layout.activity_app_info);
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_app_info);

        // The version name from ThetaApplication fills the row's value, and the checkbox is kept
        // hidden.
        makeSettingRow(R.id.app_info_row_version, getString(R.string.info_app_version),
                ThetaApplication.getInstance().getVersionName(), null, null, SettingRowStatus.CHECKBOX_INVISIBLE);

        // The titles are listed in the order of License.values().
        License[] licenses = License.values();
        // The titles array runs parallel to licenses, so list position i shows licenses[i].
        String[] titles = new String[licenses.length];
        for (int i = 0; i < licenses.length; i++) {
            titles[i] = getString(licenses[i].getTitleResourceId());
        }
        ListView listView = (ListView) findViewById(R.id.app_info_license_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The lookup uses the shown, localized title string and not the position, so
                // getFileNameFromTitle has to match the same text that getString produced above.
                String title = (String) parent.getItemAtPosition(position);
                String fileName = License.getFileNameFromTitle(title, AppInfoActivity.this);
                // A title without a file, or a file that can't be read, opens nothing.
                String text = readAsset(fileName);
                if (text != null) {
                    LicenseDialog.newInstance(title, text).showAllowingStateLoss(getFragmentManager());
                }
            }
        });
    }

    public static void startView(Activity activity) {
        Intent intent = new Intent(activity, AppInfoActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Reads an asset file as UTF-8 text. Returns null when fileName is null or can't be read.
     */
    private String readAsset(String fileName) {
        if (fileName == null) {
            return null;
        }
        // The try-with-resources block closes the asset stream both on return and when reading
        // throws.
        try (InputStream in = getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Each read yields up to 4096 bytes until it returns -1 at the end. For example, a
            // 10000-byte file takes reads of 4096, 4096 and 1808.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // The whole byte buffer is decoded at once, so a multi-byte UTF-8 character split
            // across two chunks still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // The failure is only logged, and the caller gets null and shows no dialog.
            Log.e("AppInfoActivity", "failed to read license " + fileName, e);
            return null;
        }
    }

    /**
     * A public static class with the implicit no-argument constructor, which the fragment
     * framework uses when it recreates the dialog.
     */
    public static class LicenseDialog extends ThetaDialogFragment {
        private static final String TITLE = "TITLE";
        private static final String TEXT = "TEXT";

        public static LicenseDialog newInstance(String title, String text) {
            LicenseDialog dialog = new LicenseDialog();
            Bundle args = new Bundle();
            args.putString(TITLE, title);
            args.putString(TEXT, text);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getString(TITLE));
            builder.setMessage(getArguments().getString(TEXT));
            // With a null listener, the button only dismisses the dialog.
            builder.setPositiveButton(R.string.close, null);
            return builder.create();
        }
    }
}
