/*
 * Shows a fixed imprint page: on creation the activity inflates its layout, finds the WebView in
 * it and gives that view an HTML document built in code. Nothing but the view holds state, so each
 * creation rebuilds and reloads the same page.
 */
package com.branetra.bmwwatchface;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class ImprintActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass setup must run before setContentView, and Android requires the call to
		// super.onCreate.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imprint);

		// The layout activity_imprint must hold a WebView with id webview, or the lookup or the
		// later loadData call fails.
		WebView webView = findViewById(R.id.webview);

		// The page is one string joined from literals; its charset meta tag matches the UTF-8
		// encoding passed to loadData below.
		String summary = "<!doctype html>\n" +
				"<html>\n" +
				"\t<head>\n" +
				"\t\t<meta charset=\"UTF-8\">\n" +
				"\t\t<title>Imprint.</title>\n" +
				"\t</head>\n" +
				"\t<body>\n" +
				"\t\t<h1>Imprint.</h1>\n" +
				"\t\t<p>This application is maintained by Example Company Aktiengesellschaft (Sample Street 1, 00000 Sample City, Germany).</p>\n" +
				"\t\t<p>Electronic contact: <a href=\"mailto:contact@company.example\">contact@company.example</a>.</p>\n" +
				"\t\t<p>The legal representatives of Example Company AG are the members of the management board (Alex Sample, Chairman, Jordan Example, Casey Demo, Morgan Test, Taylor Placeholder, " +
				"\t\tRiley Sample, Jamie Example, Robin Demo).</p>\n" +
				"\t\t<p>Chairman of the Supervisory Board: Sam Example</p>\n" +
				"\t\t<p>Commercial register: Amtsgericht Sample City.<br>\n" +
				"\t\tRegistergericht: HRB 00000</p>\n" +
				"\tValue-added tax identification no.: DE000000000</p>\n" +
				"</body>\n" +
				"</html>";

		// The HTML is passed inline with its MIME type and encoding, so no URL is fetched.
		webView.loadData(summary, "text/html", "UTF-8");
	}
}
