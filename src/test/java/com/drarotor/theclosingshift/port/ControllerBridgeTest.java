/*
 * Drives ControllerBridge through a launched PortActivity using Robolectric-built gamepads, then
 * reads the snapshot array returned by ControllerBridge.poll(). Helpers register pads with the
 * shadow InputManager, build key events and batched joystick motion events tied to a device, and
 * deliver hotplug messages. The tests cover pad selection, held and newly pressed buttons, edge
 * detection on triggers and the hat within batches, cancel, takeover by a second pad, and events
 * that are left to the activity. Each setUp registers pad 7 before launching, so the bridge finds
 * it at startup.
 */
package com.drarotor.theclosingshift.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ControllerBridgeTest {
    /**
     * Order of the six values in each STICKS sample: left X/Y, then Z/RZ, then RX/RY.
     */
    private static final int[] STICKS = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_RX, MotionEvent.AXIS_RY };
    /**
     * Each PAD sample holds hat X, left trigger and right trigger, in that order.
     */
    private static final int[] PAD = { MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER };
    private InputManager inputManager;
    private PortActivity activity;
    private InputDevice pad;

    /** A pad whose right stick is Z/RZ, or RX/RY when zStick is false. */
    private InputDevice pad(int id, boolean zStick) {
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id).setName("pad " + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // Left stick ranges pass .1 and right stick ranges .2 as the fifth argument; the launch
        // test expects these two values back in state[14] and state[15].
        builder.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, .1f, 0f, 0f);
        builder.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, .1f, 0f, 0f);
        for (int axis : zStick ? new int[] { MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ }
                : new int[] { MotionEvent.AXIS_RX, MotionEvent.AXIS_RY })
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, .2f, 0f, 0f);
        for (int axis : new int[] { MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER })
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f);
        InputDevice device = builder.build();
        // Registration makes the device known to InputManager; the keyboard in the last test is
        // never registered.
        shadowOf(inputManager).addInputDevice(device);
        return device;
    }

    /** Each sample gives values for the axes; all but the last are batched history. */
    private static MotionEvent motion(InputDevice sender, int[] axes, float[]... samples) {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        MotionEvent event = null;
        for (float[] values : samples) {
            MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
            for (int index = 0; index < axes.length; index++)
                coords[0].setAxisValue(axes[index], values[index]);
            // The first sample creates a one-pointer event carrying the sender's id; later samples
            // go through addBatch, which moves earlier values into history, so the last sample
            // becomes the current value.
            if (event == null) event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties,
                    coords, 0, 0, 1f, 1f, sender.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
            else event.addBatch(0, coords, 0);
        }
        // Setting the device on the shadow makes getDevice() return sender directly.
        shadowOf(event).setDevice(sender);
        return event;
    }

    private static KeyEvent key(InputDevice sender, int action, int code, int repeat) {
        // Down and event times are 0; the repeat count and the sender's id come from the
        // arguments, and the source is a gamepad.
        KeyEvent event = new KeyEvent(0, 0, action, code, repeat, 0, sender.getId(), 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        shadowOf(event).setDevice(sender);
        return event;
    }

    @Before
    public void setUp() {
        inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        pad = pad(7, true);
        // Pad 7 already exists when the activity launches, so it is the pad selected at startup.
        activity = PortActivityTest.launch(null);
    }

    @Test
    public void launchSelectsPadAndReportsButtonsAndSticks() {
        // state[1] holds the selected device id and state[2] is 1 while a pad is selected; after
        // removal in the hotplug test they read -1 and 0.
        float[] state = ControllerBridge.poll();
        assertEquals(7f, state[1], 0f);
        assertEquals(1f, state[2], 0f);
        assertEquals(.1f, state[14], 0f);
        assertEquals(.2f, state[15], 0f);
        assertTrue(activity.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0)));
        state = ControllerBridge.poll();
        // Holding A sets bit 0 of state[11], and state[16] shows the same bit as a new press;
        // presses are collected per poll, so a repeat (repeat count 1) adds none.
        assertEquals(1f, state[11], 0f);
        assertEquals(1f, state[16], 0f);
        activity.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1));
        assertEquals(0f, ControllerBridge.poll()[16], 0f);
        activity.dispatchKeyEvent(key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0));
        assertEquals(0f, ControllerBridge.poll()[11], 0f);
        // For pad 7 the left stick lands in state[3]/[4] and Z/RZ in state[5]/[6]; the RX/RY
        // values of .9 are not read as its right stick.
        assertTrue(activity.dispatchGenericMotionEvent(motion(pad, STICKS,
                new float[] { .5f, -.5f, .3f, .4f, .9f, .9f })));
        state = ControllerBridge.poll();
        assertEquals(.5f, state[3], 0f);
        assertEquals(-.5f, state[4], 0f);
        assertEquals(.3f, state[5], 0f);
        assertEquals(.4f, state[6], 0f);
    }

    @Test
    public void triggersAndHatPressOncePerEdgeIncludingBatchedSamples() {
        // Bit 15 of state[16] is the left trigger press.
        int left = 1 << 15;
        activity.dispatchGenericMotionEvent(motion(pad, PAD, new float[] { 0f, .6f, 0f }));
        assertEquals(left, (int) ControllerBridge.poll()[16]);
        // Held until it falls below 0.35, so 0.4 and 0.6 add no press.
        activity.dispatchGenericMotionEvent(motion(pad, PAD, new float[] { 0f, .4f, 0f },
                new float[] { 0f, .6f, 0f }));
        assertEquals(0, (int) ControllerBridge.poll()[16]);
        // A hat tap and a trigger release within one batch still register.
        activity.dispatchGenericMotionEvent(motion(pad, PAD, new float[] { -1f, .3f, 0f },
                new float[] { 0f, .6f, 1f }));
        // Within one batch the left trigger falls to .3, below .35, then rises to .6, giving a
        // fresh 1 << 15; the right trigger at 1 adds 1 << 16 and the hat at -1 adds 1 << 13,
        // although the hat's final value is 0. state[7], [9] and [10] hold the last sample's hat X
        // and triggers.
        float[] state = ControllerBridge.poll();
        assertEquals(left | 1 << 16 | 1 << 13, (int) state[16]);
        assertEquals(0f, state[7], 0f);
        assertEquals(.6f, state[9], 0f);
        assertEquals(1f, state[10], 0f);
    }

    @Test
    public void cancelDropsPressesAndAdvancesGeneration() {
        activity.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 0));
        // state[13] is the generation that cancel advances.
        float generation = ControllerBridge.poll()[13];
        activity.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 0));
        // Cancel comes after Y's press is recorded but before it is polled.
        ControllerBridge.cancel();
        float[] state = ControllerBridge.poll();
        // The pending Y press is dropped, yet state[11] stays 12 = 4 | 8, the X and Y bits still
        // held, and the generation rises by exactly 1.
        assertEquals(0f, state[16], 0f);
        assertEquals(12f, state[11], 0f);
        assertEquals(generation + 1f, state[13], 0f);
    }

    @Test
    public void secondPadTakesOverOnlyPastDeflectionAndHotplugClearsOrAdopts() {
        // Pad 9 maps its right stick to RX/RY instead of Z/RZ.
        InputDevice other = pad(9, false);
        // Deflections of .1 do not let pad 9 take over, but the event is still consumed, so it
        // never reaches the default dispatch.
        assertTrue(activity.dispatchGenericMotionEvent(motion(other, STICKS,
                new float[] { .1f, 0f, 0f, 0f, .1f, 0f })));
        assertEquals(7f, ControllerBridge.poll()[1], 0f);
        // With RX at .3 and RY at -.2 pad 9 takes over; its right stick comes from RX/RY, so Z/RZ
        // at .9 are ignored and state[5]/[6] read .3 and -.2.
        activity.dispatchGenericMotionEvent(motion(other, STICKS,
                new float[] { .1f, 0f, .9f, .9f, .3f, -.2f }));
        float[] state = ControllerBridge.poll();
        assertEquals(9f, state[1], 0f);
        assertEquals(.3f, state[5], 0f);
        assertEquals(-.2f, state[6], 0f);
        // The device leaves the shadow before message 2 arrives; that message clears the selection
        // to -1, state[2] to 0 and the stick values to 0, while message 1 for the new pad 11
        // selects it.
        shadowOf(inputManager).removeInputDevice(9);
        hotplug(2, 9);
        state = ControllerBridge.poll();
        assertEquals(-1f, state[1], 0f);
        assertEquals(0f, state[2], 0f);
        assertEquals(0f, state[5], 0f);
        pad(11, true);
        hotplug(1, 11);
        assertEquals(11f, ControllerBridge.poll()[1], 0f);
    }

    /** The shadow input manager tells no listener, so the message is sent as Android would. */
    private static void hotplug(int message, int id) {
        // Calls InputManagerGlobal's private listener dispatch by reflection; idle() then runs
        // whatever it posted to the main looper, so the bridge has seen the change before the next
        // poll.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, message), ClassParameter.from(int.class, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsFromOtherDevicesAreNotConsumed() {
        InputDevice keyboard = InputDeviceBuilder.newBuilder().setId(3)
                .setSources(InputDevice.SOURCE_KEYBOARD).build();
        // state[0] acts as a change sequence and stays equal when no event is consumed.
        float sequence = ControllerBridge.poll()[0];
        // Keyboard 3 is unregistered and has only a keyboard source, and volume keys from the pad
        // are not consumed either; returning false lets PortActivity pass them to the default
        // dispatch.
        assertFalse(ControllerBridge.key(key(keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0)));
        assertFalse(ControllerBridge.motion(motion(keyboard, STICKS, new float[6])));
        assertFalse(ControllerBridge.key(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        assertEquals(sequence, ControllerBridge.poll()[0], 0f);
    }
}
