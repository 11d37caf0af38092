/*
 * Feeds Android motion and pressure sensor readings to a native sensor data supplier. The
 * constructor builds a native wrapper bound to this object; start, which the native side can call,
 * finds which sensors exist, chooses a primary sensor and registers for 50 Hz updates delivered on
 * a dedicated background thread. Each callback stores the latest motion values and, when the
 * primary sensor fires and every available motion sensor has reported once, pushes all of them to
 * native code with a timestamp in seconds. Pressure readings are converted to altitude and pushed
 * separately, and stop quits the thread and unregisters the listener.
 */
package com.brabevel.core.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.util.CppSharedPtr;
import com.brabevel.core.util.JniAccess;

import java.util.HashSet;
import java.util.Set;

public class SensorDataSupplierImpl implements SensorEventListener {

    private boolean started = false;

    /**
     * Wall clock seconds minus elapsed-realtime seconds, taken once; adding an elapsed-realtime
     * nanosecond value times 1e-9 yields wall clock seconds. Example: a wall clock of 1000.0 s and
     * an elapsed time of 200.0 s give 800.0, so a reading stamped 205e9 ns maps to 1005.0 s.
     */
    private final double timeOffset = System.currentTimeMillis() * 1e-3 - SystemClock.elapsedRealtimeNanos() * 1e-9;
    private float gyroscopeValues[];
    private float accelerometerValues[];
    private float magnetometerValues[];
    private float rotationVectorValues[];

    private int primarySensorType = Sensor.TYPE_ACCELEROMETER;
    private final Set<Integer> availableSensors = new HashSet<>();

    private final CppSharedPtr nativeSupplier;
    private final CppSharedPtr wrapperSensorDataSupplier;
    private final Context context;
    private SensorManager sensorManager;
    private Handler handler;
    private HandlerThread sensorThread;

    public SensorDataSupplierImpl(CppSharedPtr sensorDataSupplier, @NonNull Context context){
        Plog.v("SensorDataSupplier: Constructing...");
        this.nativeSupplier = sensorDataSupplier;
        this.context = context;
        // The native wrapper receives this object, which lets native code invoke start, stop and
        // isSimulating on it.
        this.wrapperSensorDataSupplier = createAndSetNativeSensorDataSupplier0(sensorDataSupplier, this);
        Plog.v("SensorDataSupplier: Constructed.");
    }

    private native CppSharedPtr createAndSetNativeSensorDataSupplier0(CppSharedPtr nativeSensorDataSupplier, SensorDataSupplierImpl wrapperSensorDataSupplier);

    private native void onInertialSensorDataUpdated0(CppSharedPtr nativeSensorDataSupplier, float[] accelerometerValues,
                                                     float[] magnetometerValues, float[] gyroscopeValues, float[] rotationVectorValues, double timestamp);

    private native void onAltitudeDataUpdated0(CppSharedPtr nativeSensorDataSupplier, float altitude, float pressure, double timestamp);


    @JniAccess
    public boolean isSimulating() {
        return false;
    }

    @JniAccess
    public synchronized void stop(){
        if(!started) {
            Plog.v("Sensor Data Supplier is already stopped.");
            return;
        }

        if (sensorManager != null) {

            // Pending work on the sensor thread is dropped before the looper quits, and only then
            // is the listener unregistered.
            handler.removeCallbacksAndMessages(null);
            sensorThread.quitSafely();

            sensorManager.unregisterListener(this);
        }
        started = false;
    }

