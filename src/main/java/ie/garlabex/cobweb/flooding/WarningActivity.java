/*
 * Shows a warning screen whose text comes from two raw resources, picked by the stored "lang"
 * preference, with a URL from a bundled properties file placed between them. The joined text is
 * parsed as HTML, and each underlined span is given a clickable span that opens SafetyWebActivity
 * and closes this screen. The continue button only closes the screen.
 */
package ie.garlabex.cobweb.flooding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class WarningActivity extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning);
		TextView textV = (TextView) findViewById(R.id.warningview);
		Button b = (Button)findViewById(R.id.contin);
		b.setOnClickListener(this);
		StringBuilder sb = new StringBuilder();
		try
		{
			SharedPreferences prefs = this.getSharedPreferences("COBWEB", MODE_PRIVATE);
			// A null value, or any value but exactly "cy", keeps the default resources.
			String lng = prefs.getString("lang", null);
			int msg0 = R.raw.warningmessage;
			int msg1 = R.raw.warninglist;
			if(lng!=null&&lng.equals("cy"))
			{
				msg0 = R.raw.warningmessage_cy;
				msg1 = R.raw.warninglist_cy;
			}
			append(sb, msg0);
			// If the properties file can't be read, the IOException skips this and the list, so
			// only the message shows. Without a warning URL no link text is added.
			String url = warningURL(this);
			if(url!=null)
				sb.append(url);
			append(sb, msg1);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// readLine drops line ends, so any line breaks in the shown text have to come from HTML
		// tags in the resources.
		CharSequence sequence = Html.fromHtml(sb.toString());
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// Underlined spans become links that open the safety web page
		UnderlineSpan[] underlines = strBuilder.getSpans(0, strBuilder.length(), UnderlineSpan.class);
		for (UnderlineSpan span : underlines)
		{
		    int start = strBuilder.getSpanStart(span);
		    int end = strBuilder.getSpanEnd(span);
		    int flags = strBuilder.getSpanFlags(span);
		    final Activity activity = this;
		    ClickableSpan myActivityLauncher = new ClickableSpan() 
		    {
		        @Override
		        public void onClick(View view) 
		        {
                    Intent webIntent = new Intent(activity, SafetyWebActivity.class);
		        	activity.startActivity(webIntent);
		        	activity.finish();
		        }
		    };
		    // The clickable span reuses the underline's range and flags; the underline span is not
		    // removed, so the link text stays underlined.
		    strBuilder.setSpan(myActivityLauncher, start, end, flags);
		}
		textV.setText(strBuilder);
		// Without this movement method, taps on the clickable spans would not reach their onClick.
		textV.setMovementMethod(LinkMovementMethod.getInstance());
	}
	private void append(StringBuilder sb, int id)
	{
		// On a read error the stack trace is printed and the builder keeps whatever lines were
		// appended before it.
		BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(id)));
		String line;
		try
		{
			while ((line=br.readLine())!=null)
			{
				sb.append(line);
			}
			br.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when the file has no "warningurl" key; failing to open or read the file throws
	 * to the caller.
	 */
	public static String warningURL(Context context) throws IOException
	{
		InputStream inputStream = context.getAssets().open("cobweb_flooding.properties");
		Properties properties = new Properties();
		properties.load(inputStream);
		String url = properties.getProperty("warningurl");
		inputStream.close();
		return url;
	}
	@Override
	public void onClick(View v)
	{
		// Continue starts no other activity; it only finishes this one.
		finish();
	}
}
