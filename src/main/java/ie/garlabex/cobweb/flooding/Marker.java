/*
 * Draws an observation's icon on an osmdroid map and handles its touch gestures. draw projects
 * mPosition into the shared mPositionPixels and sets the icon bounds around the anchor. hitTest
 * then checks touches against those same bounds, so hit testing depends on an earlier draw. A
 * single tap goes to the listener. A long press sets mIsDragged, after which onTouchEvent moves
 * mPosition on each ACTION_MOVE until ACTION_UP.
 */
package ie.garlabex.cobweb.flooding;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Map overlay that draws an icon at a GeoPoint. A long press on the icon starts a drag, and later
 * touches move it until the finger lifts. A double tap on the icon removes this marker and
 * consumes the tap.
 */
public class Marker extends Overlay {
	/**
	 * Anchors are fractions of the icon's width or height, measured from its top-left corner.
	 */
	private static final float ANCHOR_CENTER=0.5f;
	private static final float ANCHOR_TOP=0.0f;
	GeoPoint mPosition;
	float mBearing = 0.0f; //in degrees (=> rotation of the icon.)
	float mAlpha = 1.0f;
	String mTitle, mSnippet;
	String mSubDescription;
	Drawable mIcon;
	Drawable mImage;
	MarkerListener mOnMarkerClickListener;
	InfoWindow mInfoWindow;
	float mAnchorU = ANCHOR_CENTER, mAnchorV = ANCHOR_CENTER;
	float mIWAnchorU= ANCHOR_CENTER, mIWAnchorV=ANCHOR_TOP;
	boolean mDraggable = true;
	Object mRelatedObject;
	boolean mIsDragged = false;
	/**
	 * Reused pixel buffer that toPixels overwrites in both draw and hitTest, so no new Point is
	 * made per frame or per touch.
	 */
	Point mPositionPixels = new Point();
	boolean mPanToView = true;
	/** Rotate marker to the same bearing as the map when map is rotated?*/
	boolean mFlat = false;
	
	/**
	 * The listener may be null; in that case a tap on the icon is still consumed.
	 */
	public Marker(MapView mapView, Drawable icon, GeoPoint position, 
			MarkerListener omcl){
		super(new DefaultResourceProxyImpl(mapView.getContext()));
		mPosition = position;
		mIcon = icon;
		mOnMarkerClickListener = omcl;
	}
	
	private Marker(MapView mapView, ResourceProxy resourceProxy){
		super(resourceProxy);
	}
	
	/**
	 * Adds the current position to the path overlay, so a dragged marker contributes wherever it
	 * sits when this is called.
	 */
	public void addPoint(PathOverlay po) {
		po.addPoint(this.mPosition);
		
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return; //no shadow
		if (mIcon == null)
			return;
		Projection pj = mapView.getProjection();
		pj.toPixels(mPosition, mPositionPixels);
		int width =mIcon.getIntrinsicWidth();
		int height = mIcon.getIntrinsicHeight();
		Rect rect = new Rect(0, 0, width, height);
		// Shifts the bounds so the anchor lands on the origin. For a 40x60 icon with both anchors
		// at 0.5, the rect becomes (-20,-30,20,30), and drawAt then translates it to the projected
		// point.
		rect.offset(-(int)(width*mAnchorU), -(int)(height*mAnchorV));
		mIcon.setBounds(rect);
		// Maps alpha from the range 0..1 to 0..255; the default 1.0 gives 255, fully opaque.
		mIcon.setAlpha((int)(mAlpha*255));
		// A non-flat marker subtracts its bearing from the map orientation; a flat marker uses
		// only the negated bearing.
		float rotationOnScreen = (mFlat? -mBearing : (mapView.getMapOrientation()-mBearing)); 
		drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, rotationOnScreen);
	}
	
	public boolean hitTest(final MotionEvent event, final MapView mapView){
		boolean touched = false;
		Projection pj = mapView.getProjection();
		pj.toPixels(mPosition, mPositionPixels);
		Rect screenRect = pj.getIntrinsicScreenRect();
		// Adding the intrinsic screen rect origin puts the view-local touch into the projection's
		// pixel space. Subtracting the marker pixel then makes it relative to the anchor, the same
		// frame as the icon bounds.
		int dx = -mPositionPixels.x + screenRect.left + (int)event.getX();
		int dy = -mPositionPixels.y + screenRect.top + (int)event.getY();
		touched = mIcon.getBounds().contains(dx, dy);
		return touched;
	}

	@Override
	public boolean onDoubleTap(final MotionEvent event, final MapView mapView) {
		if (!hitTest(event, mapView))
			return false;
		mapView.getOverlays().remove(this);
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
		boolean touched = hitTest(event, mapView);
		if (touched){
			if (mOnMarkerClickListener == null)
				touched = true;
			else
				touched = mOnMarkerClickListener.onMarkerClick(this, mapView);
		}
		return touched;
	}
	
	@Override
	public boolean onLongPress(final MotionEvent event, final MapView mapView) {
		boolean touched = hitTest(event, mapView);
		if (touched){
			if (mDraggable){
				mIsDragged = true;
				if (mInfoWindow != null) mInfoWindow.close();
				moveToEventPosition(event, mapView);
			}
		}
		return touched;
	}

	private void moveToEventPosition(final MotionEvent event, 
			final MapView mv) {
		Projection pj = mv.getProjection();
		// Moves the marker to the touch point converted to a GeoPoint; invalidate makes the next
		// draw show it there.
		mPosition = (GeoPoint)pj.fromPixels((int)event.getX(), (int)event.getY());
		mv.invalidate();
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		if (!mDraggable)
			return false;
		if (!mIsDragged)
			return false;
		boolean result = false;
		// Only ACTION_UP ends the drag. Any action other than UP or MOVE returns false and leaves
		// the drag active.
		if (event.getAction() == MotionEvent.ACTION_UP){
			mIsDragged = false;
			result = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE){
			moveToEventPosition(event, mapView);
			result = true;
		}
		return result;
	}
       	/**
	 * Appends the point
	 * @param sb
	 */
	public void appendPoint(StringBuilder sb) {
		// Produces " lat:lon", for example " 53.3:-6.2", so repeated calls build a space-separated
		// list.
		sb.append(' ');
		sb.append(mPosition.getLatitude());
		sb.append(':');
		sb.append(mPosition.getLongitude());
	}

}
