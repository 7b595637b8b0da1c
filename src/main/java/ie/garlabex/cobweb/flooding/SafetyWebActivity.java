/*
 * Loads the flood safety page into a WebView from the address that WarningActivity.warningURL
 * supplies; if reading that address fails, the view stays blank.
 */
package ie.garlabex.cobweb.flooding;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;

/**
 * The flood safety page that the warning links to.
 */
public class SafetyWebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_safety);
		WebView webView = (WebView) findViewById(R.id.webview);
		try {
			webView.loadUrl(WarningActivity.warningURL(this));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
