/*
 * Tracks the check capture flow as a state machine built on the statemap library. Each public
 * event method records its name, forwards to the current state object and then clears the name.
 * The state object decides whether to move, using the CheckCaptureManager owner's guards and
 * actions. The expected path is Init, Settled, Contrast, Lighting, Camera, LockInit, Locked,
 * Capture, and back to Init on Start; LowContrast returns to Settled and extended LowLight
 * restarts at Init. Every state's entry calls a matching on* callback on the owner, and events a
 * state does not handle are ignored rather than raising errors. Call enterStartState once after
 * construction, because the constructors set the state without running its entry.
 */
package com.lordevel.checkcapture.core;

public class CaptureFSM extends statemap.FSMContext {
	private static final long serialVersionUID = 1L;

	public CaptureFSM(final CheckCaptureManager owner) {
		// Starts in Map1.Init, but its entry action (onInit) does not run until enterStartState is
		// called.
		this(owner, Map1.Init);
	}

	public CaptureFSM(final CheckCaptureManager owner, final CheckCaptureManagerState initState) {
		// The owner is stored as given here; only setOwner checks for null.
		super(initState);

		_owner = owner;
	}

	public void enterStartState() {
		// Runs only the current state's entry action, for example onInit for the default start
		// state; no exit runs first.
		getState().entry(this);

		return;
	}

	public void Camera() {
		// _transition is read by Default's error message through getTransition while the event is
		// dispatched, and is reset to empty once the state has handled it.
		_transition = "Camera";
		getState().Camera(this);
		_transition = "";

		return;
	}

	public void Contrast() {
		_transition = "Contrast";
		getState().Contrast(this);
		_transition = "";

		return;
	}

	public void Light() {
		_transition = "Light";
		getState().Light(this);
		_transition = "";

		return;
	}

	/**
	 * i is passed through to the state's guards: Camera, LockInit and Locked compare it with 0 and
	 * 4, and every other state ignores Lock.
	 */
	public void Lock(int i) {
		_transition = "Lock";
		getState().Lock(this, i);
		_transition = "";

		return;
	}

	public void LowContrast() {
		_transition = "LowContrast";
		getState().LowContrast(this);
		_transition = "";

		return;
	}

	public void LowLight() {
		_transition = "LowLight";
		getState().LowLight(this);
		_transition = "";

		return;
	}

	public void Settled() {
		_transition = "Settled";
		getState().Settled(this);
		_transition = "";

		return;
	}

	public void Start() {
		_transition = "Start";
		getState().Start(this);
		_transition = "";

		return;
	}

	public CheckCaptureManagerState getState() throws statemap.StateUndefinedException {
		// Throws instead of returning null when no state is set, so callers can dereference the
		// result directly.
		if (_state == null) {
			throw (
				new statemap.StateUndefinedException());
		}

		return ((CheckCaptureManagerState) _state);
	}

	protected CheckCaptureManager getOwner() {
		return (_owner);
	}

	public void setOwner(final CheckCaptureManager owner) {
		// Every state handler reaches the owner through getOwner, so a null owner is refused up
		// front.
		if (owner == null) {
			throw (
				new NullPointerException(
					"null owner"));
		}
		else {
			_owner = owner;
		}

		return;
	}

	/**
	 * One shared instance per state, with ids 0 to 7; contexts switch between these singletons, so
	 * the state classes must not keep per-context data.
	 */
	abstract static class Map1 {
		// Map1.Init
		public static final Map1_Init Init = new Map1_Init("Map1.Init", 0);

		// Map1.Settled
		public static final Map1_Settled Settled = new Map1_Settled("Map1.Settled", 1);

		// Map1.Contrast
		public static final Map1_Contrast Contrast = new Map1_Contrast("Map1.Contrast", 2);

		// Map1.Lighting
		public static final Map1_Lighting Lighting = new Map1_Lighting("Map1.Lighting", 3);

		// Map1.Camera
		public static final Map1_Camera Camera = new Map1_Camera("Map1.Camera", 4);

		// Map1.LockInit
		public static final Map1_LockInit LockInit = new Map1_LockInit("Map1.LockInit", 5);

		// Map1.Locked
		public static final Map1_Locked Locked = new Map1_Locked("Map1.Locked", 6);

		// Map1.Capture
		public static final Map1_Capture Capture = new Map1_Capture("Map1.Capture", 7);
	}

	/**
	 * Each event handler here falls through to Default, so a subclass overrides only the events it
	 * reacts to; the throwing Default is replaced by a no-op in Map1_Default, which every state
	 * below extends.
	 */
	public static abstract class CheckCaptureManagerState extends statemap.State {
		protected CheckCaptureManagerState(final String name, final int id) {
			super(name, id);
		}

		protected void Camera(CaptureFSM context) {
			Default(context);
		}

		protected void Contrast(CaptureFSM context) {
			Default(context);
		}

		protected void Light(CaptureFSM context) {
			Default(context);
		}

		protected void Lock(CaptureFSM context, int i) {
			Default(context);
		}

		protected void LowContrast(CaptureFSM context) {
			Default(context);
		}

