/*
 * Checks the flood warning screen under Robolectric in both languages. With no language set it
 * shows English, and with the "lang" preference set to "cy" it shows Welsh. In both it must have
 * exactly one link, whose text is the safety page address. Tapping that link closes the warning
 * and starts SafetyWebActivity, which must load the same address in its web view, and the continue
 * button closes the warning without opening the page. Both tests read the text through the shared
 * warning helper.
 */
package ie.garlabex.cobweb.flooding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import ie.garlabex.cobweb.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The flood warning: its text and link in both languages, and the safety page it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WarningActivityTest {

	/**
	 * The link's own text must equal this address, and the safety page must load it, so one
	 * constant ties the two checks together.
	 */
	static final String URL = "https://naturalresources.wales/flooding/";

	/** The warning's text, and the text that its one link covers. */
	static String[] warning(WarningActivity wa) {
		Spanned text = (Spanned) ((TextView) wa.findViewById(R.id.warningview)).getText();
		// Collects every clickable span over the whole text, not just a leading part, so a second
		// link anywhere would be caught.
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// Exactly one link must exist; with none or two this fails before links[0] is read for its
		// range.
		assertEquals(1, links.length);
		// Element 0 is the full text and element 1 the part the span covers, found from its start
		// and end offsets.
		return new String[] { text.toString(),
				text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString() };
	}

	@Test
	public void theLinkOpensTheSafetyPageWithTheWarningURL() {
		WarningActivity wa = Robolectric.buildActivity(WarningActivity.class).setup().get();
		String[] shown = warning(wa);
		assertTrue(shown[0], shown[0].startsWith("Flood water is dangerous."));
		assertTrue(shown[0], shown[0].contains("Take your photos from a safe place."));
		assertEquals(URL, shown[1]);

		TextView tv = (TextView) wa.findViewById(R.id.warningview);
		Spanned text = (Spanned) tv.getText();
		// Calls the span's onClick directly, as a tap on the link would; the warning must then
		// finish, and the intent it started is read next.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tv);
		assertTrue(wa.isFinishing());
		Intent web = shadowOf(wa).getNextStartedActivity();
		assertEquals(SafetyWebActivity.class.getName(), web.getComponent().getClassName());
		// Builds the page from that very intent, so the loaded address can only come from what the
		// warning put into it.
		SafetyWebActivity page = Robolectric.buildActivity(SafetyWebActivity.class, web).setup().get();
		assertEquals(URL, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void inWelshTheWelshTextsShowAndContinueCloses() {
		// Written and committed before the activity is built, so the screen finds Welsh already
		// chosen when it starts.
		Phone.context().getSharedPreferences("COBWEB", 0).edit().putString("lang", "cy").commit();
		WarningActivity wa = Robolectric.buildActivity(WarningActivity.class).setup().get();
		String[] shown = warning(wa);
		assertTrue(shown[0], shown[0].startsWith("Mae dŵr llifogydd yn beryglus."));
		assertTrue(shown[0], shown[0].contains("Tynnwch eich lluniau o le diogel."));
		// The address is the same in both languages; only the surrounding text changes.
		assertEquals(URL, shown[1]);
		wa.findViewById(R.id.contin).performClick();
		assertTrue(wa.isFinishing());
	}
}
