package com.obmelio.phidias;

/**
 * Singleton holding the screen orientation (0 to 3) that GyroManager last reported.
 */
public class OrientationNotifier {
	private static OrientationNotifier instance = new OrientationNotifier();
	private volatile int orientation;

	private OrientationNotifier() {
	}

	public static OrientationNotifier getInstance() {
		return instance;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}
}