		protected void LowLight(CaptureFSM context) {
			Default(context);
		}

		protected void Settled(CaptureFSM context) {
			Default(context);
		}

		protected void Start(CaptureFSM context) {
			Default(context);
		}

		protected void Default(CaptureFSM context) {
			throw (
				new statemap.TransitionUndefinedException(
					"State: " +
					context.getState().getName() +
					", Transition: " +
					context.getTransition()));
		}

		protected void entry(CaptureFSM context) { return; }
		protected void exit(CaptureFSM context) { return; }
	}

	/**
	 * Handlers shared by all states: LowContrast and extended LowLight apply from any state unless
	 * a subclass overrides them, and Default turns unhandled events into no-ops.
	 */
	protected static class Map1_Default extends CheckCaptureManagerState {
		protected Map1_Default(final String name, final int id) {
			super(name, id);
		}

		protected void LowContrast(CaptureFSM context) {
//Low contrast sends us back to the Settled state.
			context.getState().exit(context);
			// This applies in every state, Settled included, so a LowContrast while already
			// Settled re-enters it and runs onSettled again.
			context.setState(Map1.Settled);
			context.getState().entry(context);

			return;
		}

		protected void LowLight(CaptureFSM context) {
//In extended low light, try the torch and start over from Init.
			CheckCaptureManager ctxt = context.getOwner();
			if (ctxt.isExtendedLowLight()) {
				context.getState().exit(context);
				// The state is cleared before the owner's action and set again in finally, so Init
				// is entered even if maybeTurnOnTorch throws; the exception still propagates
				// afterwards.
				context.clearState();
				try {
					ctxt.maybeTurnOnTorch();
				}
				finally {
					context.setState(Map1.Init);
					context.getState().entry(context);
				}
			}
			else {
				// Falls through to Default, which is a no-op here, so low light that is not yet
				// extended keeps the current state.
				super.LowLight(context);
			}
		}

		protected void Default(CaptureFSM context) {
			return;
		}
	}

	private static final class Map1_Init extends Map1_Default {
		private Map1_Init(final String name, final int id) {
			super(name, id);
		}

		protected void entry(CaptureFSM context) {
//Call our owner's onInit method to keep
// everybody in synch
			context.getOwner().onInit();

			return;
		}

		protected void Settled(CaptureFSM context) {
//Go to our Settled state if this happens.
			context.getState().exit(context);
			context.setState(Map1.Settled);
			context.getState().entry(context);

			return;
		}

		/**
		 * Init reacts only to Settled, LowContrast and extended LowLight; every other event ends
		 * here and does nothing.
		 */
		protected void Default(CaptureFSM context) {
			return;
		}
	}

	private static final class Map1_Settled extends Map1_Default {
		private Map1_Settled(final String name, final int id) {
			super(name, id);
		}

		protected void entry(CaptureFSM context) {
//Call our owner's onSettled method to keep
// everybody in synch
			context.getOwner().onSettled();

			return;
		}

		protected void Contrast(CaptureFSM context) {
//Go to our Contrast state if this happens.
			context.getState().exit(context);
			context.setState(Map1.Contrast);
			context.getState().entry(context);

			return;
		}

		protected void LowLight(CaptureFSM context) {
//In extended low light, try the torch and start over from Init.
			CheckCaptureManager ctxt = context.getOwner();
			if (ctxt.isExtendedLowLight()) {
				context.getState().exit(context);
				context.clearState();
				try {
					ctxt.maybeTurnOnTorch();
				}
				finally {
					context.setState(Map1.Init);
					context.getState().entry(context);
				}
			}
			else {
				super.LowLight(context);
			}
		}

		protected void Default(CaptureFSM context) {
			return;
		}
	}

	private static final class Map1_Contrast extends Map1_Default {
		private Map1_Contrast(final String name, final int id) {
			super(name, id);
		}

		protected void entry(CaptureFSM context) {
//Call our owner's onContrast method to keep
// everybody in synch
			context.getOwner().onContrast();

			return;
		}

		protected void Light(CaptureFSM context) {
//Go to our Lighting state if this happens.
			context.getState().exit(context);
			context.setState(Map1.Lighting);
			context.getState().entry(context);

			return;
		}

		protected void LowLight(CaptureFSM context) {
//In extended low light, try the torch and start over from Init.
			CheckCaptureManager ctxt = context.getOwner();
			if (ctxt.isExtendedLowLight()) {
				context.getState().exit(context);
				context.clearState();
				try {
					ctxt.maybeTurnOnTorch();
				}
				finally {
					context.setState(Map1.Init);
					context.getState().entry(context);
				}
			}
			else {
				super.LowLight(context);
			}
		}

		protected void Default(CaptureFSM context) {
			return;
		}
	}

	private static final class Map1_Lighting extends Map1_Default {
		private Map1_Lighting(final String name, final int id) {
			super(name, id);
		}

		protected void entry(CaptureFSM context) {
			context.getOwner().onLight();
			return;
		}

		protected void Camera(CaptureFSM context) {
//Go to our Camera state if this happens.
			context.getState().exit(context);
			context.setState(Map1.Camera);
			context.getState().entry(context);

			return;
		}

