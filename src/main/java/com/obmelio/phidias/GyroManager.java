/*
 * Tracks device motion and heading from Android sensors and passes the results to registered
 * GyroCallback listeners. initSensors must run before startTracking, because it sets up the
 * SensorManager, the sensors, the matrix buffers and the OrientationEventListener. The
 * rotation-vector sensor, or the magnetic field sensor as a fallback, feeds onSensorChanged, which
 * detects moving and still states. Gravity or accelerometer readings, together with magnetic
 * readings, feed matrixListener, which computes roll and a smoothed azimuth. The
 * OrientationEventListener stores a quarter-turn index that matrixListener uses to remap axes and
 * that is also pushed to PhiCamera and OrientationNotifier.
 */
package com.obmelio.phidias;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.Iterator;

class GyroManager implements SensorEventListener {
	/**
	 * Created eagerly; the constructor only allocates buffers, so initSensors still has to run
	 * before tracking.
	 */
	private static GyroManager instance = new GyroManager();
	
	/**
	 * Limits on the per-second change of the sensor values; initSensors sets 0.6 and 0.2 for the
	 * rotation vector, or 25 and 20 for the magnetic field fallback.
	 */
	private float movingThreshold;
	private float stillThreshold;
	private boolean moving;
	private boolean registered;
	/**
	 * Seconds summed while readings stay below stillThreshold; notifyMoving resets it to zero.
	 */
	private float stillTime;
	/**
	 * Nanosecond timestamp of the previous rotation event; 0 means none yet, so the first event
	 * computes no rate.
	 */
	private long lastTimestamp;
	private SensorManager sensorManager;
	private Sensor rotationSensor;
	private Sensor magneticSensor;
	private Sensor gravitySensor;
	/**
	 * Untyped list of GyroCallback objects; each notify method casts every element.
	 */
	private ArrayList listeners;

	float[] accelValues;
	float[] magnetValues;
	float[] rotationMatrix;
	float[] remappedMatrix;
	float[] orientationAngles;
	OrientationEventListener orientationListener;
	
	/**
	 * Quarter-turn index from 0 to 3, set by the OrientationEventListener and read by
	 * matrixListener to choose the axis remap.
	 */
	int orientation = 0;
	/**
	 * Counts consecutive readings above movingThreshold; movement is reported only from the third
	 * one.
	 */
	private int movingCount;
	/**
	 * Smoothed values of the previous event, used as the baseline for the next rate.
	 */
	private float[] previousValues;
	private float[] smoothedValues;
	/**
	 * Smoothed heading in degrees, updated on each accepted matrixListener computation.
	 */
	float azimuth;
	
