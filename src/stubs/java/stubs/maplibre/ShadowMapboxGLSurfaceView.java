// Stands in for the GL surface of MapLibre 9.4.0 (com.mapbox.mapboxsdk, native GL renderer), which never gets
// a surface on the JVM. Test and example code only; the library ships no stand-in.
package stubs.maplibre;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * MapView builds its MapboxMap only once the GL surface exists (renderer.onSurfaceCreated). After
 * the real setRenderer (its GL thread just waits for a surface), this tells the renderer that a
 * surface was created, so getMapAsync callbacks fire once the main looper runs.
 */
@Implements(className = "com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.MapboxGLSurfaceView", isInAndroidSdk = false)
public class ShadowMapboxGLSurfaceView extends ShadowSurfaceView {
    /**
     * The MapboxGLSurfaceView this shadow belongs to.
     */
    @RealObject Object realView;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // Goes through the reflector, so the real setRenderer runs instead of this shadow method,
        // which would call itself again.
        reflector(SurfaceViewReflector.class, realView).setRenderer(renderer);
        // onSurfaceChanged is left out: the map renderer calls gl.glViewport there, and there is no GL
        new Handler(Looper.getMainLooper()).post(() -> renderer.onSurfaceCreated(null, null));
    }

    @ForType(className = "com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.MapboxGLSurfaceView")
    interface SurfaceViewReflector {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);
    }
}
