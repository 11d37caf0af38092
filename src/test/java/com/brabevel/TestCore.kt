package com.brabevel

import android.os.Looper
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.internal.PositionManagerImpl
import com.brabevel.core.management.models.PTRParams
import com.brabevel.core.management.models.PointrEnvironment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.LocationAware
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.core.ExampleContent
import stubs.core.NativeCore
import java.io.ByteArrayInputStream

/** Starts the SDK as an app does, with the example content; [reset] after each test. */
object TestCore {
    fun with(environment: PointrEnvironment = PointrEnvironment.PROD): Pointr {
        Pointr.with(
            RuntimeEnvironment.getApplication(),
            PTRParams(Plog.LogLevel.WARNING, environment, "example-key", ExampleContent.zip(), ByteArrayInputStream(ByteArray(0)))
        )
        return Pointr.getPointr()!!
    }

    /** `with`, `start()` (the licence is refused), then the test's own step behind the licence check. */
    fun running(): Pointr {
        val pointr = with()
        pointr.start()
        NativeCore.beginBehindLicenceCheckForTest()
        pointr.dataManager!!.waitUntilDone()
        idle()
        return pointr
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A POI of the example content. */
    fun poi(pointr: Pointr, id: String): Poi = pointr.poiManager!!.getPoiByIdentifier(pointr.siteManager!!.getSite(1)!!, id)!!

    /** Reports the user at the place, as an external location. */
    fun moveTo(pointr: Pointr, place: LocationAware) {
        val at = place.location
        (pointr.positionManager as PositionManagerImpl).feedExternalLocation(CalculatedLocation(
            at.lat, at.lon, at.site, at.building, at.level, CalculatedLocation.LocationType.INDOOR, CalculatedLocation.LocationState.ACTIVE
        ))
    }

    fun reset() {
        try {
            Pointr.getPointr()?.let {
                if (it.state != Pointr.State.OFF) it.stop()
                // the process lifecycle outlives the test: take this instance's observer off it
                it.appStateManager.stop()
                idle()
            }
        } finally {
            Pointr.instance = null
            NativeCore.reset()
        }
    }
}
