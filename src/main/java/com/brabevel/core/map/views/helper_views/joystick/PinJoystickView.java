/*
 * On-screen joystick that moves a simulated indoor position and feeds it into the positioning
 * manager. Touches move a thumb offset. While a finger is down, a runnable on the view's handler
 * reposts itself every 100 ms, turns the thumb's offset from centre into a small
 * latitude/longitude step rotated by the map rotation, and feeds the result. Changing building or
 * level recentres the position and feeds it 20 times about 33 ms apart on a one-off background
 * executor. The displayed level and map rotation come from a listener held only weakly.
 */
package com.brabevel.core.map.views.helper_views.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brabevel.MapCameraManager;
import com.brabevel.core.R;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.internal.PositionManagerImpl;
import com.brabevel.core.management.models.Building;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.map.models.JoystickListener;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.BoundingBox;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.site.SiteManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PinJoystickView extends View {
    /**
     * Also set as the view's tag in the constructor, so the view can be looked up by this tag.
     */
    public static final String TAG = "PinJoystickView";

    private final Paint fillPaint;
    private final Paint haloPaint;
    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the view;
     * updateRunnable runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Thumb position in view pixels; when it equals centerPoint there is no movement. It is reset
     * to the centre on every measure pass and on release.
     */
    private final PointF touchOffset = new PointF();
    private final Point centerPoint = new Point();
    /**
     * Index into the buildings of all sites flattened into one list; it is kept between
     * changeBuilding calls.
     */
    int buildingIndex = 0;
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting before doing the work keeps the loop going. It stops only through
            // removeCallbacks, on touch release or detach.
            handler.postDelayed(this, 100);
            JoystickListener listener = listenerRef != null ? listenerRef.get() : null;
            if (listener != null) {
                if (displayedLevel == null) {
                    // The level is asked of the listener once and then cached until
                    // setDisplayedLevel replaces it.
                    displayedLevel = listener.onJoystickRequestedDisplayedLevel();
                }
                // With no level shown there is nowhere to place the pin, so nothing is fed.
                CalculatedLocation location = displayedLevel != null ? calculateJoystickLocation(false) : null;
                if (location != null) {
                    pushLocation(PinJoystickView.this, location);
                }
            }
        }
    };
    @Nullable
    private PositionManagerImpl positionManager;
    /**
     * 75% of half the smaller side; onDraw keeps the thumb within it.
     */
    private int radius;
    private int width;
    private int height;
    /**
     * Held weakly, so the view does not keep the listener alive; a collected listener acts like no
     * listener.
     */
    private WeakReference<JoystickListener> listenerRef;
    private CalculatedLocation location = new CalculatedLocation();
    private Level displayedLevel;

    public PinJoystickView(final Context context) {
        this(context, null);
    }

    public PinJoystickView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinJoystickView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setTag(TAG);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.blue));

        haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        haloPaint.setColor(ContextCompat.getColor(context, R.color.blue));
        haloPaint.setAlpha(76); // 30% alpha

        // In the layout editor the method stops before reaching the SDK; positionManager stays
        // null, so every feed is skipped.
        if (isInEditMode()) {
            return;
        }

        Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            return;
        }

        // The cast throws ClassCastException if the position manager is some other implementation.
        positionManager = (PositionManagerImpl) pointr.getPositionManager();
    }

    /**
     * Turns the thumb offset into a degree step of at most 0.000005 per axis per call. Example:
     * centre (100,100), thumb (150,100) gives diffX = 50/100 × 0.000005 = 0.0000025 and diffY = 0.
     * With rotation 0, longitude grows by 0.0000025 and latitude is unchanged.
     */
    private CalculatedLocation calculateJoystickLocation(boolean changeLevel) {
        float diffX = touchOffset.x - centerPoint.x;
        diffX = (diffX / centerPoint.x) * .000005f;
        float diffY = touchOffset.y - centerPoint.y;
        diffY = (diffY / centerPoint.y) * .000005f;

        // With no offset and no level change, the previous location object is returned unchanged
        // and nothing is recomputed.
        if (changeLevel || diffX != 0 || diffY != 0) {
            double latitude;
            double longitude;
            float heading;
            // Continues from the last location only while it is on the displayed level. Otherwise
            // it restarts at the centre of the building's bounding box; requireNonNull throws if
            // the building is missing.
            if (location != null && location.getLevel() != null && location.getLevel().equals(displayedLevel)) {
                latitude = location.getLat();
                longitude = location.getLon();
            } else {
                BoundingBox box = Objects.requireNonNull(displayedLevel.getBuilding()).getBoundingBox();
                latitude = (box.getNorthLatitude() + box.getSouthLatitude()) / 2;
                longitude = (box.getEastLongitude() + box.getWestLongitude()) / 2;
                // On a level change within the same building, the previous latitude and longitude
                // replace the box centre, so switching floors keeps the horizontal spot.
                boolean sameBuilding = changeLevel && location != null && Objects.equals(location.getBuilding(), displayedLevel.getBuilding());
                if (sameBuilding) {
                    latitude = location.getLat();
                }
                if (sameBuilding) {
                    longitude = location.getLon();
                }
            }

            // The map rotation turns the screen-space offset into north-up axes. A positive y
            // offset (downward on screen) lowers latitude. Without a listener or a known rotation
            // the map is taken as north-up.
            JoystickListener listener = listenerRef != null ? listenerRef.get() : null;
            Double displayedRotation = listener != null ? listener.onJoystickRequestedDisplayedRotation() : null;
            double rotation = displayedRotation != null ? displayedRotation : 0;
            // Example with rotation 90: cos is 0 and sin is 1, so diffX = 0.0000025 gives latNew =
            // lat − 0.0000025 and an unchanged longitude.
            double latNew = latitude - (diffY * Math.cos(Math.toRadians(rotation)) + diffX * Math.sin(Math.toRadians(rotation)));
            double lngNew = longitude + (diffX * Math.cos(Math.toRadians(rotation)) - diffY * Math.sin(Math.toRadians(rotation)));

            // Points the heading along the thumb direction, in degrees truncated to an integer.
            // Example: diffX > 0 and diffY = 0 gives atan2 = 0, so (360 + 90 + 0) % 360 = 90. With
            // no offset, atan2(0, 0) = 0, which also gives 90.
            heading = (float) (((int) (360 + 90 + Math.toDegrees(Math.atan2(diffY, diffX))) % 360));

            heading = (float) Math.toRadians(heading);

            // The heading in radians plus the map rotation in radians gives the stored heading.
            // The other values are the same fixed ones on every call. The result also becomes the
            // field that later calls continue from.
            location = new CalculatedLocation(latNew, lngNew, Objects.requireNonNull(displayedLevel.getBuilding()).getSite(),
                    displayedLevel.getBuilding(), displayedLevel, CalculatedLocation.LocationType.INDOOR,
                    CalculatedLocation.LocationState.ACTIVE, 20, heading + Math.toRadians(rotation), Math.PI / 6,
                    CalculatedLocation.HeadingAccuracyClass.HIGH, null);
            return location;
        }
        return location;
    }

    /**
     * Runs on the executor thread and feeds the same location 20 times, 33 ms apart, for about 660
     * ms. Shutting the executor down at the end lets its thread finish.
     */
    private void sendLocationUpdates(CalculatedLocation calculatedLocation, Level level, ExecutorService service) {
        for (int i = 0; i < 20; i++) {
            if (calculatedLocation != null && positionManager != null) {
                if (calculatedLocation.getLevel() != null) {
                    positionManager.feedExternalLocation(calculatedLocation);
                }
            }
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                Plog.w("Error while setting joystick level.");
                Thread.currentThread().interrupt();
                setDisplayedLevel(level);
                break;
            }
        }
        service.shutdown();
    }

    /**
     * Skips the feed when there is no position manager or the location has no level.
     */
    static void pushLocation(final PinJoystickView joystick, final CalculatedLocation location) {
        if (joystick.positionManager == null) {
            return;
        }
        if (location.getLevel() != null) {
            joystick.positionManager.feedExternalLocation(location);
        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener elsewhere.
     */
    void setListener(JoystickListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * The update loop keeps reposting after this call but does no work until a listener is set
     * again.
     */
    void clearListener() {
        this.listenerRef = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the update loop so it does not keep running or hold the view after detach.
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Returns the live field, which the next calculation replaces rather than changes.
     */
    public CalculatedLocation getPosition() {
        return this.location;
    }

    /**
     * Null is stored too. The next calculation then starts over from the centre of the building's
     * bounding box.
     */
    public void setPosition(CalculatedLocation location) {
        this.location = location;
        if (positionManager != null) {
            if (location != null) {
                if (location.getLevel() != null) {
                    positionManager.feedExternalLocation(location);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getAction();

        // Called for every touch event, not only for taps.
        performClick();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Removing first stops a repeated ACTION_DOWN from starting two loops.
                handler.removeCallbacks(updateRunnable);
                handler.post(updateRunnable);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // One final run uses the release offset before the thumb is recentred; it reposts
                // itself, so the loop is stopped after it.
                updateRunnable.run();
                handler.removeCallbacks(updateRunnable);
                // Integer division puts the centre on whole pixels, matching centerPoint.
                touchOffset.set(width / 2, height / 2);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The raw touch point is stored here. onDraw clamps it to the radius, so the
                // calculation sees a clamped value only after a redraw.
                touchOffset.set(event.getX(), event.getY());
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example: w = 200 and h = 300 give 200 / 2 × 0.75 = 75.
        radius = (int) (Math.min(w, h) / 2 * 0.75);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width and height are cached for onDraw and for recentring the thumb on release.
        width = resolveSizeAndState(
                getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
                widthMeasureSpec,
                1
        );

        height = resolveSizeAndState(
                getSuggestedMinimumHeight() + getPaddingBottom() + getPaddingTop(),
                heightMeasureSpec,
                1
        );

        // Every measure pass recentres both the centre and the thumb, which drops any offset in
        // progress.
        centerPoint.set(width / 2, height / 2);
        touchOffset.set(centerPoint.x, centerPoint.y);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Halo
        canvas.drawCircle(width / 2, height / 2, radius, haloPaint);

        // Thumb
        final float deltaX = touchOffset.x - centerPoint.x;
        final float deltaY = touchOffset.y - centerPoint.y;

        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        // Keep the thumb within the radius of the view.
        if (distance > radius) {
            // Scales the offset back onto the circle. Example: radius 75, centre (100,100), touch
            // (250,100) gives distance 150, so x = 150 × 75 / 150 + 100 = 175.
            touchOffset.x = (float) ((touchOffset.x - centerPoint.x) * radius / distance + centerPoint.x);
            touchOffset.y = (float) ((touchOffset.y - centerPoint.y) * radius / distance + centerPoint.y);
        }

        // The thumb is drawn with a fixed 50-pixel radius, not scaled by density.
        canvas.drawCircle(touchOffset.x, touchOffset.y, 50, fillPaint);
    }

    /**
     * Changes displayed building to any available facility.
     * <p>
     * This method may be called with up or down.
     * <li>
     * <ul>
     * up to increment buildings list.
     * <ul>
     * down to decrement buildings list.
     */
    public void changeBuilding(String direction) {
        // Buildings are gathered from every site, in the order the site manager returns them.
        if (Pointr.getPointr() != null) {
            SiteManager siteManager = Pointr.getPointr().getSiteManager();
            if (siteManager == null) {
                Plog.w("SiteManager is null. Can't change building");
                return;
            }
            ArrayList<Site> siteList = new ArrayList<>(siteManager.getSites());
            if (siteList.isEmpty()) {
                Plog.v("Site list is empty. Can't change building");
                return;
            }
            List<Building> facilities = new ArrayList<>();
            for (Site site : siteList) {
                facilities.addAll(site.getBuildings());
            }
            if (facilities.isEmpty()) {
                Plog.w("Facilities for site " + siteList.get(0) + " is empty. Can't change building");
                return;
            }

            // With a single building, that building is shown whatever the direction, and
            // buildingIndex is not changed.
            if (facilities.size() < 2) {
                Plog.v("There is only one available building. Swithcing to that building");
                Building building = facilities.get(0);
                setDisplayedLevel(building.getDefaultLevel());
                MapCameraManager.INSTANCE.fitToBuilding(building);
                return;
            }

            // Any value other than "down" increments. The index stops at either end instead of
            // wrapping; an index past the end of a shorter list starts from its last building.
            buildingIndex = Math.min(buildingIndex, facilities.size() - 1);
            if (direction.equals("down")) {
                if (buildingIndex == 0) {
                    Plog.w("Cannot decrement more");
                } else {
                    buildingIndex--;
                }
            } else {
                if (buildingIndex == facilities.size() - 1) {
                    Plog.w("Cannot increment more");
                } else {
                    buildingIndex++;
                }
            }
            // Shows the chosen building's default level and fits the camera to that building.
            Building building = facilities.get(buildingIndex);
            setDisplayedLevel(building.getDefaultLevel());
            MapCameraManager.INSTANCE.fitToBuilding(building);
        } else {
            Plog.w("Pointr is null. Did you call Pointr.with(). Can't change building");
        }
    }

    /**
     * Changes displayed level to any level of changed building
     */
    @SuppressWarnings("FutureReturnValueIgnored")
    void setDisplayedLevel(Level level) {
        // The level must be non-null and have a building; otherwise the calculation throws
        // NullPointerException before anything is fed.
        displayedLevel = level;
        // Passing true forces a new location even when the thumb is centred, so the pin moves to
        // the new level right away.
        CalculatedLocation newLocation = calculateJoystickLocation(true);
        // Each call creates its own single-thread executor, which sendLocationUpdates shuts down
        // when it finishes.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> sendLocationUpdates(newLocation, level, service));
    }
}
