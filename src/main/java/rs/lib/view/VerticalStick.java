/*
 * Simulates a damped spring angle in degrees, advanced by position (Verlet-style) steps on a Timer
 * at 25 ticks per second, and sets it as rotation in radians on an optional DisplayObject. Each
 * tick derives force from stiffness and offset, moves the angle by its previous change plus
 * acceleration, and clamps it to the range from -90 to maxAngle with a bounce. It stops the timer
 * once motion settles. The timer runs only while the stick is enabled and dirty, and onChange
 * fires on every angle change.
 */
package rs.lib.view;

import rs.lib.Debug;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class VerticalStick {
	public EventDispatcher onChange;
	protected DisplayObject view;
	public float maxAngle = 90;
	private Timer timer;
	private boolean enabled = false;
	private boolean dirty = false;
	private float stiffness = 1;
	private float friction = 0.8f;
	private float offset = 0;
	private float angle = 0;
	// angle of the previous tick
	private float previousAngle = 0;
	private float step;
	private boolean disposed = false;
	private String name;
	
	private static float ticksPerSecond;
	
	static {
		ticksPerSecond = 25;
	}
	
	public VerticalStick() {
		this(null);
	}
	
	public VerticalStick(DisplayObject view) {
		this.view = view;
		this.onChange = new EventDispatcher();
		// 1/25, so each step is 0.04 s.
		this.step = 1 / ticksPerSecond;
		
		float tick = 1 / ticksPerSecond;
		tick = Math.max(0, tick * 1000);
		
		// 40 ms per tick, scaled by Debug.timeScale.
		this.timer = new Timer((long)(tick * Debug.timeScale));
		this.timer.onTick.add(this.tickListener);
		
		// dirty is still false here, so the timer stays stopped until a setter marks the stick
		// dirty.
		this.enabled = true;
		updateRunning();
	}
	
	/**
	 * Later ticks that still arrive only log a warning.
	 */
	public void dispose () {
		this.timer.onTick.remove(this.tickListener);
		this.timer.stop();
		this.disposed = true;		
	}
	
	private EventListener tickListener = new EventListener () {
		@Override
		public void onEvent(Event value) {
			if (disposed) {
				Debug.logWarning("VerticalStick.tick(), the object is already disposed");
				return;
			}
			update();
			updateView();
		}
	};
	
	private void update () {
		float force = computeForce();
		
		float diff = this.angle - this.previousAngle;
		// Example: angle 10, stiffness 1, offset 0 gives force -10 and acc = -10 * 0.0016 =
		// -0.016.
		float acc = force * this.step * this.step;
		
		float oldAngle = this.angle;
		// The previous change, scaled by friction, acts as damped velocity; from rest at angle 10
		// the new angle is 9.984.
		float newAngle = this.angle + (diff * this.friction + acc);
		this.previousAngle = oldAngle;
		
		boolean stopped = false;
		if(newAngle > this.maxAngle) {
			newAngle = this.maxAngle;
			// Mirroring the previous angle about the limit (2 * limit - old) reverses the next
			// change: with maxAngle 90 and old angle 88, previousAngle becomes 92, so the next
			// diff is -2.
			this.previousAngle = newAngle - this.previousAngle + newAngle;
			stopped = true;
		}
		else if(newAngle < -90) {
			// The lower limit is fixed at -90 and is not tied to maxAngle.
			this.previousAngle = -90 - this.previousAngle + -90;
			newAngle = -90;
			stopped = true;
		}
		this.setAngle(newAngle);
		// Settling clears dirty, which stops the timer until a setter marks the stick dirty again.
		if((Math.abs(diff) + Math.abs(acc) < 0.01f) || (stopped && (Math.abs(diff) < 0.01f))) {
			this.dirty = false;
			this.updateRunning();
		}
	}
	
	private float computeForce () {
		// Equilibrium is where angle * stiffness equals offset, for example angle 20 with offset
		// 20 and stiffness 1.
		return (-this.angle * this.stiffness) + this.offset;
	}
	
	private void updateView () {
		applyAngle(this.angle);
	}
	
	protected void applyAngle (float v) {
		if (this.view == null) return; 
		this.view.setRotation((float)(v * Math.PI / 180));
	}
	
	public DisplayObject getView () {
		return this.view;
	}
	
	public void setView (DisplayObject value) {
		this.view = value;
		this.updateView();
	}
	
	public void setStiffness (float value) {
		if(this.stiffness == value) {
			return;
		}
		this.stiffness = value;
		this.dirty = true;
		this.updateRunning();
	}
	
	public void setOffset (float value) {
		if(this.offset == value) {
			return;
		}
		this.offset = value;
		this.dirty = true;
		this.updateRunning();
	}
	
	/**
	 * Setting previousAngle equal to the angle zeroes the velocity; the timer state is left
	 * unchanged.
	 */
	public void reset () {
		this.setAngle(0);
		this.previousAngle = this.angle;
		this.updateView();
	}
	
	/**
	 * Unlike the other setters, this marks the stick dirty even when the value is unchanged.
	 */
	public void setFriction (float value) {
		this.friction = value;
		this.dirty = true;
		this.updateRunning();
	}
	
	public void setEnabled (boolean value) {
		if(this.enabled == value) {
			return;
		}
		this.enabled = value;
		this.updateRunning();
	}
	
	private void updateRunning () {
		// The timer should run only when both hold; the early return avoids restarting a timer
		// that is already running.
		boolean v = this.enabled && this.dirty;
		if(this.timer.isRunning() == v) {
			return;
		}
		if(v) { 
			this.timer.start();
		}
		else {
			this.timer.stop();
		}
	}
	
	private void setAngle (float value) {
		if(this.angle == value) {
			return;
		}
		this.angle = value;
		this.onChange.dispatch(null);
	}

	public void setName(String string) {
		this.name = string;
	}
}
