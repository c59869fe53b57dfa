/*
 * Logs in through a hosted web page: onCreateView loads the configured Cognito URL in a WebView
 * and exposes a JavaScript bridge named AndroidJSInterface. The page reports back through
 * updateCredentials, which stores the credentials and calls login, or through onError, which shows
 * the message and reloads the page on dismiss. login builds LoginData from those credentials,
 * passes it to the activity's edgeLogin and shows the logo. A non-empty account list in
 * onLoginResult then opens the activity's main login dialog. Auto-login at start is always off, so
 * login runs only after credentials arrive.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.login.CognitoAuthJSInterface;
import com.vallenex.android.login.CognitoCredentials;
import com.vallenex.android.login.CustomWebViewClient;
import com.vallenex.android.login.DebugWebChromeClient;

import java.util.List;

public class CognitoAuthFragment extends AuthFragment implements CognitoAuthJSInterface.Listener {

	private WebView myWebView;
	/**
	 * Null until the page first calls updateCredentials; getLoginData dereferences it, so it must
	 * run only after that call.
	 */
	private CognitoCredentials credentials;
	private String mCognitoUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCognitoUrl = getResources().getString(R.string.login_cognito_url);
	}

	@Override
	protected void login() {
		ItvSession.LoginData data = getLoginData();
		((SharedLogin) getActivity()).edgeLogin(data);
		((SharedLogin) getActivity()).changeLogoVisibility(View.VISIBLE);
	}

	@Override
	protected boolean shouldAutoLogin(Bundle data){
		return false;
	}

	@Override
	public void onLoginResult(List<UserAccountObject> accounts) {
		if (accounts != null && accounts.size() > 0)
			((SharedLogin) getActivity()).showMainLoginDialog();
	}

	@Override
	public ItvSession.LoginData getLoginData() {
		 // Stored preferences from the activity take precedence; the fragment arguments are used
		 // only when the activity is not a SharedLogin or returns null.
		 Bundle bundle = (getActivity() instanceof SharedLogin) ?
				((SharedLogin) getActivity()).readStoredPrefs() :
				null;

		if(bundle == null){
			bundle = getArguments();
		}
		return new ItvSession.LoginData(credentials.getMnEdgeEndPoint(), credentials.getMnToken()
				, credentials.getMnProviderId(), bundle.getString("device_name")
				, SessionDataManager.UsernameType.COGNITO, bundle.getBoolean("remember_me")
				, autoProvisionWithAccountId, subAccountsEnabled);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View cognitoFragment = inflater.inflate(R.layout.cognito_auth,container,false);
		myWebView = cognitoFragment.findViewById(R.id.webview);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		myWebView.addJavascriptInterface(new CognitoAuthJSInterface(this), "AndroidJSInterface");
		WebViewClient webViewClient = new CustomWebViewClient();
		myWebView.setWebViewClient(webViewClient);
		WebChromeClient webChromeClient = new DebugWebChromeClient();
		myWebView.setWebChromeClient(webChromeClient);
		myWebView.setBackgroundColor(Color.TRANSPARENT);
		// Alpha 0 over a transparent background makes the WebView invisible when it is created.
		myWebView.setAlpha(0);
		myWebView.loadUrl(mCognitoUrl);
		return cognitoFragment;
	}

	@Override
	public void updateCredentials(CognitoCredentials credentials){
		this.credentials = credentials;
		login();
	}

	@Override
	public void onError(String errorMessage) {
		new AlertDialog.Builder(getContext())
				.setMessage(errorMessage)
				.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reloading the page lets the user start sign-in again.
						refresh();
					}
				})
				.show();
	}

	/**
	 * Requires onCreateView to have run, because myWebView is assigned there.
	 */
	public void refresh() {
		myWebView.loadUrl(mCognitoUrl);
	}
}
