// Stands in for the native peer of MapLibre 9.4.0's SymbolLayer. Test and example code only; the library
// ships no stand-in.
package stubs.maplibre;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A symbol layer made in code, and the property getters that the map code reads from one. */
@Implements(className = "com.mapbox.mapboxsdk.style.layers.SymbolLayer", isInAndroidSdk = false)
public class ShadowSymbolLayer extends ShadowLayer {
    /**
     * Robolectric runs this in place of the native initialize when a SymbolLayer is constructed on
     * the JVM, and passes both ids on to init from ShadowLayer.
     */
    @Implementation protected void initialize(String layerId, String sourceId) { init(layerId, sourceId); }

    /**
     * Each getter below is Robolectric's replacement for one native property read. It returns
     * value(...) for the property's style-spec name, the same kebab-case key that MapLibre style
     * JSON uses, so two getters never share a key.
     */
    @Implementation protected Object nativeGetIconAllowOverlap() { return value("icon-allow-overlap"); }
    @Implementation protected Object nativeGetIconAnchor() { return value("icon-anchor"); }
    @Implementation protected Object nativeGetIconKeepUpright() { return value("icon-keep-upright"); }
    @Implementation protected Object nativeGetIconOffset() { return value("icon-offset"); }
    @Implementation protected Object nativeGetIconOpacity() { return value("icon-opacity"); }
    @Implementation protected Object nativeGetIconPadding() { return value("icon-padding"); }
    @Implementation protected Object nativeGetIconPitchAlignment() { return value("icon-pitch-alignment"); }
    @Implementation protected Object nativeGetIconRotate() { return value("icon-rotate"); }
    @Implementation protected Object nativeGetIconRotationAlignment() { return value("icon-rotation-alignment"); }
    @Implementation protected Object nativeGetIconSize() { return value("icon-size"); }
    /**
     * icon-text-fit and icon-text-fit-padding are separate keys, so each one is read on its own.
     */
    @Implementation protected Object nativeGetIconTextFit() { return value("icon-text-fit"); }
    @Implementation protected Object nativeGetIconTextFitPadding() { return value("icon-text-fit-padding"); }
    @Implementation protected Object nativeGetIconTranslate() { return value("icon-translate"); }
    @Implementation protected Object nativeGetIconTranslateAnchor() { return value("icon-translate-anchor"); }
    /**
     * From here on are the text-* getters. Only the text properties listed here are answered by
     * this class.
     */
    @Implementation protected Object nativeGetTextAllowOverlap() { return value("text-allow-overlap"); }
    @Implementation protected Object nativeGetTextFont() { return value("text-font"); }
    @Implementation protected Object nativeGetTextJustify() { return value("text-justify"); }
    @Implementation protected Object nativeGetTextLetterSpacing() { return value("text-letter-spacing"); }
    @Implementation protected Object nativeGetTextLineHeight() { return value("text-line-height"); }
    @Implementation protected Object nativeGetTextTransform() { return value("text-transform"); }
    @Implementation protected Object nativeGetTextTranslate() { return value("text-translate"); }
    @Implementation protected Object nativeGetTextTranslateAnchor() { return value("text-translate-anchor"); }
    @Implementation protected Object nativeGetTextVariableAnchor() { return value("text-variable-anchor"); }
    @Implementation protected Object nativeGetTextWritingMode() { return value("text-writing-mode"); }
}
