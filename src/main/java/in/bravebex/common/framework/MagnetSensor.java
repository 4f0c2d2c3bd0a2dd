/*
 * Detects a quick magnet pull on the magnetometer and posts a MagnetEvent on the default EventBus.
 * start runs the detector on a new thread that prepares a Looper and registers for sensor events.
 * The loop runs until stop unregisters the listener and quits the Looper. Readings sit in a
 * sliding window of at most 400 ms and 400 entries, and each new reading triggers a check that
 * compares older and recent readings against the newest one.
 */
package in.bravebex.common.framework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.MagnetEvent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

class MagnetSensor {
    @NonNull
    private final MagnetSensor.MagnetDetector detector;
    @Nullable
    private Thread sensorThread;

    MagnetSensor(Context context) {
        detector = new MagnetSensor.MagnetDetector(context);
    }

    void start() {
        // Stopping first means only one thread started by this object is active at a time.
        stop();
        sensorThread = new Thread(detector);
        sensorThread.start();
    }

    void stop() {
        if (sensorThread != null) {
            sensorThread.interrupt();
            detector.stop();
        }
        sensorThread = null;
    }

    private static class MagnetDetector implements SensorEventListener, Runnable {
        /**
         * Distance thresholds in the magnetometer's units (microtesla on Android). A window
         * matches when some reading older than 200 ms is within 30 of the newest and some recent
         * reading is more than 60 away.
         */
        private static int lowThreshold = 30;
        private static int highThreshold = 60;
        @NonNull private final SensorManager sensorManager;
        @NonNull private final Sensor magnetometer;
        @NonNull private EventBus eventBus = EventBus.getDefault();
        /**
         * Sensor timestamp in nanoseconds of the last posted event; detectMagnet waits 350 ms past
         * it before posting again.
         */
        private long lastEventTime = 0L;
        private LinkedList<float[]> readings = new LinkedList<>();
        private LinkedList<Long> timestamps = new LinkedList<>();

        MagnetDetector(Context context) {
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        private float maxValue(float[] array) {
            float maxValue = Float.NEGATIVE_INFINITY;

            for (float f : array) {
                if (f > maxValue) {
                    maxValue = f;
                }
            }

            return maxValue;
        }

        private void detectMagnet(long timestamp) {
            if(timestamp - lastEventTime >= 350000000L && readings.size() >= 2) {
                float[] front = readings.getLast();
                int index = 0;
                Iterator<Long> iterator = timestamps.iterator();

                // index of the first reading within the last 200 ms
                while(true) {
                    if(!iterator.hasNext()) {
                        // If every reading is older than 200 ms the split falls back to 0. That
                        // leaves the older slice empty, and an empty slice gives minValue
                        // +infinity, so no event fires; the same holds when the oldest reading is
                        // already recent.
                        index = 0;
                        break;
                    }

                    long readingTime = iterator.next();
                    if(timestamp - readingTime < 200000000L) {
                        break;
                    }

                    ++index;
                }

                float[] distances = new float[readings.size()];
                // Distances are measured from the newest reading, so the newest itself adds 0 to
                // the recent slice.
                computeDistances(distances, front);
                float minBack = minValue(Arrays.copyOfRange(distances, 0, index));
                float maxFront = maxValue(Arrays.copyOfRange(distances, index, readings.size()));
                if(minBack < lowThreshold && maxFront > highThreshold) {
                    lastEventTime = timestamp;
                    eventBus.post(new MagnetEvent());
                }

            }
        }

        private void addReading(float[] values, long timestamp) {
            readings.add(values);
            timestamps.add(timestamp);

            while(true) {
                // Drops head entries while the oldest is more than 400 ms older than the new one,
                // lies after it, or the list holds more than 400 entries; timestamps are
                // nanoseconds.
                if(timestamps.get(0) >= timestamp - 400000000L && timestamps.get(0) <= timestamp && timestamps.size() <= 400L) {
                    this.detectMagnet(timestamp);
                    return;
                }

                this.readings.remove(0);
                this.timestamps.remove(0);
            }
        }

        private void computeDistances(float[] result, float[] baselineReading) {
            int index = 0;
            Iterator<float[]> iterator = readings.iterator();

            while(iterator.hasNext()) {
                float[] reading = iterator.next();
                float x = reading[0] - baselineReading[0];
                float y = reading[1] - baselineReading[1];
                float z = reading[2] - baselineReading[2];
                result[index++] = (float)Math.sqrt(x * x + y * y + z * z);
            }

        }

        private float minValue(float[] array) {
            float minValue = Float.POSITIVE_INFINITY;

            for (float f : array) {
                if (f < minValue) {
                    minValue = f;
                }
            }

            return minValue;
        }

        synchronized void stop() {
            this.sensorManager.unregisterListener(this);
            if(this.looper != null) {
                this.looper.quit();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // All-zero readings are ignored; the values are cloned because the framework may reuse
            // the event's array.
            if(event.sensor.equals(this.magnetometer) && (event.values[0] != 0.0F || event.values[1] != 0.0F || event.values[2] != 0.0F)) {
                this.addReading(event.values.clone(), event.timestamp);
            }

        }

        @Nullable private Looper looper;

        @Override
        public void run() {
            Looper.prepare();
            synchronized (this) {
                // stop() ran first: it interrupts this thread before stopping the detector
                if(Thread.currentThread().isInterrupted()) return;
                this.looper = Looper.myLooper();
                // Rate 0 is SensorManager.SENSOR_DELAY_FASTEST. Registering under the same lock as
                // stop keeps stop from running between the interrupt check and the registration.
                this.sensorManager.registerListener(this, this.magnetometer, 0);
            }
            Looper.loop();
        }
    }
}