    @JniAccess
    public synchronized void start(){

        if(started) {
            Plog.v("Sensor Data Supplier is already started.");
            return;
        }

        // A new thread and handler are created on every start, matching the quit in stop.
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        sensorThread = new HandlerThread("Sensor thread", Process.THREAD_PRIORITY_BACKGROUND);
        sensorThread.start();
        handler = new Handler(sensorThread.getLooper());

        // The set is not cleared on stop, but because it is a set, a later start adds each type at
        // most once.
        if(sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
            availableSensors.add(Sensor.TYPE_GAME_ROTATION_VECTOR);
        }

        if(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            availableSensors.add(Sensor.TYPE_GYROSCOPE);
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            availableSensors.add(Sensor.TYPE_ACCELEROMETER);
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            availableSensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            availableSensors.add(Sensor.TYPE_PRESSURE);
        }

        // Priority is game rotation vector, then gyroscope, then magnetometer, then accelerometer;
        // with none present the initial accelerometer value is kept.
        if(availableSensors.contains(Sensor.TYPE_GAME_ROTATION_VECTOR)) {
            primarySensorType = Sensor.TYPE_GAME_ROTATION_VECTOR;
        } else if(availableSensors.contains(Sensor.TYPE_GYROSCOPE)) {
            primarySensorType = Sensor.TYPE_GYROSCOPE;
        } else if(availableSensors.contains(Sensor.TYPE_MAGNETIC_FIELD)) {
            primarySensorType = Sensor.TYPE_MAGNETIC_FIELD;
        } else if(availableSensors.contains(Sensor.TYPE_ACCELEROMETER)) {
            primarySensorType = Sensor.TYPE_ACCELEROMETER;
        }

        if(!availableSensors.contains(Sensor.TYPE_ACCELEROMETER) || !availableSensors.contains(Sensor.TYPE_GYROSCOPE)) {
            Plog.e("Some critical sensors are not available on this device - positioning accuracy will be low");
        }

        // The delay passed to registerListener is in microseconds, so 20000 µs is one sample every
        // 20 ms.
        int samplingTime = 20000;  // 50 Hz

        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), samplingTime, handler);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), samplingTime, handler);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), samplingTime, handler);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), samplingTime, handler);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), samplingTime, handler);

        started = true;
    }

    public void onSensorChanged(SensorEvent event) {
        // Event timestamps are treated as being on the elapsed-realtime clock and moved to wall
        // clock seconds through timeOffset.
        double timestampInSeconds = timeOffset + event.timestamp * 1e-9;
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            // Altitude is derived from the measured pressure against the standard sea-level
            // pressure constant, and the raw pressure is sent alongside it.
            float altitude = (float) SensorManager.getAltitude(
                    SensorManager.PRESSURE_STANDARD_ATMOSPHERE, event.values[0]);
            onAltitudeDataUpdated0(nativeSupplier, altitude, event.values[0], timestampInSeconds);
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // A fresh array replaces the previous one on each event instead of overwriting it,
                // so an array already handed to native code is never changed afterwards.
                accelerometerValues = new float[3];
                accelerometerValues[0] = event.values[0];
                accelerometerValues[1] = event.values[1];
                accelerometerValues[2] = event.values[2];
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetometerValues = new float[3];
                magnetometerValues[0] = event.values[0];
                magnetometerValues[1] = event.values[1];
                magnetometerValues[2] = event.values[2];
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                gyroscopeValues = new float[3];
                gyroscopeValues[0] = event.values[0];
                gyroscopeValues[1] = event.values[1];
                gyroscopeValues[2] = event.values[2];
            } else if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                rotationVectorValues = new float[4];
                rotationVectorValues[0] = event.values[0];
                rotationVectorValues[1] = event.values[1];
                rotationVectorValues[2] = event.values[2];
                rotationVectorValues[3] = event.values[3];
            }
            // Only events from the primary sensor trigger a push, so the push rate follows that
            // sensor while the other values are their latest readings.
            if (event.sensor.getType() == primarySensorType) {
                // Ready means no available motion sensor still has a null array; pressure is not
                // part of this check. Example: with an accelerometer and gyroscope but no
                // magnetometer, the first push waits for one reading from each of the two.
                boolean readyToGo = !( ( availableSensors.contains(Sensor.TYPE_ACCELEROMETER) && (accelerometerValues == null) ) ||
                                 ( availableSensors.contains(Sensor.TYPE_MAGNETIC_FIELD) && ( magnetometerValues == null ) ) ||
                                 ( availableSensors.contains(Sensor.TYPE_GYROSCOPE) && ( gyroscopeValues == null ) ) ||
                                 ( availableSensors.contains(Sensor.TYPE_GAME_ROTATION_VECTOR) && ( rotationVectorValues == null ) ) );
                if (readyToGo){
                    onInertialSensorDataUpdated0(nativeSupplier, accelerometerValues, magnetometerValues, gyroscopeValues, rotationVectorValues, timestampInSeconds);
                }
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void reportInertialData(final float[] accelerometerValues, final float[] magnetometerValues,
                                   final float[] gyroscopeValues, final float[] rotationVectorValues) {

        // Data pushed from outside is stamped with the current time, not a sensor timestamp, and
        // goes straight to native code with no readiness check, so any of the arrays may be null.
        double timestampInSeconds = timeOffset + SystemClock.elapsedRealtimeNanos() * 1e-9;

        onInertialSensorDataUpdated0(nativeSupplier, accelerometerValues,
                magnetometerValues, gyroscopeValues, rotationVectorValues, timestampInSeconds);
    }

}
