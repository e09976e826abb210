package gpr.apps.deserteagle;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells a shake from the accelerometer: an acceleration of more than SHAKE_FORCE times gravity,
 * which a phone at rest (1 g) or moved gently never reaches. The events of one movement that
 * follow within MIN_GAP_MS of a shake are part of it, so each shake calls onShake once.
 */
public class ShakeEventListener implements SensorEventListener {

	private static final float SHAKE_FORCE = 2.5f;
	private static final long MIN_GAP_MS = 1000;

	private OnShakeListener mShakeListener;
	// Uptime of the last shake; the first shake always counts.
	private long mLastShake = -MIN_GAP_MS;

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.uptimeMillis();
		if (force > SHAKE_FORCE && now - mLastShake > MIN_GAP_MS) {
			mLastShake = now;
			mShakeListener.onShake();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		void onShake();
	}
}
