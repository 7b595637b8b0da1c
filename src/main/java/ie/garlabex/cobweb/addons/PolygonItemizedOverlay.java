package ie.garlabex.cobweb.addons;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import ie.garlabex.cobweb.flooding.R;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Collects tapped map points into a polygon. Each point gets a draggable marker, and a blue path
 * overlay joins the points in tap order.
 */
public class PolygonItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
	private MapView mapView;

    private PathOverlay myOverlay;
	private  ArrayList<PolygonMarker> markers =new ArrayList<PolygonMarker>();
	private Context context;
	/**
	 * True while points may still be added. layPolygon clears it and removePolygon sets it again.
	 */
	boolean drawing=true;

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint,
			IMapView mapView) {
		return false;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlayItemList.get(i);
	}

	@Override
	public int size() {
		return overlayItemList.size();
	}
	@Override
	protected boolean onTap(int index) {
		OverlayItem item = overlayItemList.get(index);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(item.getTitle());
		dialog.setMessage(item.getSnippet());
		dialog.show();
		return true;
	}

	public PolygonItemizedOverlay(Context context, Drawable pDefaultMarker,
			ResourceProxy pResourceProxy,MapView mv) {
		super(pDefaultMarker, pResourceProxy);
		this.context = context;

		myOverlay = new PathOverlay(Color.BLUE, context);
		Paint polyline = myOverlay.getPaint();
		polyline.setStyle(Paint.Style.STROKE);
		polyline.setStrokeWidth(6);
        mapView = mv;
		// The path is put on the map here, so the line shows from the first tap.
		mapView.getOverlays().add(myOverlay);

	}

	/**
	 * While the polygon is still being drawn, adds a marker and a path point at the tapped location
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		if(drawing){
			Projection proj = mapView.getProjection();

			GeoPoint loc =(GeoPoint) proj.fromPixels((int)e.getX(), (int)e.getY());
			
			//Every time a point is added to the map view, add marker too
			
			PolygonMarker mkr = new PolygonMarker(this,mapView,loc,
					mapView.getResources().getDrawable(R.drawable.marker));
			
			mapView.getOverlays().add(mkr);
			myOverlay.addPoint(loc);
				
			markers.add(mkr);
		
		}

		// Taps are consumed even after the polygon is closed.
		return true;
	}

	/**
	 * Remove a marker from our list
	 * @param pm marker to be removed
	 */
	public void removeMarker(PolygonMarker pm){
		markers.remove(pm);
		// The path is rebuilt from the remaining markers in list order, so the path points stay in
		// step with the markers.
		myOverlay.clearPath();
		
		for(PolygonMarker mkr: markers){
			mkr.addPoint(myOverlay);
		}
	}
	//Return the positions of all markers in an intent
	public Intent polyIntent() {
		
		// First one is number of points
		int noOfPoints =markers.size();
		
		// The result is the count, then " lon:lat" per marker. For example, two markers give "2
		// -6.2:53.3 -6.1:53.4".
		StringBuilder sb_poly= new StringBuilder(String.valueOf(noOfPoints));
		
		//Append each marker to the string
		for(PolygonMarker mkr : markers)
			mkr.appendPoint(sb_poly);


		Intent intent= new Intent();

		intent.putExtra("polygon", sb_poly.toString());

		return intent;
	}
	//When users have finished or restarted a polygon, clear all marks and points, then make drawable again
	public void removePolygon() {
		drawing=true;
		myOverlay.clearPath();
		for(PolygonMarker mkr: markers){
			mapView.getOverlays().remove(mkr);
		}
		markers.clear();
	}
	
	//Close the polygon, stop drawing and remove the markers from the map
	void layPolygon() {
		if (drawing && markers.size()>1)	{
			drawing=false;
			// Adding the first marker's position again closes the path. This needs at least two
			// markers, and it runs only once per polygon.
			markers.get(0).addPoint(myOverlay);
			for(PolygonMarker mkr: markers){
                mapView.getOverlays().remove(mkr);
			}
		
		}
	}
}
