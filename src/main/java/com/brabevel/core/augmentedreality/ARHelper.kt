package com.brabevel.core.augmentedreality

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.lang.reflect.Method

/**
 * Reaches the AR activity and ARUtils by class name only, through intents and reflection.
 */
class ARHelper {
    /**
     * The value is the int sent as the "activityLaunchModePreference" extra.
     */
    enum class ActivityLaunchModePreference(val value: Int) {
        Standard(0), SingleTask(1)
    }

    enum class ARCoreAvailability {
        UNKNOWN_ERROR,
        UNKNOWN_CHECKING,
        UNKNOWN_TIMED_OUT,
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_INSTALLED;
    }

    companion object {

        /**
         * The lookup runs on every call. It throws ClassNotFoundException or NoSuchMethodException
         * when ARUtils or the method is absent.
         */
        private fun getUtilsMethod(methodName: String, parameterClass: Class<*>): Method {
            val utilsClass: Class<*> = Class.forName("com.brabevel.core.augmentedreality.ARUtils")
            val method = utilsClass.getDeclaredMethod(methodName, parameterClass)
            method.isAccessible = true
            return method
        }

        /**
         * Launches the AR activity.

         * @param context The caller context.
         * @param callingActivity The name of the calling activity, passed on to the AR activity.
         * @param activityLaunchModePreference The Activity launch mode preference (standard or single task).
         * @param buildingId The building id, passed on to the AR activity when given.
         * @param scene The scene to load.
         * @param showCloseButton If false the close button will be hidden.
         */
        fun startARActivity(context: Context,
                            callingActivity: String,
                            activityLaunchModePreference: ActivityLaunchModePreference = ActivityLaunchModePreference.Standard,
                            buildingId: Int? = null,
                            scene: String = "",
                            showCloseButton: Boolean = true) {

            val name = ComponentName(context, "com.brabevel.core.augmentedreality.MainUnityActivity")
            val intent = Intent().setComponent(name)
            // NEW_TASK lets this start from a non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The action tells the AR activity what to do, and finish() sends "finish" to the same
            // component.
            intent.action = "startUnity"

            intent.putExtra("activityLaunchModePreference", activityLaunchModePreference.value)
            intent.putExtra("showCloseButton", showCloseButton)
            // The building id extra is only present when an id is given.
            if (buildingId != null) {
                intent.putExtra("BUNDLE_BUILDING_ID", buildingId)
            }
            intent.putExtra("callingActivity", callingActivity)
            intent.putExtra("scene", scene)

            ContextCompat.startActivity(context, intent, null)
        }

        fun finish(context: Context) {
            val name = ComponentName(context, "com.brabevel.core.augmentedreality.MainUnityActivity")
            val intent = Intent().setComponent(name)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.action = "finish"

            ContextCompat.startActivity(context, intent, null)
        }

        // True when the AR activity class can be loaded
        fun isArLibraryPresent(): Boolean {
            // Returns false only when the class cannot be found. Any class that loads yields true.
            try {
                val checkMainUnity = Class.forName("com.brabevel.core.augmentedreality.MainUnityActivity")
                if (checkMainUnity.name == "MainUnityActivity") return true
            } catch (e: ClassNotFoundException) {
                return false
            }
            return true
        }

        /**
         * Checks if the AR is supported on the device.
         *
         * @param context The caller context.
         * @return boolean True if AR is supported.
         */
        fun isArSupported(context: Context): Boolean = getUtilsMethod("isArSupported", Context::class.java).invoke(null, context) as Boolean

        /**
         * Invoked with a null receiver, so ARUtils methods must be static. The cast throws if
         * another type comes back.
         */
        fun isArStatusStillBeingProcessed(context: Context): Boolean = getUtilsMethod("isArStatusStillBeingProcessed", Context::class.java).invoke(null, context) as Boolean

        fun getArCoreApkAvailabilityOrdinal(context: Context): Int = getUtilsMethod("getArCoreApkAvailabilityOrdinal", Context::class.java).invoke(null, context) as Int

        fun getArCoreApkAvailabilityName(context: Context): String = getUtilsMethod("getArCoreApkAvailabilityName", Context::class.java).invoke(null, context) as String
    }
}
