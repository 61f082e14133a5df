/*
 * Tracks one selected gamepad or joystick and keeps its latest stick, hat and trigger values, held
 * buttons and newly pressed buttons in static state guarded by the class lock, which native code
 * reads through poll. install registers the singleton as a device listener, selects the first pad
 * already attached and, on API 33 and later, hooks the OS Back gesture. motion and key take raw
 * events, switch the selected pad when another one is used, and return true when they consume the
 * event. Presses build up as a bit mask from key downs, hat edges and trigger threshold crossings
 * until poll copies and clears them. Selection changes, pad changes or removals, and cancel all
 * bump a generation counter so the reader can tell that earlier input no longer applies.
 */
package com.drarotor.theclosingshift.port;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/** Collects Android gamepad input so native code can poll it. */
public final class ControllerBridge implements InputManager.InputDeviceListener {
    /**
     * Wraps the Back counter and the polled sequence and generation to 20 bits, so each stays
     * exact when stored as a float in the snapshot (a float holds every integer up to 2^24);
     * 0xfffff + 1 wraps to 0.
     */
    private static final int COUNTER_MASK = 0xfffff;
    /**
     * Single listener instance, registered with InputManager so that device callbacks reach the
     * shared static state.
     */
    private static final ControllerBridge INSTANCE = new ControllerBridge();
    /**
     * Holds the proxy Back callback after registration, keeping it referenced from a static field.
     */
    private static Object backCallback;
    /**
     * Id of the selected pad, or -1 when none is selected; poll reports connected as device >= 0.
     */
    private static int device = -1;
    /**
     * Incremented on each accepted motion or key event from the selected pad, so the reader can
     * detect new input.
     */
    private static int sequence;
    /**
     * Bit mask of buttons currently held, indexed by the values button returns.
     */
    private static int buttons;
    private static int backs;
    /**
     * Bumped whenever the selection changes, the selected pad changes or is removed, or cancel
     * runs.
     */
    private static int generation;
    /**
     * Latest left stick (lx, ly), right stick (rx, ry), hat (hx, hy) and 0..1 trigger values (lt,
     * rt) of the selected pad.
     */
    private static float lx;
    private static float ly;
    private static float rx;
    private static float ry;
    /**
     * hx and hy also serve as the previous hat sample that sampleHat compares against to find
     * newly pressed directions.
     */
    private static float hx;
    private static float hy;
    private static float lt;
    private static float rt;
    /**
     * Dead zone (flat) of each stick, taken as the larger of its two axes' flats and passed to
     * native code so it can apply it.
     */
    private static float moveFlat;
    private static float lookFlat;
    /**
     * Buttons that went down since the last poll, including hat edges (bits 11 to 14) and trigger
     * crossings (bits 15 and 16); poll clears it.
     */
    private static int presses;
    /**
     * Hysteresis state: whether each analog trigger currently counts as pressed.
     */
    private static boolean leftTriggerHeld;
    private static boolean rightTriggerHeld;