		protected void LowLight(CaptureFSM context) {
//In extended low light, try the torch and start over from Init.
			CheckCaptureManager ctxt = context.getOwner();
			if (ctxt.isExtendedLowLight()) {
				context.getState().exit(context);
				context.clearState();
				try {
					ctxt.maybeTurnOnTorch();
				}
				finally {
					context.setState(Map1.Init);
					context.getState().entry(context);
				}
			}
			else {
				super.LowLight(context);
			}
		}

		protected void Default(CaptureFSM context) {
			return;
		}
	}

	private static final class Map1_Camera extends Map1_Default {
		private Map1_Camera(final String name, final int id) {
			super(name, id);
		}

		protected void entry(CaptureFSM context) {
			context.getOwner().onCamera();

			return;
		}

		protected void Lock(CaptureFSM context, int i) {
//Go to our LockInit state on a lock, starting focus
// first once the focus holdoff is reached.
			CheckCaptureManager ctxt = context.getOwner();
			// Example: Lock(2) after the focus holdoff calls startFocus and then enters LockInit
			// (onLockInit). Lock(2) before the holdoff enters LockInit without refocusing. Lock(0)
			// or a negative value is ignored.
			if (i > 0 && ctxt.isFocusHoldoffReached()) {
				context.getState().exit(context);
				context.clearState();
				try {
					ctxt.startFocus();
				}
				finally {
					context.setState(Map1.LockInit);
					context.getState().entry(context);
				}
			}
			else if (i > 0) {
				context.getState().exit(context);
				context.setState(Map1.LockInit);
				context.getState().entry(context);
			}
			else {
				super.Lock(context, i);
			}
		}
	}

	private static final class Map1_LockInit extends Map1_Default {
		private Map1_LockInit(final String name, final int id) {
			super(name, id);
		}

		protected void entry(CaptureFSM context) {
//Call our owner's onLockInit method to keep
// everybody in synch
			context.getOwner().onLockInit();

			return;
		}

		protected void Lock(CaptureFSM context, int i) {
			CheckCaptureManager ctxt = context.getOwner();
			// Checked in order. i == 0 after the lock holdoff drops back to Camera. Any positive i
			// moves to Locked only once focus is reported and the settle time has passed. Anything
			// else, such as i == 0 before the holdoff, leaves LockInit as it is.
			if (i == 0 && ctxt.isLockHoldoffReached()) {
				context.getState().exit(context);
				context.setState(Map1.Camera);
				context.getState().entry(context);
			}
			else if (i > 0 && ctxt.isFocussed() && ctxt.isFocusSettleTimeReached()) {
				context.getState().exit(context);
				context.setState(Map1.Locked);
				context.getState().entry(context);
			}
			else {
				super.Lock(context, i);
			}
		}
	}

	private static final class Map1_Locked extends Map1_Default {
		private Map1_Locked(final String name, final int id) {
			super(name, id);
		}

		protected void entry(CaptureFSM context) {
			context.getOwner().onLocked();
			return;
		}

		protected void Lock(CaptureFSM context, int i) {
			CheckCaptureManager ctxt = context.getOwner();
			// Example: Lock(4) while stable and sharp enters Capture and calls onCapture. Lock(4)
			// while not sharp after the focus holdoff restarts focus and returns to LockInit.
			// Lock(4) stable but not sharp before the holdoff, or Lock(1) to Lock(3), stays
			// Locked.
			if (i == 0 && ctxt.isLockHoldoffReached()) {
				context.getState().exit(context);
				context.setState(Map1.Camera);
				context.getState().entry(context);
			}
			else if (i == 4 && ctxt.isStable() && ctxt.isFocusSharp()) {
				context.getState().exit(context);
				context.setState(Map1.Capture);
				context.getState().entry(context);
			}
			else if (i == 4 && ctxt.isFocusHoldoffReached() && !ctxt.isFocusSharp()) {
				context.getState().exit(context);
				context.clearState();
				// As in Camera, focus restarts with the state cleared, and LockInit is entered in
				// finally even if startFocus throws.
				try {
				    ctxt.startFocus();
				}
				finally {
					context.setState(Map1.LockInit);
					context.getState().entry(context);
				}
			}
			else {
				super.Lock(context, i);
			}
		}
	}

	private static final class Map1_Capture extends Map1_Default {
		private Map1_Capture(final String name, final int id) {
			super(name, id);
		}

		protected void entry(CaptureFSM context) {
			context.getOwner().onCapture();

			return;
		}

		protected void Start(CaptureFSM context) {
//A new Start goes back to our Init state.
			context.getState().exit(context);
			context.setState(Map1.Init);
			context.getState().entry(context);

			return;
		}

		/**
		 * Capture ignores every event except Start, LowContrast and extended LowLight, so repeated
		 * Lock events after a capture do nothing until Start.
		 */
		protected void Default(CaptureFSM context) {
			return;
		}
	}

	/**
	 * Transient, so it is not serialized and is null after deserialization until setOwner is
	 * called.
	 */
	private transient CheckCaptureManager _owner;
}
