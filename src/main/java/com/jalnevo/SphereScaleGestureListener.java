/*
 * Turns pinch gestures into changes of the shared SightPosition angle. Each scale event compares
 * the current finger span with the span from the previous event. It moves the angle by a fifth of
 * the difference: lower as the fingers spread, higher as they close. Begin seeds the span and end
 * resets it.
 */
package com.jalnevo;

import android.view.ScaleGestureDetector;

import com.jalnevo.opengl.SightPosition;

/**
 * Pinch action listener and controller
 *
 */
class SphereScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private static final int PINCH_ADJUST = 5;   // divisor converting pinch span change to angle change
	
	/**
	 * Finger span from the previous event in this gesture; 0 between gestures.
	 */
	private float comparePos = 0;
	private final SightPosition sight;
	
	/**
	 * Constructor
	 * 
	 * @param sight
	 */
	SphereScaleGestureListener(SightPosition sight) {
		this.sight = sight;
	}
	
	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScale(android.view.ScaleGestureDetector)
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float span = detector.getCurrentSpan();
		float pos = sight.getAngle();
		if ( comparePos < span ) {
			// Example: with comparePos 200 and span 250, the angle drops by 50 / 5 = 10; going
			// from 250 back to 200 raises it by 10.
			pos = pos - ((span - comparePos) / PINCH_ADJUST);
		} else
		if ( comparePos > span ) {
			pos = pos + ((comparePos - span) / PINCH_ADJUST);
		}
		sight.setAngle(pos);
		// Saving the span makes each step relative to the last event, not to the start of the
		// gesture.
		comparePos = span;
		return super.onScale(detector);
	}
	
	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScaleBegin(android.view.ScaleGestureDetector)
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		comparePos = detector.getCurrentSpan();
		return super.onScaleBegin(detector);
	}
	
	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScaleEnd(android.view.ScaleGestureDetector)
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		comparePos = 0;
		super.onScaleEnd(detector);
	}
}