    private ControllerBridge() {
    }
    public static void install(Activity activity) {
        // getSystemService can return null here, in which case only the device scan and Back hook
        // run.
        InputManager manager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        // A null Handler delivers the device callbacks on the calling thread's looper.
        if (manager != null) manager.registerInputDeviceListener(INSTANCE, null);
        // Only the first attached pad in getDeviceIds order is selected; later pads can take over
        // through motion or key.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice candidate = InputDevice.getDevice(id);
            if (isPad(candidate)) {
                select(candidate);
                break;
            }
        }
        // OnBackInvokedDispatcher exists only from API 33 (TIRAMISU), so older versions skip the
        // Back hook.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) installBack(activity);
    }

    private static boolean isPad(InputDevice candidate) {
        if (candidate == null) return false;
        // Either the gamepad or the joystick source bits must be fully set; a device reporting
        // both also qualifies.
        return (candidate.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (candidate.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static synchronized void select(InputDevice candidate) {
        // Reselecting the current pad does nothing, so held buttons and trigger state survive
        // repeated key downs from it.
        if (candidate == null || candidate.getId() == device) return;
        // State from the previous pad is cleared before switching so its held buttons and axes
        // don't carry over to the new one.
        clear();
        device = candidate.getId();
        generation++;
        // For example, an X flat of 0.1 and a Y flat of 0.15 give a move dead zone of 0.15.
        moveFlat = Math.max(flat(candidate, MotionEvent.AXIS_X), flat(candidate, MotionEvent.AXIS_Y));
        lookFlat = Math.max(flat(candidate, rightX(candidate)), flat(candidate, rightY(candidate)));
        Log.i("PortController", "Selected id=" + device + " name=" + candidate.getName()
                + " descriptor=" + candidate.getDescriptor() + " vendor=" + candidate.getVendorId()
                + " product=" + candidate.getProductId()
                + " rightAxes=" + rightX(candidate) + "," + rightY(candidate));
    }

    private static float flat(InputDevice candidate, int axis) {
        // A missing range on the joystick source yields 0, meaning no dead zone.
        InputDevice.MotionRange range = candidate.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        return range == null ? 0f : range.getFlat();
    }

    private static int rightX(InputDevice candidate) {
        // Pads exposing both Z and RZ use them for the right stick; otherwise RX and RY are used.
        if (candidate.getMotionRange(MotionEvent.AXIS_Z) == null
                || candidate.getMotionRange(MotionEvent.AXIS_RZ) == null)
            return MotionEvent.AXIS_RX;
        return MotionEvent.AXIS_Z;
    }

    private static int rightY(InputDevice candidate) {
        // Pairs with rightX so both axes come from the same scheme: Z with RZ, or RX with RY.
        return rightX(candidate) == MotionEvent.AXIS_Z ? MotionEvent.AXIS_RZ
                : MotionEvent.AXIS_RY;
    }

    private static void clear() {
        // Resets only per-pad input; device, generation and the flats are left for the callers to
        // set.
        rx = ry = lx = ly = hx = hy = lt = rt = 0f;
        buttons = 0;
        presses = 0;
        rightTriggerHeld = leftTriggerHeld = false;
    }

    /** Drops pending presses and starts a new input generation. */
    public static synchronized void cancel() {
        // Held buttons, axes and trigger hysteresis are kept, so a button still held won't
        // register as a new press until it is released and pressed again.
        presses = 0;
        generation++;
    }

    private static void installBack(Activity activity) {
        try {
            // Types are resolved by reflection, so this code refers to no API 33 classes at
            // compile time.
            Class<?> callbackType = Class.forName("android.window.OnBackInvokedCallback");
            // The proxy counts a Back event for onBackInvoked and gives identity semantics for
            // hashCode, equals and toString, so the dispatcher can store and compare it; any other
            // method returns null.
            InvocationHandler handler = (proxy, method, args) -> {
                if (method.getName().equals("onBackInvoked")) {
                    back();
                    return null;
                }
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                if (method.getName().equals("equals"))
                    return args != null && args.length == 1 && proxy == args[0];
                if (method.getName().equals("toString")) return "ClosingShiftBackCallback";
                return null;
            };
            backCallback = Proxy.newProxyInstance(callbackType.getClassLoader(),
                    new Class<?>[] { callbackType }, handler);
            Object dispatcher = Activity.class.getMethod("getOnBackInvokedDispatcher").invoke(activity);
            Class<?> dispatcherType = Class.forName("android.window.OnBackInvokedDispatcher");
            // Priority 0 is the default priority for registerOnBackInvokedCallback.
            dispatcherType.getMethod("registerOnBackInvokedCallback", int.class, callbackType)
                    .invoke(dispatcher, 0, backCallback);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Any failure is logged and ignored, leaving Back handling as it was before.
            Log.i("PortController", "Predictive callback unavailable; legacy Back handler remains",
                    exception);
        }
    }

    /** Counts one OS Back event for the native side. */
    public static synchronized void back() {
        // For example, 0xfffff + 1 becomes 0, so consecutive readings differ modulo 2^20.
        backs = (backs + 1) & COUNTER_MASK;
    }

    public static synchronized boolean motion(MotionEvent event) {
        InputDevice sender = event.getDevice();
        // Events from non-pad devices, or not from the joystick source, return false so the caller
        // can handle them elsewhere.
        if (!isPad(sender) || (event.getSource() & InputDevice.SOURCE_JOYSTICK)
                != InputDevice.SOURCE_JOYSTICK) return false;
        float movedX = event.getAxisValue(MotionEvent.AXIS_X);
        float movedY = event.getAxisValue(MotionEvent.AXIS_Y);
        float lookX = event.getAxisValue(rightX(sender));
        float lookY = event.getAxisValue(rightY(sender));
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Each trigger takes the larger of its trigger and pedal axes (LTRIGGER or BRAKE, RTRIGGER
        // or GAS), normalized to 0..1 by triggerValue.
        float l2 = Math.max(trigger(sender, event, MotionEvent.AXIS_LTRIGGER),
                trigger(sender, event, MotionEvent.AXIS_BRAKE));
        float r2 = Math.max(trigger(sender, event, MotionEvent.AXIS_RTRIGGER),
                trigger(sender, event, MotionEvent.AXIS_GAS));
        // Another pad takes over when none is selected, or when the summed magnitude of its
        // sticks, hat and triggers exceeds 0.25; for example, resting noise of 0.05 on four stick
        // axes sums to 0.2 and does not take the selection.
        if (device != sender.getId()
                && (device < 0 || Math.abs(movedX) + Math.abs(movedY)
                        + Math.abs(lookX) + Math.abs(lookY)
                        + Math.abs(hatX) + Math.abs(hatY) + l2 + r2 > .25f))
            select(sender);
        // Events from a pad that is not selected are still consumed but change no state.
        if (device != sender.getId()) return true;
        lx = movedX;
        ly = movedY;
        rx = lookX;
        ry = lookY;
        // Batched samples are replayed oldest first, so a brief hat tap or trigger pull that ended
        // inside the batch still produces a press.
        for (int i = 0; i < event.getHistorySize(); i++) {
            sampleHat(event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_X, i),
                    event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_Y, i));
            sampleTriggers(
                    Math.max(triggerValue(sender, event.getHistoricalAxisValue(MotionEvent.AXIS_LTRIGGER, i),
                            MotionEvent.AXIS_LTRIGGER),
                            triggerValue(sender, event.getHistoricalAxisValue(MotionEvent.AXIS_BRAKE, i),
                                    MotionEvent.AXIS_BRAKE)),
                    Math.max(triggerValue(sender, event.getHistoricalAxisValue(MotionEvent.AXIS_RTRIGGER, i),
                            MotionEvent.AXIS_RTRIGGER),
                            triggerValue(sender, event.getHistoricalAxisValue(MotionEvent.AXIS_GAS, i),
                                    MotionEvent.AXIS_GAS)));
        }
        // The current sample is applied last, leaving hx, hy and the trigger hysteresis at the
        // newest values.
        sampleHat(hatX, hatY);
        lt = l2;
        rt = r2;
        sampleTriggers(lt, rt);
        sequence++;
        return true;
    }

    private static float trigger(InputDevice sender, MotionEvent event, int axis) {
        return triggerValue(sender, event.getAxisValue(axis), axis);
    }

    private static float triggerValue(InputDevice sender, float value, int axis) {
        InputDevice.MotionRange range = sender.getMotionRange(axis);
        // A missing or empty range gives 0, so axes the pad lacks never count as pulled.
        if (range == null || range.getMax() <= range.getMin()) return 0f;
        // Maps min..max to 0..1 and clamps; for example, a range of -1..1 with value 0 gives 0.5.
        return Math.max(0f, Math.min(1f, (value - range.getMin())
                / (range.getMax() - range.getMin())));
    }

    private static void sampleTriggers(float left, float right) {
        // Hysteresis: a trigger counts as pressed from 0.55 but is released only below 0.35, so
        // values hovering near one threshold don't produce repeated presses.
        boolean leftPressed = left >= (leftTriggerHeld ? .35f : .55f);
        boolean rightPressed = right >= (rightTriggerHeld ? .35f : .55f);
        // Only the edge from released to pressed sets bit 15 (left) or 16 (right), the same bits
        // button uses for the L2 and R2 keys.
        if (leftPressed && !leftTriggerHeld) presses |= 1 << 15;
        if (rightPressed && !rightTriggerHeld) presses |= 1 << 16;
        leftTriggerHeld = leftPressed;
        rightTriggerHeld = rightPressed;
    }

    private static int hats(float ax, float ay) {
        // Hat values beyond ±0.5 map to the d-pad bits button uses: left 13, right 14, up 11, down
        // 12.
        return (ax < -.5f ? 1 << 13 : 0) | (ax > .5f ? 1 << 14 : 0)
                | (ay < -.5f ? 1 << 11 : 0) | (ay > .5f ? 1 << 12 : 0);
    }

    private static void sampleHat(float ax, float ay) {
        // Only directions newly active compared with the stored hat set a press bit; for example,
        // going from (0,0) to (1,0) sets bit 14, and holding (1,0) sets nothing more.
        presses |= hats(ax, ay) & ~hats(hx, hy);
        hx = ax;
        hy = ay;
    }

    private static int button(int keyCode) {
        // Returns the bit index used in buttons and presses, or -1 for keys that are not handled;
        // Back shares index 1 with B, and bit 10 is unassigned.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: return 1;
            case KeyEvent.KEYCODE_BUTTON_A: return 0;
            case KeyEvent.KEYCODE_BUTTON_B: return 1;
            case KeyEvent.KEYCODE_BUTTON_X: return 2;
            case KeyEvent.KEYCODE_BUTTON_Y: return 3;
            case KeyEvent.KEYCODE_BUTTON_L1: return 4;
            case KeyEvent.KEYCODE_BUTTON_R1: return 5;
            case KeyEvent.KEYCODE_BUTTON_L2: return 15;
            case KeyEvent.KEYCODE_BUTTON_R2: return 16;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 6;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 7;
            case KeyEvent.KEYCODE_BUTTON_START: return 8;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 9;
            case KeyEvent.KEYCODE_DPAD_UP: return 11;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 12;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 13;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 14;
            default: return -1;
        }
    }

    public static synchronized boolean key(KeyEvent event) {
        // Non-pad devices and unmapped keys return false so the event passes on.
        if (!isPad(event.getDevice())) return false;
        int mapped = button(event.getKeyCode());
        if (mapped < 0) return false;
        // Only key downs can switch the selected pad; a release from another pad is consumed but
        // ignored.
        if (event.getAction() == KeyEvent.ACTION_DOWN) select(event.getDevice());
        if (event.getDeviceId() == device) {
            int mask = 1 << mapped;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Auto-repeated downs find the bit already held and add no new press.
                if ((buttons & mask) == 0) presses |= mask;
                buttons |= mask;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                buttons &= ~mask;
            }
            sequence++;
        }
        return true;
    }

    /** Native order: sequence, selected id, connected, lx/ly, rx/ry, dpad x/y, LT/RT, buttons, backs, generation, move flat, look flat, accepted presses mask. */
    public static synchronized float[] poll() {
        // Integer fields are stored as floats: the 20-bit masks keep sequence and generation
        // exact, and buttons and presses fit because their highest bit is 16.
        float[] snapshot = {
                sequence & COUNTER_MASK, device, device >= 0 ? 1f : 0f, lx, ly,
                rx, ry, hx, hy, lt, rt, buttons, backs, generation & COUNTER_MASK,
                moveFlat, lookFlat, presses,
        };
        // Clearing here means each press is reported by exactly one poll.
        presses = 0;
        return snapshot;
    }

    @Override
    public void onInputDeviceAdded(int id) {
        synchronized (ControllerBridge.class) {
            // A newly added pad is selected only when no pad is selected yet.
            if (device < 0 && isPad(InputDevice.getDevice(id))) select(InputDevice.getDevice(id));
        }
    }

    @Override
    public void onInputDeviceChanged(int id) {
        synchronized (ControllerBridge.class) {
            // The selected pad is dropped and, if it still reports pad sources, selected again;
            // resetting device to -1 first keeps select from returning early, so its flats and
            // axis scheme are recomputed.
            if (id == device) {
                clear();
                device = -1;
                generation++;
                InputDevice replacement = InputDevice.getDevice(id);
                if (isPad(replacement)) select(replacement);
            }
        }
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        synchronized (ControllerBridge.class) {
            // Removing a pad that is not selected has no effect, and no other pad is chosen here;
            // the next qualifying device add, motion or key down selects one.
            if (id == device) {
                clear();
                device = -1;
                generation++;
            }
        }
    }
}
