/*
 * Shows the entry screen for signing in through a social network. The user must tick a terms
 * checkbox before the Facebook, Twitter and Weibo rows become active. A tap on an active row
 * passes the redirect path, redirect parameters and screen mode this screen was started with on to
 * LoginActivity. The static startView and startViewLogin pack those same three values into the
 * launching intent under shared keys, and startView defers the launch through a stored listener
 * while the application is in the background.
 */
package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.sphere.ScreenMode;
import com.jalnevo.util.LocalizationUtil;

import java.util.HashMap;

public class LoginStartActivity extends SettingTabBaseActivity {

    /**
     * Extra keys shared by startViewLogin, which writes them, and the row click listeners, which
     * read them back; the screen-mode extra uses a literal key that must match in both places as
     * well.
     */
    private static final String EXTRA_NAME_REDIRECT_PATH = "redirectPath";
    private static final String EXTRA_NAME_REDIRECT_PARAMS = "redirectParams";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login_start);
        View login_row_facebook = findViewById(R.id.login_row_facebook);
        View login_row_twitter = findViewById(R.id.login_row_twitter);
        // Only the Facebook and Twitter rows depend on region; the Weibo row keeps its layout
        // visibility in both cases.
        if (!LocalizationUtil.isChina()) {
            login_row_facebook.setVisibility(View.VISIBLE);
            login_row_twitter.setVisibility(View.VISIBLE);
        } else {
            login_row_facebook.setVisibility(View.GONE);
            login_row_twitter.setVisibility(View.GONE);
        }
        super.onCreate(savedInstanceState);

        TextView textTermsConfirm = (TextView) findViewById(R.id.textview_agreement);
        textTermsConfirm.setMovementMethod(LinkMovementMethod.getInstance());
        // The terms URL from createUriWithParamUtm fills the agreement string's format
        // placeholder, and the result is parsed as HTML; the LinkMovementMethod set above makes
        // the resulting link tappable rather than plain text.
        String termsOfUseUrl = createUriWithParamUtm(R.string.uri_theta_terms_of_use);
        textTermsConfirm.setText(
                Html.fromHtml(String.format(getString(R.string.text_agreement), termsOfUseUrl)));

        // The three listeners differ only in the SNS constant passed to LoginActivity. Each reads
        // the extras from getIntent at click time, so an extra that was never put arrives in
        // LoginActivity.startView as null.
        final View.OnClickListener facebookOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                String redirectPath = intent.getStringExtra(EXTRA_NAME_REDIRECT_PATH);
                @SuppressWarnings("unchecked")
                HashMap<String, String> redirectParams = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_NAME_REDIRECT_PARAMS);
                ScreenMode openMode = (ScreenMode) intent.getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM");
                LoginActivity.startView(LoginStartActivity.this, LoginActivity.LOGIN_WITH_SNS.FACEBOOK, redirectPath, redirectParams, openMode);
            }
        };
        final View.OnClickListener twitterOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                String redirectPath = intent.getStringExtra(EXTRA_NAME_REDIRECT_PATH);
                @SuppressWarnings("unchecked")
                HashMap<String, String> redirectParams = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_NAME_REDIRECT_PARAMS);
                ScreenMode openMode = (ScreenMode) intent.getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM");
                LoginActivity.startView(LoginStartActivity.this, LoginActivity.LOGIN_WITH_SNS.TWITTER, redirectPath, redirectParams, openMode);
            }
        };
        final View.OnClickListener weiboOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                String redirectPath = intent.getStringExtra(EXTRA_NAME_REDIRECT_PATH);
                @SuppressWarnings("unchecked")
                HashMap<String, String> redirectParams = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_NAME_REDIRECT_PARAMS);
                ScreenMode openMode = (ScreenMode) intent.getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM");
                LoginActivity.startView(LoginStartActivity.this, LoginActivity.LOGIN_WITH_SNS.WEIBO, redirectPath, redirectParams, openMode);
            }
        };

        final CheckBox checkTermConfirm = (CheckBox) findViewById(R.id.check_terms_confirm);
        // Applies the rows' starting state from the checkbox, then again on every change, a tap or
        // the state restored after onCreate, so the SNS rows stay disabled while the terms are
        // unchecked.
        setSNSLogin(checkTermConfirm.isChecked(), facebookOnclickListener, twitterOnclickListener, weiboOnclickListener);
        checkTermConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSNSLogin(checkTermConfirm.isChecked(), facebookOnclickListener, twitterOnclickListener, weiboOnclickListener);
            }
        });
    }

    /**
     * Rebuilds all three rows with one shared status: CHECKBOX_INVISIBLE when the terms are
     * confirmed, DISABLED otherwise. The same listeners are passed in both states, so only the
     * status tells an enabled row from a disabled one.
     */
    private void setSNSLogin(final boolean isConfirmed, final View.OnClickListener facebookOnclickListener, final View.OnClickListener twitterOnclickListener,  final View.OnClickListener weiboOnclickListener) {
        SettingRowStatus status;
        if (isConfirmed) {
            status = SettingRowStatus.CHECKBOX_INVISIBLE;
        } else {
            status = SettingRowStatus.DISABLED;
        }
        makeSettingRow(R.id.login_row_facebook, getString(R.string.text_facebook),
                null, facebookOnclickListener,
                R.drawable.appicon_fb, status);
        makeSettingRow(R.id.login_row_twitter, getString(R.string.text_twitter),
                null, twitterOnclickListener,
                R.drawable.appicon_tw, status);
        makeSettingRow(R.id.login_row_weibo, getString(R.string.text_weibo),
                null, weiboOnclickListener,
                R.drawable.appicon_wb, status);
    }


    /**
     * Sign-in providers matching the three rows; the click listeners pass LoginActivity's own
     * LOGIN_WITH_SNS constants, not these.
     */
    public enum LOGIN_WITH_SNS {
        TWITTER,
        FACEBOOK,
        WEIBO
    }

    ;

    /**
     * Launches the login start screen at once while the application is in the foreground;
     * otherwise it parks the launch in the static onActivityStartListener. Only one launch can be
     * pending, because a second background call replaces the first listener. The captured activity
     * is used as is when the listener fires.
     */
    public static void startView(final Activity activity, final String redirectPath, final HashMap<String, String> redirectParams, final ScreenMode mode) {
        if (isApplicationForeground(activity)) {
            startViewLogin(activity, redirectPath, redirectParams, mode);
        } else {
            // Start the screen once the application comes back to the foreground
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewLogin(activity, redirectPath, redirectParams, mode);
                }
            };
        }
    }


    /**
     * Builds an explicit intent to this activity and stores the redirect values and mode under the
     * keys the row listeners read back. Starting it for result with REQUEST_CODE_LOGINSTART lets
     * the calling activity recognise the outcome in its onActivityResult.
     */
    public static void startViewLogin(Activity activity, String redirectPath, HashMap<String, String> redirectParams, ScreenMode mode) {
        Intent intent = new Intent(activity, LoginStartActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_NAME_REDIRECT_PATH, redirectPath);
        intent.putExtra(EXTRA_NAME_REDIRECT_PARAMS, redirectParams);
        intent.putExtra("EXTRA_NAME_OPEN_FROM_ALBUM", mode);
        activity.startActivityForResult(intent, REQUEST_CODE_LOGINSTART);
    }

}
