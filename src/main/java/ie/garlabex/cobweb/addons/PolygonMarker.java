/*
 * A map overlay that draws one draggable vertex icon at a geographic position on behalf of its
 * owning PolygonItemizedOverlay. A double-tap on the icon removes it from the map and has the
 * owner rebuild its path from the remaining markers. A long-press starts a drag, after which move
 * events reposition the marker until the finger lifts. addPoint feeds the position into a
 * PathOverlay, and appendPoint writes it for the owner's result string.
 */
package ie.garlabex.cobweb.addons;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;

public class PolygonMarker  extends Overlay {
	String mTitle;
	String mSnippet;
	String mSubDescription;
	Drawable mIcon; 
	Drawable mImage;
	GeoPoint mPosition; 
	float mBearing = 0;
	float mAlpha = 1.0f; 
	/**
	 * Anchors are fractions of the icon size; 0.5 for both centres the icon's bounds on the
	 * drawing point.
	 */
	float mAnchorU=ANCHOR_CENTER, mAnchorV=ANCHOR_CENTER; 
	boolean mDraggable = true; 
	boolean mIsDragged=false; 
	Object mRelatedObject;

	PolygonItemizedOverlay overL;
	
	/**
	 * Reused by draw and hitTest to hold the position most recently projected to screen pixels.
	 */
	Point mPositionPixels = new Point(); 
	boolean mPanToView=true; 
	boolean mFlat=false;
	private static final float ANCHOR_CENTER=0.5f; 

	public PolygonMarker(PolygonItemizedOverlay overlay, MapView mapView, GeoPoint position, Drawable icon) { 
		super(new DefaultResourceProxyImpl(mapView.getContext())); 
		mPosition = position; 
		mIcon =icon; 
		overL = overlay;
	}
	
	
	public void addPoint(PathOverlay v){
		v.addPoint(mPosition);
	}
	

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) { 
		if (shadow || mIcon==null) 
			// ignore shadow, no icon : 
			return; 

		// draw at xy: 
		Projection pj = mapView.getProjection();
		pj.toPixels(mPosition, mPositionPixels); 

		int width = mIcon.getIntrinsicWidth(); 
		int height = mIcon.getIntrinsicHeight(); 
		Rect rect = new Rect(0, 0, width, height); 
		// Example: a 40x60 icon with centred anchors gets bounds (-20,-30) to (20,30), relative to
		// the point it is drawn at.
		rect.offset(-(int)(mAnchorU*width), -(int)(mAnchorV*height)); 
		mIcon.setBounds(rect); 
		// mAlpha runs from 0 to 1 and maps to 0..255, so 1.0 gives 255, fully opaque.
		mIcon.setAlpha((int)(255.0f*mAlpha)); 

		float rotationOnScreen = (mFlat ? -mBearing : mapView.getMapOrientation() - mBearing);
		// Drawing half the icon height above the projected point puts the bottom of a centred icon
		// on the position; hitTest applies the same shift.
		drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y - height/2, false, rotationOnScreen); 
	} 

	public boolean hitTest(final MotionEvent event, final MapView mapView) { 
		final Projection pj=mapView.getProjection(); 
		pj.toPixels(mPosition, mPositionPixels); 

		final Rect screenRect=pj.getIntrinsicScreenRect(); 
		// Takes the touch relative to the point where draw puts the icon, half its height above the
		// marker's position, and compares it with the bounds set in draw.
		final int x=-mPositionPixels.x+screenRect.left+(int)event.getX(); 
		final int y=-mPositionPixels.y+mIcon.getIntrinsicHeight()/2+screenRect.top +(int)event.getY(); 
		// Uses the bounds set by the most recent draw.
		final boolean hit=mIcon.getBounds().contains(x, y); 
		return hit; 
	}
	
	//If a marker is tapped twice, remove it from map
	@Override
	public boolean onDoubleTap(final MotionEvent event, final MapView mapView){
		if (!hitTest(event, mapView))
			return false;
		// The marker leaves the map first; the owner then drops it from its list and re-adds the
		// remaining markers' positions to its path.
		mapView.getOverlays().remove(this);
		overL.removeMarker(this);
		return true;
	
	}
	@Override
	public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView){
		// Returning true marks single taps on the icon as handled by this marker.
		return hitTest(event, mapView);
	}
	
	//Allow long press to move marker location
	@Override
	public boolean onLongPress(MotionEvent event, MapView mapView) { 
		final boolean touched = hitTest(event, mapView); 
		if (touched && mDraggable){ 
			// Sets the flag that onTouchEvent checks, so later move events keep following the
			// finger until ACTION_UP.
			mIsDragged = true; 
			moveToEventPosition(event, mapView); 
		} 

		return touched; 
	} 

	private void moveToEventPosition(final MotionEvent event, final MapView mapView) { 
		final Projection pj = mapView.getProjection(); 
		mPosition = (GeoPoint) pj.fromPixels((int)event.getX(), (int)event.getY()); 
		mapView.invalidate(); 
	} 

	//Move to position after long press
	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) { 
		// Acts only during a drag begun by onLongPress; otherwise it returns false and leaves the
		// event for others.
		if (!mDraggable || !mIsDragged) 
			return false; 

		if (event.getAction() == MotionEvent.ACTION_UP) 
			mIsDragged = false; 
		else if (event.getAction() == MotionEvent.ACTION_MOVE) 
			moveToEventPosition(event, mapView); 
		else 
			return false; 
		// Consumes move and up events during a drag, so the event goes no further.
		return true; 
	} 

	public void appendPoint(StringBuilder sb_poly) {
		//Append this marker's position as longitude:latitude
		sb_poly.append(' ');
		// Example: a marker at latitude 53.3 and longitude -6.2 appends " -6.2:53.3", with
		// longitude first.
		sb_poly.append(mPosition.getLongitude());
		sb_poly.append(':');
		sb_poly.append(mPosition.getLatitude());

	}
}
