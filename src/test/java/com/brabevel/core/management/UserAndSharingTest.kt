/*
 * Checks that a user session exists only once the core stub's licence check has passed. Its device
 * identifier is built from the package name and ANDROID_ID, and a language change notifies
 * listeners and replaces the session. It also checks that every location sharing call is answered
 * by the local stub, with callbacks run in a fixed order that one list records.
 */
package com.brabevel.core.management

import android.provider.Settings
import com.brabevel.TestCore
import com.brabevel.core.locationsharing.models.LocationSharingDirection
import com.brabevel.core.locationsharing.models.LocationSharingNotificationType
import com.brabevel.core.locationsharing.models.LocationSharingPeerType
import com.brabevel.core.locationsharing.models.OnlineLocation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.core.NativeCore
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class UserAndSharingTest {
    @After
    fun tearDown() = TestCore.reset()

    @Test
    fun userSessionComesWithRegistrationAndFollowsTheLanguage() {
        val app = RuntimeEnvironment.getApplication()
        // ANDROID_ID is fixed so the expected device identifier can be computed below.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val pointr = TestCore.with()
        pointr.start()
        assertNull(pointr.userManager!!.currentUserSession)
        // Only after this stub call does the user manager hold a session.
        NativeCore.beginBehindLicenceCheckForTest()
        val session = pointr.userManager!!.currentUserSession!!
        // The identifier is the name-based UUID of the package name followed directly by
        // ANDROID_ID.
        assertEquals(UUID.nameUUIDFromBytes((app.packageName + "a1b2c3d4").toByteArray()).toString(), session.deviceIdentifier)
        val heard = mutableListOf<String?>()
        pointr.userManager!!.addListener(object : UserManager.Listener {
            override fun onUserManagerUserSessionUpdated(userSession: UserSession?) { heard += userSession?.preferredLanguage }
            override fun onUserManagerPreferredLanguageUpdated(preferredLanguageCode: String?) { heard += "language $preferredLanguageCode" }
        })
        // The listener hears the language update first, then a new session already carrying that
        // language.
        pointr.userManager!!.setPreferredLanguage("de", false)
        assertEquals(listOf("language de", "de"), heard)
        // The session is replaced, yet its token keeps the same length.
        assertEquals(session.authenticationToken.length, pointr.userManager!!.currentUserSession!!.authenticationToken.length)
    }

    @Test
    fun locationSharingIsAnsweredLocally() {
        val pointr = TestCore.running()
        val sharing = pointr.locationSharingManager!!
        val heard = mutableListOf<String>()
        sharing.addListener(object : LocationSharingManager.Listener {
            override fun onLocationSharingOnlineLocationsUpdated(onlineLocations: List<OnlineLocation>) { heard += "shared ${onlineLocations.single().userName}" }
            override fun onLocationSharingSharingRequestReceived(throttledUserIdentifier: String, sessionId: String, direction: LocationSharingDirection) { heard += "request $direction" }
        })
        sharing.setExternalUserId("ada")
        var token: String? = null
        // The callback stores the token only when it reports success; the listener's sharing
        // request, with direction ShareReceive, is the first thing recorded.
        sharing.startSharingSession("walk", 600, { t, ok -> if (ok) token = t }, LocationSharingNotificationType.Manual,
            LocationSharingDirection.ShareReceive, listOf("ada", "grace"))
        assertNotNull(token)
        // Records whether the returned token matches the session's, followed by the subscribers'
        // external identifiers in order.
        sharing.getSubscribers { data -> heard += "${data.single().token == token} ${data.single().subscribers.map { it.externalIdentifier }}" }
        val coffee = TestCore.poi(pointr, "poi-coffee")
        // Moves the user onto the coffee POI, so the asset location read next should match its
        // latitude.
        TestCore.moveTo(pointr, coffee)
        sharing.getAssetLocations("ada", 0) { heard += "at ${it.single().location.lat == coffee.location.lat}" }
        sharing.subscribe("grace", "Grace", LocationSharingPeerType.Group)
        // After the subscribe call, the asset list shows the display name it was given.
        sharing.getAssets({ assets -> heard += assets.map { it.internalIdentifier }.toString() }, 5)
        sharing.stopSharingSession("walk")
        sharing.getLocations(LocationSharingPeerType.All, 5) { heard += "after stop ${it.size}" }
        // heard is read straight after the calls without waiting, so every answer, including the
        // online-locations update that lands after the subscriber check, came back before its call
        // returned.
        assertEquals(listOf("request ShareReceive", "true [ada, grace]", "shared ada", "at true", "[Grace]", "after stop 0"), heard)
    }
}
