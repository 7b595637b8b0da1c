/*
 * Applies the saved language to a context's resources. Screens call it before setContentView so
 * that the layouts they inflate use that language's strings.
 */
package ie.garlabex.cobweb.addons;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps a screen in the language chosen on the main screen (preferences "COBWEB", key "lang":
 * "cy" for Welsh, English otherwise).
 */
public class LocaleUtil {

	public static void maintainLocale(Context context) {
		String lang = context.getSharedPreferences("COBWEB", Activity.MODE_PRIVATE).getString("lang", null);
		// A missing key, "en" or any other value all give English.
		Locale locale = "cy".equals(lang) ? new Locale("cy") : Locale.ENGLISH;
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		conf.setLocale(locale);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}
}
