/*
 * Shows a help page in a WebView with JavaScript enabled. The page comes from a topic intent
 * extra, falling back to index, or after recreation from the full URL saved from the last page.
 * Clicked links stay inside the WebView, and load errors appear as a snackbar.
 */
package org.quavedex.touch2race;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.racetime.R;

import com.google.android.material.snackbar.Snackbar;

import org.quavedex.touch2race.core.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class HelpActivity extends androidx.appcompat.app.AppCompatActivity {

	String url;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		if (savedInstanceState != null) {
			// The saved state holds the complete URL of the last page
			url = savedInstanceState.getString("topic");
		} else {
			String topic = getIntent().getExtras().getString(Utils.prefixWithPackage("topic"));
			// An empty or missing topic becomes t=index; any other topic is placed as the t query
			// value.
			url = String.format("%1$s?t=%2$s",
			                "https://www.helpdesk.example/ht/control/topic",
			                TextUtils.isEmpty(topic) ? "index" : topic);
		}
		webView = findViewById(R.id.helpView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			private void showError(String error) {
				Snackbar
						.make(findViewById(R.id.coordinator),
								"Error: " + error, Snackbar.LENGTH_SHORT).show();

			}

			// The request-based overload serves API 23 and later, the deprecated one older
			// versions; both show the error text.
			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedError(WebView view,
                                  WebResourceRequest request, WebResourceError error) {
				showError(error.getDescription().toString());
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String error, String failingUrl) {
				showError(error);
			}

			// Returning false lets the WebView load each clicked link itself instead of handing it
			// to another app.
			@Override
			@TargetApi(Build.VERSION_CODES.N)
			public boolean shouldOverrideUrlLoading(WebView webView,
                                             WebResourceRequest req) {
				return false;
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				return false;
			}

		});

		webView.loadUrl(url);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the page currently shown, so browsing within help survives recreation.
		outState.putString("topic", webView.getUrl());
		super.onSaveInstanceState(outState);
	}

}
