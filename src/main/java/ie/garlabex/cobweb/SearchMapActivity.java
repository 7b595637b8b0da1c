/*
 * Lets the user search a place name, pick one of the matches and store the map tiles around it on
 * disk. A search button click queries Nominatim on a background thread and parses the JSON results
 * into display names and a coordinate table. The new list and the table are then swapped in
 * together on the UI thread. Tapping a result starts another background thread that turns the area
 * field into a latitude/longitude box. It has download fetch every missing zoom-17 tile in that
 * box behind a progress dialog, and only when all of them are on disk does it set a preference
 * flag and close the screen.
 */
package ie.garlabex.cobweb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import ie.garlabex.cobweb.flooding.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.http.HttpClientFactory;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.util.MyMath;

public class SearchMapActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * The request is NOMURL, then the encoded search text, then FRMT, so a search for Dublin Bay
     * sends q=Dublin%20Bay followed by &format=json.
     */
    private static final String NOMURL = "http://nominatim.openstreetmap.org/search?q=";
    private static final String FRMT = "&format=json";
    private static final String NRES = "No matching results";
    private static final String DFAIL = "Map download failed";
    /**
     * LAT, LON and DNM are the keys read from each object of the JSON result array.
     */
    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String DNM = "display_name";
    /**
     * DVAL is the area field's starting value; UE replaces the '+' that URLEncoder uses for
     * spaces.
     */
    private static final String DVAL = "1000";
    private static final String UE = "%20";

    /**
     * The dialog is shared: download updates it from a worker thread, while show and dismiss are
     * posted to the UI thread.
     */
    ProgressDialog dialog;
    TileWriter mTileWriter;

    /**
     * Coordinates of the listed results, assigned only on the UI thread and read by onItemClick's
     * worker thread; it is null before any search and whenever the list shows no usable results.
     */
    double res[][];
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_search);
        
        // Both objects must exist before the first tap, because download uses them from its worker
        // thread.
        dialog = new ProgressDialog(this);
        mTileWriter = new TileWriter();
        Button b = (Button)findViewById(R.id.search);
        b.setOnClickListener(this);
        
        EditText ev = (EditText)findViewById(R.id.area_value);
        // An untouched field gives onItemClick a half-width of 500.
        ev.setText(DVAL);
    }

    /**
     * The anonymous Thread and Runnable bodies use this field when they need the activity as a
     * Context or listener, since this inside them is the inner object.
     */
    final SearchMapActivity activity = this;
    
    public void onClick(View v) {
        EditText et = (EditText)findViewById(R.id.search_text);
        final String text = et.getText().toString().trim();
        // Blank or whitespace-only input starts no request and leaves the current list as it is.
        if(text.length() > 0){
            
            // Network and parsing run off the UI thread, and every view change is posted back with
            // runOnUiThread.
            new Thread() {
                public void run(){
                    try {
                        // URLEncoder turns spaces into '+', and these are swapped for %20, so
                        // Dublin Bay is sent as Dublin%20Bay.
                        URL url = new URL(NOMURL+URLEncoder.encode(text, "UTF-8").replace("+", UE)+FRMT);
                        URLConnection connection;
                        BufferedReader rd;
                        String line;
                        StringBuilder sb = new StringBuilder();
                        
                        connection = url.openConnection();
                        rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        // The body's lines are joined without separators, and the reader is closed
                        // even if a read fails.
                        try {
                            while ((line = rd.readLine()) != null)
                                sb.append(line);
                        } finally {
                            rd.close();
                        }
                        // The whole body must be one JSON array. A malformed body, or a result
                        // without lat, lon or display_name, ends in the JSONException handler, so
                        // both the old list and res stay.
                        JSONArray jArr = new JSONArray(sb.toString());
                        int length = jArr.length();
                        if(length == 0){
                            // A null res makes onItemClick ignore taps, including on the "No
                            // matching results" row. It changes with the list it belongs to.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    res = null;
                                    ListView resultsList = (ListView)findViewById(R.id.results);
                                    String names[] = {NRES};
                                    ArrayAdapter<String> arr = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names);
                                    
                                    resultsList.setAdapter(arr);
                                }
                            });
                        }
                        else{
                            // Row 0 holds latitudes and row 1 longitudes; column i matches list
                            // position i. res takes them with the new list.
                            final double found[][] = new double[2][length];
                            final String names[] = new String[length];
                            for(int i = 0; i < length; i++){
                                JSONObject jObj = jArr.getJSONObject(i);
                                double lat = jObj.getDouble(LAT);
                                double lon = jObj.getDouble(LON);
                                found[0][i] = lat;
                                found[1][i] = lon;
                                String nml = jObj.getString(DNM);
                                names[i] = nml;
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    res = found;
                                    ListView resultsList = (ListView)findViewById(R.id.results);
                                    // The click listener is attached only here, so taps do nothing
                                    // until some search has returned results. It stays attached
                                    // after a later empty search, when the null res blocks taps
                                    // instead.
                                    resultsList.setOnItemClickListener(activity);
                                    ArrayAdapter<String> arr = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names);
                                    
                                    resultsList.setAdapter(arr);
                                }
                            });
                        }
                    } catch (MalformedURLException e1) {e1.printStackTrace();} 
                    catch (IOException e1) {e1.printStackTrace();} 
                    catch (JSONException e) {e.printStackTrace();}
                }
            }.start();
                    
        }
    }

    /**
     * pos is the tapped row and indexes the columns of res, which the worker reads when it runs.
     */
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        if(res != null){
            new Thread() {
                public void run(){
                    double lat = res[0][pos];
                    double lon = res[1][pos];
                    
                    final EditText ev = (EditText)findViewById(R.id.area_value);
                    String val = ev.getText().toString();
                    
                    // The area field must hold a whole number; otherwise nothing is downloaded and
                    // the field asks for the area. It is halved with rounding up, so 1000 gives 500
                    // and 999 gives 500.
                    int vali;
                    try {
                        vali = Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ev.setError(getString(R.string.area_text));
                            }
                        });
                        return;
                    }
                    vali = (vali+1)/2;
                    // The half-width becomes degree offsets, and the longitude offset is divided
                    // by cos(lat) so it widens away from the equator. With 1000 at latitude 0,
                    // latval = 500/110540 ≈ 0.00452 and lonval = 500/111320 ≈ 0.00449. At latitude
                    // 60, where cos is 0.5, lonval doubles to about 0.00898.
                    double latval = vali/110540.0;
                    double lonval = vali/(111320.0*Math.cos(Math.PI*lat/180.0));
                    Log.d("downloading", latval+" "+lonval);
                    // The box is centred on the result, latval to the south and north and lonval
                    // to the west and east.
                    double southLat = lat-latval;
                    double northLat = lat+latval;
                    double westLon = lon-lonval;
                    double eastLon = lon+lonval;
                    
                    // When a tile could not be saved the screen stays, so the user can tap again;
                    // the tiles already saved are not fetched again.
                    if(!download(southLat, northLat, westLon, eastLon)){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, DFAIL, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    // commit writes the flag before finish closes this screen.
                    SharedPreferences prefs = getSharedPreferences("COBWEB", MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    // This is set only once every tile of the area is on disk.
                    edit.putBoolean("HMap", true);
                    edit.commit();
                    
                    finish();
                }
            }.start();
        }
    }
    
    /**
     * Converts a point to tile column x and row y on the zoom-17 Web Mercator grid, which has 2^17
     * = 131072 tiles per side. x grows eastward and y southward, so latitude 0 and longitude 0
     * give (65536, 65536).
     */
    private Point mtCoord(double aLat, double aLon){
        int y = (int)Math.floor((1-Math.log(Math.tan((Math.PI*aLat)/180)+(1/Math.cos((Math.PI*aLat)/180)))/Math.PI)/2*Math.pow(2, 17));
        int x = (int)Math.floor((180.0+aLon)/360.0*Math.pow(2, 17));
        return new Point(x, y);
    }
    
    /**
     * Returns true only when every tile in the box exists on disk afterwards, whether it was
     * fetched now or by an earlier call. It runs on the caller's worker thread and reaches the
     * dialog's visibility only through runOnUiThread.
     */
    private boolean download(final double southLat, final double northLat, final double westLon, final double eastLon){
        OnlineTileSourceBase tileSource = TileSourceFactory.MAPNIK;
        // The south-east corner has the largest x and y and the north-west corner the smallest, so
        // the loops run from upper left to lower right.
        Point mLowerRight = mtCoord(southLat, eastLon);
        Point mUpperLeft = mtCoord(northLat, westLon); 
        int counter = 0, saved = 0;
        Log.d("downloading","downloading "+mUpperLeft.y+" "+mLowerRight.y+" "+mUpperLeft.x+" "+mLowerRight.x);
        // ttl counts the tiles of the inclusive rectangle: rows 100..101 and columns 200..202 give
        // 2*3 = 6.
        final int ttl = (mLowerRight.y-mUpperLeft.y+1)*(mLowerRight.x-mUpperLeft.x+1);
        
        dialog.setMessage("Downloading Map");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setMax(100);
        
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                dialog.show();
            }
        });
        

        for (int y = mUpperLeft.y; y <= mLowerRight.y; y++)
        {
            for (int x = mUpperLeft.x; x <= mLowerRight.x; x++)
            {
                counter++;
                // Integer percent of tiles visited so far, skipped and failed ones included; with
                // ttl 6, the third tile gives 300/6 = 50.
                int per = (counter*100/ttl);
                dialog.setProgress(per);
                Log.d("downloading","Downloading "+per+" "+counter+" "+ttl);

                // Indices are wrapped onto the 2^17 grid, so column 131072 becomes 0.
                int tileX = MyMath.mod(x, (int)Math.pow(2,17));
                int tileY = MyMath.mod(y, (int)Math.pow(2,17));
                
                final MapTile target = new MapTile(17, tileX, tileY);
                // Whether this file exists decides both that the download is skipped and that the
                // tile counts as saved.
                File file = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE,
                        tileSource.getTileRelativeFilenameString(target) + OpenStreetMapTileProviderConstants.TILE_PATH_EXTENSION);
                if(!file.exists()){
                    InputStream in = null;
                    OutputStream out = null;
                    
                    try {
                        final String tileURLString = tileSource.getTileURLString(target);
                        Log.d("downloading", tileURLString);

                        // Each missing tile gets its own client and GET request, and the whole
                        // body is buffered in memory before TileWriter stores it.
                        final HttpClient client = HttpClientFactory.createHttpClient();

                        final HttpUriRequest head = new HttpGet(tileURLString);
                        final HttpResponse response = client.execute(head);

                        // Check to see if we got success
                        final StatusLine line = response.getStatusLine();
                        if (line.getStatusCode() != HttpStatus.SC_OK) {
                            Log.w("downloading", "Problem downloading MapTile: " + target + " HTTP response: " + line);
                            // continue skips the saved check below, so this tile stays uncounted
                            // and download returns false; the finally block still closes the
                            // streams.
                            continue;
                        }

                        final HttpEntity entity = response.getEntity();
                        if (entity == null) {
                            Log.w("downloading", "No content downloading MapTile: " + target);
                            continue;
                        }
                        in = entity.getContent();
                        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                        out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);

                        StreamUtils.copy(in, out);
                        out.flush();
                        final byte[] data = dataStream.toByteArray();
                        final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                        mTileWriter.saveFile(tileSource, target, byteStream);
                        byteStream.reset();

                        
                    } catch (final UnknownHostException e) {
                        e.printStackTrace();
                    } catch (final FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    } catch (final Throwable e) {
                        e.printStackTrace();
                    } finally {
                        StreamUtils.closeStream(in);
                        StreamUtils.closeStream(out);
                    }
                }
                if(file.exists())
                    saved++;
            }
        }
        
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        // A single missing tile makes the whole call report failure.
        return saved == ttl;
    }
}