	/**
	 * Separate listener for the gravity or accelerometer and magnetic events, kept apart from this
	 * class's own onSensorChanged, which handles the rotation sensor.
	 */
	private SensorEventListener matrixListener = new SensorEventListener() {
		private long lastUpdate = 0;
		// Once set, these flags stay true, so after the first reading of each kind every later
		// event may trigger a computation.
		private boolean accelReady = false;
		private boolean magnetReady = false;
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			switch(event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
			case Sensor.TYPE_GRAVITY:  {
				System.arraycopy(event.values, 0, accelValues, 0, 3);
				accelReady = true;
				break;
			}
			case Sensor.TYPE_MAGNETIC_FIELD:  {
				System.arraycopy(event.values, 0, magnetValues, 0, 3);
				magnetReady = true;
				break;
			}
			// Other sensor types update nothing and skip the computation.
			default: {
				return;
			}
			}
			
			if (accelReady && magnetReady) {
				// milliseconds resolution
				long current = System.currentTimeMillis();
				
				// 200ms delay
				if ( (current - lastUpdate) >= 200) {
					// Throttles the work to at most one computation per 200 ms, even though both
					// sensors deliver at UI rate.
					lastUpdate = current;

					// getRotationMatrix returns false when the readings give no usable matrix,
					// such as in free fall; nothing is then notified.
					boolean valid = SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);
					if (valid) {
						int first;
						int second;
						// Index 0 keeps the X and Y axes; indexes 1 to 3 swap or negate them for
						// the other screen rotations, and any other value falls back to no remap.
						switch(orientation) {
							case 0:
								first = SensorManager.AXIS_X;
								second = SensorManager.AXIS_Y;
								break;
							case 1:
								first = SensorManager.AXIS_MINUS_Y;
								second = SensorManager.AXIS_X;
								break;
							case 2:
								first = SensorManager.AXIS_MINUS_X;
								second = SensorManager.AXIS_MINUS_Y;
								break;
							case 3:
								first = SensorManager.AXIS_Y;
								second = SensorManager.AXIS_MINUS_X;
								break;
							default:
								first = SensorManager.AXIS_X;
								second = SensorManager.AXIS_Y;
						}
						
						SensorManager.remapCoordinateSystem(rotationMatrix, first, second, remappedMatrix);
						SensorManager.getOrientation(remappedMatrix, orientationAngles);
						// now deal with pieces of the matrix
						
						float measuredAzimuth = (float) Math.toDegrees( orientationAngles[0] ); //azimuth
						float pitch = (float) Math.toDegrees( orientationAngles[1] ); //pitch
						float roll = (float) Math.toDegrees( orientationAngles[2] ); //roll
						
						// getOrientation gives -180 to 180 degrees; after adding 90 and wrapping
						// negatives the result lies within 0 to 360. For example, -120 becomes -30
						// and then 330.
						measuredAzimuth += 90;
						if (measuredAzimuth < 0.0f) 
							measuredAzimuth += 360;
						
                        // Reports the magnitude of roll in degrees, with its sign dropped.
                        notifyOrientation((int)absValue(-roll));

						// if there is a big jump, speed up adaption
						if (absValue(measuredAzimuth - azimuth) > 300)
							azimuth = measuredAzimuth;
						else
							azimuth = measuredAzimuth * 0.4f + azimuth * 0.6f;
						// The reported azimuth is blended first. A gap over 300 degrees, such as
						// 355 against 5, takes the new value outright; otherwise the result is 40
						// percent new and 60 percent old, so old 100 and new 110 give 106. It is
						// then truncated to int.
						notifyRotation((int)azimuth);
					}
				
				}
			}
		}

		

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	public static GyroManager getInstance() {
		return instance;
	}

	
	
	/**
	 * Only allocates the listener list and smoothing buffers; accelValues and the matrix arrays
	 * are created in initSensors, which must therefore run first.
	 */
	GyroManager() {
		listeners = new ArrayList();
		orientation = 0;
		stillTime = 0f;
		movingCount = 0;
		previousValues = new float[3];
		smoothedValues = new float[3];		
	}
	
	/**
	 * Prefers the rotation-vector sensor with its thresholds and falls back to the magnetic field
	 * sensor with larger ones; startTracking depends on sensorManager and orientationListener
	 * being set here.
	 */
	public void initSensors(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		// rotation sensor not available on all devices 
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		movingThreshold = 0.6f;
		stillThreshold = 0.2f;
	
		// fallback
		if (rotationSensor == null) {
			rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			movingThreshold = 25f;
			stillThreshold = 20f;
		}
		
		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
	    // Gravity is preferred for the rotation matrix, with the accelerometer as the fallback;
	    // matrixListener handles both in the same case.
	    if (gravitySensor == null)
	    	gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
   		accelValues = new float[3];
		magnetValues = new float[3];
		// 16 floats hold 4x4 matrices, a size that getRotationMatrix and remapCoordinateSystem
		// accept.
		rotationMatrix = new float[16];
		remappedMatrix = new float[16];
		orientationAngles = new float[3];
		
		// dynamically registers to reflect orientation changes
		orientationListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int newOrientation) {
				int val = 1;
				// -1 means the device lies flat and is ignored. Otherwise 315 to 45 maps to 1, 45
				// to 135 to 2, 135 to 225 to 3, and 225 to 315 to 0; for example, 100 degrees
				// gives 2.
				if (newOrientation != -1) {
					if (newOrientation < 45 || newOrientation >= 315)
						val = 1;
					else if (newOrientation < 135)
						val = 2;
					else if (newOrientation < 225)
						val = 3;
					else if (newOrientation < 315)
						val = 0;
					
					// A new value is stored and sent to PhiCamera and OrientationNotifier only
					// when the quarter actually changes.
					if (val != orientation) {
						orientation = val;
						PhiCamera.setOrientation(orientation);
						OrientationNotifier.getInstance().setOrientation(orientation);
						Logger.debug("Gyro", "orientation: " + orientation);
					}
				}
			}
		};	
	}

	/**
	 * Averages each axis with its previous smoothed value (old 0.4 and new 0.8 give 0.6), then
	 * measures the per-second change of that average. A change over movingThreshold counts toward
	 * moving, a change under stillThreshold adds to stillTime and resets the count, and anything
	 * in between changes nothing.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// on first reading we get 0,0,0, so skip the first
		smoothedValues[0] = (smoothedValues[0] + event.values[0] * 1.0f) / 2;
		smoothedValues[1] = (smoothedValues[1] + event.values[1] * 1.0f) / 2;
		smoothedValues[2] = (smoothedValues[2] + event.values[2] * 1.0f) / 2;
		
		// The first event only seeds previousValues and lastTimestamp, because there is no
		// interval yet.
		if (lastTimestamp != 0L) {
			// Timestamps are in nanoseconds: a 20,000,000 ns gap gives dT of 0.02 s, so a change
			// of 0.01 on one axis is a rate of 0.5.
			float dT = event.timestamp - lastTimestamp;
			dT *= 1.0e-9f; // ns to sec
			
			float drX = absValue((previousValues[0] - smoothedValues[0]) / dT);
			float drY = absValue((previousValues[1] - smoothedValues[1]) / dT);
			float drZ = absValue((previousValues[2] - smoothedValues[2]) / dT);
			
			// Euclidean size of the three per-axis rates; a rate of exactly zero is skipped and
			// leaves movingCount and stillTime untouched.
			float rAxis = (float) Math.sqrt(drX * drX + drY * drY + drZ * drZ);
			if (rAxis > 0.0f) {
				// notify when rotation of moving exceeds threshold 
				if (rAxis > movingThreshold) {
					++movingCount;
					// Requiring three readings in a row over the threshold filters out single
					// spikes.
					if (movingCount > 2) 
						notifyMoving();
				} else if (rAxis < stillThreshold) {
					accumulateStillTime(dT);
					movingCount = 0;
				}
			}
		}
		// Saved after the comparison, so the next event measures its change against this event's
		// smoothed values.
		previousValues[0] = smoothedValues[0];
		previousValues[1] = smoothedValues[1];
		previousValues[2] = smoothedValues[2];
		lastTimestamp = event.timestamp;
	}
	
	private float absValue(float value) {
		return value < 0.0f ? -value : value;
	}

	/**
	 * Any still reading ends the moving state at once, because stillTime becomes positive;
	 * onStopped fires only on the change from moving to still.
	 */
	private void accumulateStillTime(float dT) {
		stillTime += dT;
		if (moving && stillTime > 0) {
			moving = false;
			Log.d("Gyro", "Stopped!");
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				GyroCallback c = (GyroCallback) i.next();
				c.onStopped();
			}
		}
	}
	
	/**
	 * Resets stillTime and calls onMoving only on the change from still to moving, so listeners
	 * see moving and stopped calls alternate.
	 */
	private void notifyMoving() {
		stillTime = 0f;
		if (!moving) {
			moving = true;
			Log.d("Gyro", "Moving!");
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				GyroCallback c = (GyroCallback) i.next();
				c.onMoving();
			}
		}
	}

	/**
	 * The parameter hides the field of the same name; it carries the absolute roll in degrees, not
	 * the quarter index.
	 */
	private void notifyOrientation(int orientation) {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			GyroCallback c = (GyroCallback) i.next();
			c.onOrientation(orientation);
		}		
	}
	
	private void notifyRotation(int rotation) {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			GyroCallback c = (GyroCallback) i.next();
			c.onRotation(rotation);
		}		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Duplicates are kept, so adding the same callback twice doubles its notifications; this class
	 * has no way to remove a listener.
	 */
	public void addListener(GyroCallback callback) {
		listeners.add(callback);
	}

	/**
	 * The registered flag means repeated calls register nothing more; each sensor is registered
	 * only if the device has it.
	 */
	public void startTracking() {
		if (!registered) {
			registered = true;
			Logger.info("Gyro", "registering Gyro events ");
			if (gravitySensor != null)
				sensorManager.registerListener(matrixListener, gravitySensor, SensorManager.SENSOR_DELAY_UI);
			if (magneticSensor != null)
				sensorManager.registerListener(matrixListener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
			if (rotationSensor != null)
				sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI); 
			orientationListener.enable();
		}		
	}

	/**
	 * Unregisters both listeners without checking registered, then clears the flag so
	 * startTracking can register again.
	 */
	public void stopTracking() {
		Logger.info("Gyro", "unregistering Gyro events ");
		sensorManager.unregisterListener(this);
		sensorManager.unregisterListener(matrixListener);
		orientationListener.disable();
		registered = false;
	}
}
