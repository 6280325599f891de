/*
 * Immutable value built once in the constructor; RoadListAdapter reads only predictDelay and speed
 * from it to build a row's note.
 */
package com.norvato.android.traffic.plus;

/** A predicted congestion point: the speed expected at a km after predictDelay minutes. */
public class TrafficPoint {
	private double distanceKm;
	private int speed;
	private int predictDelay;

	public TrafficPoint(double distanceKm, int speed, int predictDelay) {
		this.distanceKm = distanceKm;
		this.speed = speed;
		this.predictDelay = predictDelay;
	}

	public double getDistanceKm() {
		return distanceKm;
	}

	public int getSpeed() {
		return speed;
	}

	public int getPredictDelay() {
		return predictDelay;
	}
}
