/*
 * Runs a game on Android as a base activity. Input arrives through the activity callbacks. Touches
 * from pointer ids 0 and 1 are turned into game coordinates and queued under the activity's lock
 * until collectTouches picks one per pointer. Gamepad, dpad and keyboard events are written into
 * per-device states. updateFrame then computes a clamped time step and updates and draws either
 * the first-run cookie banner or the scene. After that it saves this frame's touch and device
 * states as the previous ones and rebuilds one merged device state. onCreate builds the renderer,
 * image pool and audio objects. initGame must run before updateFrame does anything, because it
 * sets graphicsActive and allocates the state arrays that updateFrame copies. The renderer, scene
 * and scene manager sit in static fields that onDestroy clears.
 */
package com.prilanor.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLU;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The activity listens for sensor changes and animation events. The engine objects it keeps in
 * static fields are shared between activity instances until onDestroy drops them.
 */
public abstract class GameActivity extends Activity implements SensorEventListener, Animation.AnimationListener
{

    /**
     * Static, so it outlives a recreated activity. onCreate only builds one while it is null, and
     * onDestroy sets it back to null.
     */
    public static GameRenderer renderer;

    static Texture spareTexture;
    static Texture reserveTexture;

    /**
     * Created in onCreate. Before that, randomDelay catches the resulting exception and returns 0.
     */
    private static Random random;

    /**
     * The game content that updateFrame updates and draws while no cookie banner exists.
     * finishFirstRun loads it once, and onDestroy clears it.
     */
    public static Scene scene;

    public static boolean launched = false;
    public static boolean vsyncEnabled = false;
    public static String languageTag = "";
    public static boolean textureSmoothing = false;
    private static boolean initialized = false;

    /**
     * Created by initGame when null and updated once per drawn frame by updateFrame. onResume puts
     * it in state 0.
     */
    public static SceneManager sceneManager = null;

    /**
     * Reset to null at the start of every initGame.
     */
    static Texture boundTexture = null;

    /**
     * True when the last size given to updateViewport was wider than tall. initGame reads it
     * through the banner's activity to choose the banner layout.
     */
    boolean landscape;

    /**
     * While true, resumeMusic leaves the player alone.
     */
    public boolean audioPaused;

    public RelativeLayout layout;

    /**
     * Created once in onCreate alongside soundPool and released in onDestroy. playMusic reuses it
     * by resetting it first.
     */
    private MediaPlayer mPlayer;

    /**
     * Set by onTouchInput to 1 or 2 and copied into every touch it queues.
     */
    private int pointerCount;

    /**
     * The touches collectTouches chose for pointer ids 0 and 1. getTouchX, getTouchY and
     * isTouchDown read them, and they stay set after release with their last position.
     */
    private TouchSlot primaryTouch;
    private TouchSlot secondaryTouch;

    /**
     * inputStates hold this frame's values of the controllers entries, and inputTargets hold the
     * previous frame's. initGame sizes both with maxJoystickDevices.
     */
    private TransformState[] inputStates;
    private TransformState[] inputTargets;
    /**
     * The same pair for the gamepads in keyboards, sized with maxTouchDevices.
     */
    private MotionState[] controllerStates;
    private MotionState[] controllerTargets;
    /**
     * keyboardState is rebuilt each frame by merging every device, and keyboardTarget keeps its
     * previous frame.
     */
    private MotionState keyboardState;
    private MotionState keyboardTarget;

    /**
     * Pixel size set by onCreate and updateViewport. onTouchInput uses the height to flip y for
     * gluUnProject.
     */
    private int display_screen_width;
    private int display_screen_height;

    /**
     * Seconds since the previous unpaused frame, never above maxDeltaTime, and 0 on the first
     * frame after focus returns.
     */
    private float deltaTime;

    /**
     * Physical screen diagonal in inches, worked out in onCreate.
     */
    private float screenDiagonal;

    // 0 = landscape, 1 = portrait
    private int display_rotation;

    /**
     * Set when the window regains focus, so the next frame uses a delta of 0 instead of the time
     * spent away.
     */
    private boolean forceRedraw;

    /**
     * Both come from GraphicsContext in initGame. Each unpaused updateFrame copies currentFrame's
     * touch state into nextFrame before loadState is called on currentFrame, so nextFrame holds
     * the previous frame.
     */
    public PingPongBuffer currentFrame;
    public PingPongBuffer nextFrame;

    /**
     * Set in onCreate together with contextValid when the device reports a reqGlEsVersion of 0.
     */
    public boolean glVersionMissing;

    public Locale locale;

    public String languageCode;

    /**
     * Visible part of the screen in design units, created in onCreate and filled by
     * updateViewport.
     */
    public Rect viewport;

    /**
     * Caps the gamepad entries that updateDeviceList keeps in keyboards and sizes controllerStates
     * and controllerTargets.
     */
    private int maxTouchDevices = 16;
    /**
     * Caps the entries in controllers and sizes inputStates and inputTargets.
     */
    private int maxJoystickDevices = 16;
    /**
     * While above 0, each unpaused frame decrements it instead of calling scene.update. The scene
     * is still drawn.
     */
    private int skipLimit = 0;
    /**
     * Read only when onCreate builds soundPool, as the limit on sounds playing at once.
     */
    public int maxSoundStreams = 16;
    private int stepFactor = 1;
    private int stepBase = 0;

    public boolean paused = false;
    /**
     * Built in onCreate when null, and released and cleared in onDestroy.
     */
    public SoundPool soundPool = null;

    private boolean multiTouch2d = false;

    private boolean insideCompletion = false;

    /**
     * Last accelerometer reading, with the axes remapped by onSensorChanged to follow the device's
     * natural orientation.
     */
    private float[] accelerometer = new float[3];

    /**
     * When true, onPause ends the whole process after pausing rendering and music.
     */
    public boolean exitOnPause = false;

    /**
     * Set each unpaused frame to the opposite of backPressed. At the end of the frame it decides
     * whether keyReleased is cleared.
     */
    private boolean suspendRequested = false;

    /**
     * backPressed is true while a tracked BACK key is down, and keyReleased turns true when it
     * comes up. updateFrame clears keyReleased at the end of the next unpaused frame without BACK
     * down, so the release is visible for one scene update and draw.
     */
    public boolean backPressed = false;
    public boolean keyReleased = false;

    /**
     * Image pool created in onCreate. initGame reloads its images after graphics return and loads
     * the banner images through it.
     */
    public SpritePool textureManager = null;

    /**
     * Logical resolution the game is laid out in. updateViewport scales pixels to it, and the
     * banner rectangles are scaled from it.
     */
    public float designWidth = 480f;
    public float designHeight = 800f;

    /**
     * Set through markLandscape. When true the screen width decides worldScale and the viewport
     * spans the full width; otherwise the height does.
     */
    private boolean m_bLandscape = false;

    /**
     * True between onPause and onResume and while the window has no focus. updateFrame then still
     * draws, but it does not advance time, update the scene or hand over input.
     */
    private boolean pausedState = false;

    private boolean buyDialogShown = false;
    /**
     * Start counter read from and written to the startCounter file by showStartupDialog.
     */
    private int startCount = 0;

    public float scaleFactor = 1.0f;
    public boolean contextValid = false;
    /**
     * Set in onCreate on API level 9 and below. While set, updateFrame adds every delta to
     * elapsedTime.
     */
    public boolean lowMemory = false;
    private boolean portraitLock = false;
    /**
     * Divides the spare space in updateViewport, so the default of 2 centres the game area.
     */
    private float centerDivisor = 2.0f;
    float elapsedTime = 0;
    private boolean allowWrap = false;
    /**
     * Maximum heap in megabytes from onCreate, left at 24 if the query throws.
     */
    private long memoryMb = 24;

    /**
     * When true, onCreate builds a GlRenderer straight away instead of trying GLRendererLegacy
     * first.
     */
    public boolean m_bRenderTextureOk = false;
    /**
     * When true, onAnimationEnd posts a ReloadTask.
     */
    public boolean restartOnAnimEnd = false;
    private boolean m_bPause_Last = true;

    // upper limit for a single frame step in seconds
    private float maxDeltaTime = 0.033333335f;

    /**
     * Wall-clock milliseconds of the last unpaused frame. It starts at 0, so the first delta is
     * enormous and is clamped to maxDeltaTime.
     */
    private long epochTime = 0;

    /**
     * Model-view matrix that onTouchInput hands to gluUnProject to map touches into game space.
     */
    public Matrix4 touchMatrix = new Matrix4();

    /**
     * Copied into viewMatrix when setPendingMatrixB receives null.
     */
    private Matrix4 cachedMatrix = new Matrix4();

    /**
     * Projection used to unproject touches. setCurrentMatrix also loads it into screenMatrix when
     * given null.
     */
    Matrix4 projectionMatrix = new Matrix4();

    private Matrix4 pendingMatrixA = null;

    private Matrix4 pendingMatrixB = null;

    /**
     * Last matrix loaded by setCurrentMatrix, compared by reference to skip repeated copies. null
     * stands for projectionMatrix.
     */
    private Matrix4 currentMatrix = null;

    /**
     * Design units per screen pixel along the axis chosen by m_bLandscape. For example, a design
     * height of 800 on a 1600 pixel high screen gives 0.5.
     */
    private float worldScale = 1.0f;

    /**
     * Keeps finishFirstRun from loading the scene more than once per activity instance.
     */
    private boolean renderedOnce = false;

    /**
     * Viewport as x, y, width, height in pixels from updateViewport. It is also the viewport
     * argument of gluUnProject.
     */
    public int[] viewport_values = new int[4];

    /**
     * Output buffer reused by every gluUnProject call; only x and y are read back.
     */
    private float[] touchResult = new float[4];

    public Matrix4 worldMatrix = new Matrix4();

    /**
     * Target that setPendingMatrixB copies into.
     */
    public Matrix4 viewMatrix = new Matrix4();

    /**
     * Target that setCurrentMatrix copies into.
     */
    public Matrix4 screenMatrix = new Matrix4();

    public boolean glEsFallback = false;

    /**
     * Set by the game to request the banner. initGame clears it outside the accepted time zones or
     * after the first run, and finishFirstRun clears it after storing the flag.
     */
    public boolean showCookieBanner = false;

    private boolean forceDraw = false;

    /**
     * Non-null while the banner exists. updateFrame then draws it instead of the scene and checks
     * its two buttons.
     */
    CookieBanner cookieBanner = null;

    /**
     * False until initGame first runs. A later initGame with it set reloads every image before
     * continuing.
     */
    private boolean graphicsActive = false;

    public boolean quitRequested = false;

    /**
     * One MotionState per gamepad or joystick device. updateDeviceList rebuilds it, and
     * onGenericMotionEvent and the key handlers fill it.
     */
    private ArrayList<MotionState> keyboards = new ArrayList<>();

    /**
     * One TransformState per dpad or keyboard device that is neither a gamepad nor a joystick.
     */
    private ArrayList<TransformState> controllers = new ArrayList<>();

    /**
     * Touches queued by onTouchInput, for pointer id 0 and pointer id 1 respectively.
     * collectTouches reads them and clearTouchQueues removes them, both holding the activity's
     * lock.
     */
    private volatile Vector<TouchSlot> pendingTouches = new Vector<>();
    private volatile Vector<TouchSlot> pendingSecondaryTouches = new Vector<>();

    private boolean dragActive = false;

    /**
     * Set when a key or motion event matches a known device, and cleared by each unpaused
     * updateFrame.
     */
    private boolean inputReceived = false;

    private float inputBlockTimer = 0;

    private boolean swipeOccurred = false;

    /**
     * Per-pointer movement since the previous pressed position: touchDelta on x, touchDeltaAlt on
     * y. lastTouch and lastTouchAlt hold those previous positions.
     */
    private float[] touchDelta = {0, 0};
    private float[] touchDeltaAlt = {0, 0};
    private float[] lastTouch = {0, 0};
    private float[] lastTouchAlt = {0, 0};

    /**
     * The touches collectTouches walked. clearTouchQueues removes exactly these, so touches queued
     * in between stay pending.
     */
    private Vector<TouchSlot> consumedTouches = new Vector<>();
    private Vector<TouchSlot> consumedSecondary = new Vector<>();

    public Matrix4 uiMatrix = new Matrix4();

    // axis value with the device's flat zone filtered out
    private static float getAxisValue(final MotionEvent event, final InputDevice device, final int axis, final int historyPos)
    {
        // The range is looked up for this event's source. Without one, the axis reads 0.
        final InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range != null)
        {
            // flat is the dead-zone radius the device reports. With flat 0.1, a resting value of
            // 0.05 becomes 0 while 0.3 passes unchanged.
            final float flat = range.getFlat();
            // A negative historyPos selects the current sample, and any other value selects one of
            // the older batched samples.
            final float rawValue = historyPos < 0 ? event.getAxisValue(axis) :
                    event.getHistoricalAxisValue(axis, historyPos);

            if (Math.abs(rawValue) > flat)
            {
                return rawValue;
            }
        }
        return 0;
    }

    /**
     * Returns a uniform int in [min, max); for example, 100 and 300 give 100 to 299. If nextInt
     * throws, as it does when max is not above min, the trace is printed and 0 is returned.
     */
    public static int randomDelay(int min, int max)
    {
        int delay = 0;
        try
        {
            delay = random.nextInt(max - min) + min;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return delay;
    }

    /**
     * Copies target.values.length floats in place, so src must hold at least that many values.
     */
    public static void copyMatrix(Matrix4 src, Matrix4 target)
    {
        System.arraycopy(src.values, 0, target.values, 0, target.values.length);
    }

    // add touch 1
    private synchronized void addTouch(TouchSlot touch)
    {
        // Synchronized with collectTouches and clearTouchQueues, so a queue does not grow while
        // they walk it.
        pendingTouches.add(touch);
    }

    /**
     * Writes one sample of a gamepad event into state: sticks through the dead-zone filter,
     * triggers from whichever axis the device reports, and the hat as dpad values. A historyPos of
     * -1 reads the current sample.
     */
    private static void pollJoystickAxes(final MotionState state, final MotionEvent event, final int historyPos)
    {
        final InputDevice device = event.getDevice();

        state.values[MotionState.LEFT_X] = getAxisValue(event, device, MotionEvent.AXIS_X, historyPos);
        state.values[MotionState.RIGHT_X] = getAxisValue(event, device, MotionEvent.AXIS_Z, historyPos);
        state.values[MotionState.LEFT_Y] = getAxisValue(event, device, MotionEvent.AXIS_Y, historyPos);
        state.values[MotionState.RIGHT_Y] = getAxisValue(event, device, MotionEvent.AXIS_RZ, historyPos);

        final float brake;
        if (historyPos < 0)
        {
            brake = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        } else
        {
            brake = event.getHistoricalAxisValue(MotionEvent.AXIS_BRAKE, historyPos);
        }
        final float leftTrigger = historyPos < 0 ? event.getAxisValue(MotionEvent.AXIS_LTRIGGER) :
                event.getHistoricalAxisValue(MotionEvent.AXIS_LTRIGGER, historyPos);
        // Devices report the left trigger as either BRAKE or LTRIGGER, and a non-zero BRAKE takes
        // precedence.
        state.values[MotionState.LEFT_TRIGGER] = brake != 0 ? brake : leftTrigger;

        final float throttle;
        if (historyPos < 0)
        {
            throttle = event.getAxisValue(MotionEvent.AXIS_THROTTLE);
        } else
        {
            throttle = event.getHistoricalAxisValue(MotionEvent.AXIS_THROTTLE, historyPos);
        }

        final float rightTrigger;
        if (historyPos < 0)
        {
            rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        } else
        {
            rightTrigger = event.getHistoricalAxisValue(MotionEvent.AXIS_RTRIGGER, historyPos);
        }

        final float gas = historyPos < 0 ? event.getAxisValue(MotionEvent.AXIS_GAS) :
                event.getHistoricalAxisValue(MotionEvent.AXIS_GAS, historyPos);
        // The right trigger takes the first non-zero of THROTTLE, RTRIGGER and GAS; for example,
        // THROTTLE 0 and RTRIGGER 0.7 give 0.7.
        state.values[MotionState.RIGHT_TRIGGER] = throttle != 0 ? throttle : rightTrigger != 0 ? rightTrigger : gas;

        final float axisHatX;
        if (historyPos < 0)
        {
            axisHatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        } else
        {
            axisHatX = event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_X, historyPos);
        }
        final float axisHatY;
        if (historyPos < 0)
        {
            axisHatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        } else
        {
            axisHatY = event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_Y, historyPos);
        }

        // the hat takes over the dpad again once it moves
        if (axisHatX != 0 || axisHatY != 0)
        {
            state.active = false;
        }
        // The dpad key handlers set active. While it is set and the hat is centred, the key-driven
        // dpad values are kept instead of being zeroed here.
        if (!state.active)
        {
            if (axisHatX > 0)
            {
                state.values[MotionState.DPAD_RIGHT] = 1;
                state.values[MotionState.DPAD_LEFT] = 0;
            } else if (axisHatX < 0)
            {
                state.values[MotionState.DPAD_RIGHT] = 0;
                state.values[MotionState.DPAD_LEFT] = 1;
            } else
            {
                state.values[MotionState.DPAD_RIGHT] = 0;
                state.values[MotionState.DPAD_LEFT] = 0;
            }

            // Hat Y grows downwards, so a positive value sets DPAD_DOWN and a negative one
            // DPAD_UP.
            if (axisHatY > 0)
            {
                state.values[MotionState.DPAD_UP] = 0;
                state.values[MotionState.DPAD_DOWN] = 1;
            } else if (axisHatY < 0)
            {
                state.values[MotionState.DPAD_UP] = 1;
                state.values[MotionState.DPAD_DOWN] = 0;
            } else
            {
                state.values[MotionState.DPAD_UP] = 0;
                state.values[MotionState.DPAD_DOWN] = 0;
            }
        }
    }

    // add touch 2
    private synchronized void addSecondaryTouch(TouchSlot touch)
    {
        pendingSecondaryTouches.add(touch);
    }

    // collect gamepads/joysticks and keyboard-like controllers
    private void updateDeviceList()
    {
        int iIndexController = 0;

        ArrayList<Integer> gamepadIds = new ArrayList<>();

        // On API level 9 and below no device is enumerated, and both lists stay empty.
        if (Build.VERSION.SDK_INT > 9)
        {
            for (int id : InputDevice.getDeviceIds())
            {
                // An id counts as a gamepad when all bits of SOURCE_GAMEPAD or of SOURCE_JOYSTICK
                // are set. The contains check drops repeated ids.
                int sources = InputDevice.getDevice(id).getSources();

                if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                        || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                        && !gamepadIds.contains(id))
                {
                    gamepadIds.add(Integer.valueOf(id));
                }
            }
        }

        // The lists are replaced rather than cleared, so buttons and axes held in the old state
        // objects are lost on every refresh.
        keyboards = new ArrayList<>();

        int iIndexKeyboard = 0;

        for (Integer id : gamepadIds)
        {
            // The counter is raised before the check, so at most maxTouchDevices entries are kept;
            // with 16, the 17th id ends the loop.
            iIndexKeyboard++;
            if (iIndexKeyboard > maxTouchDevices)
                break;

            MotionState device = new MotionState();
            device.id = id;

            // getVibrator is available from API 16. A device without a motor leaves vibrator
            // unset.
            if (Build.VERSION.SDK_INT >= 16)
            {
                Vibrator vibrator = InputDevice.getDevice(id).getVibrator();
                if (vibrator.hasVibrator())
                {
                    device.vibrator = vibrator;
                }
            }

            keyboards.add(device);
        }

        // getJoystickIds returns the dpad and keyboard devices, which become TransformState
        // entries here.
        ArrayList<Integer> joystickIds = getJoystickIds();

        controllers = new ArrayList<>();

        for (Integer id : joystickIds)
        {
            iIndexController++;
            if (iIndexController > maxJoystickDevices)
                break;

            TransformState device = new TransformState();
            device.id = id;

            if (Build.VERSION.SDK_INT >= 16)
            {
                Vibrator vibrator = InputDevice.getDevice(id).getVibrator();
                if (vibrator.hasVibrator())
                {
                    device.vibrator = vibrator;
                }
            }

            controllers.add(device);
        }
    }

    // ids of dpad/keyboard devices that are no gamepad or joystick
    private ArrayList<Integer> getJoystickIds()
    {
        ArrayList<Integer> ids = new ArrayList<>();

        if (Build.VERSION.SDK_INT > 9)
        {
            for (int id : InputDevice.getDeviceIds())
            {
                InputDevice dev = InputDevice.getDevice(id);
                int sources = dev.getSources();

                // Anything carrying the gamepad or joystick bits is excluded, so no id lands in
                // both lists. A plain keyboard passes, but a gamepad that also reports
                // SOURCE_KEYBOARD does not.
                if ((sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                        && (sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                        && ((sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                        || (sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD))
                {
                    if (!ids.contains(id))
                    {
                        ids.add(Integer.valueOf(id));
                    }
                }
            }
        }
        return ids;
    }

    /**
     * x of the touch last chosen for pointer 0 or 1, in unprojected game coordinates. Other
     * indexes, or no touch yet, give 0. A released touch keeps reporting its last position.
     */
    public final int getTouchX(int iTouch)
    {
        switch (iTouch)
        {
            case 0:
                if (primaryTouch != null)
                    return primaryTouch.x;
                break;

            case 1:
                if (secondaryTouch != null)
                    return secondaryTouch.x;
                break;

            default:
                break;
        }
        return 0;
    }

    public final void restoreWorldMatrix(Matrix4 matrix)
    {
        if (pendingMatrixA != null)
        {
            copyMatrix(touchMatrix, worldMatrix);

            pendingMatrixA = null;
        }
    }

    /**
     * Loads matrix4 into screenMatrix, or projectionMatrix when null, unless that same reference
     * was loaded last. Pass force after changing a matrix's values in place, because only
     * references are compared.
     */
    public final void setCurrentMatrix(Matrix4 matrix4, boolean force)
    {
        if (force || currentMatrix != matrix4)
        {
            if (matrix4 == null)
                copyMatrix(projectionMatrix, screenMatrix);
            else
                copyMatrix(matrix4, screenMatrix);

            currentMatrix = matrix4;
        }
    }

    /**
     * Hands the string to whichever app handles ACTION_VIEW. A bad string or a missing handler
     * prints the exception instead of throwing.
     */
    public final void openUrl(String sUrl)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
            startActivity(intent);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Read by onCreate for worldScale and by updateViewport, so it must be set before those run to
     * affect them.
     */
    public final void markLandscape(boolean b)
    {
        m_bLandscape = b;
    }

    // counts app starts and shows the buy dialog on every fifth start
    public final boolean showStartupDialog()
    {
        boolean bShown = false;

        // Assumed true until the stored flag says otherwise.
        buyDialogShown = true;
        // The scene builds the dialog whether or not it is shown.
        scene.buildRatingDialog();

        try
        {
            // The buyDialog file holds one byte, and a stored 1 switches the dialog off for good.
            // A missing file or a read error leaves it on.
            if (openFileInput("buyDialog").read() == 1)
                buyDialogShown = false;
        }
        catch (FileNotFoundException e1)
        {
            // nothing stored yet
        }
        catch (IOException e2)
        {
            // keep showing the dialog
        }

        if (buyDialogShown)
        {
            try
            {
                // Reads the one-byte counter. An empty file makes read return -1, which the
                // increment below turns into 0.
                startCount = openFileInput("startCounter").read();
            }
            catch (FileNotFoundException e)
            {
                startCount = 0;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                startCount = 0;
            }

            // A stored 3 becomes 4 and nothing shows. A stored 4 becomes 5, the dialog is posted
            // and 0 is stored instead.
            startCount = startCount + 1;

            if (startCount >= 5)
            {
                startCount = 0;

                // The dialog is posted to the UI thread, so bShown only means it was queued.
                runOnUiThread(new StartTask(this));

                bShown = true;
            }

            try
            {
                FileOutputStream fos = openFileOutput("startCounter", Context.MODE_PRIVATE);
                // write stores the low byte only, which is enough because the stored counter
                // always ends up between 0 and 4.
                fos.write(startCount);
                fos.close();
            } catch (Exception e)
            {
                // counter is not persisted
            }
        }

        return bShown;
    }

    /**
     * Turns each down, up or move of pointer ids 0 and 1 into a TouchSlot in game coordinates and
     * queues it for collectTouches. Higher ids are ignored, and the event is always reported as
     * handled.
     */
    public final boolean onTouchInput(MotionEvent event)
    {
        // Records only 1 or 2, even when three or more fingers are down.
        if (event.getPointerCount() > 1)
            pointerCount = 2;
        else
            pointerCount = 1;

        // Only meaningful for POINTER_DOWN and POINTER_UP; for plain DOWN and UP it is 0.
        int iIndex = event.getActionIndex();

        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                int x = (int) event.getX(iIndex);
                int y = (int) event.getY(iIndex);
                int iPointer = event.getPointerId(iIndex);

                // Pointer ids above 1 are dropped, so at most two fingers are tracked.
                if (iPointer <= 1)
                {
                    TouchSlot query = new TouchSlot();
                    query.pointerCount = pointerCount;
                    query.pressed = true;

                    // gluUnProject maps window pixels back through touchMatrix, projectionMatrix
                    // and the viewport. y is flipped because Android counts from the top and GL
                    // from the bottom, so on a 1600 pixel high screen a touch at y 100 is passed
                    // as 1500.
                    GLU.gluUnProject(x, display_screen_height - y, 0.0f, touchMatrix.values, 0, projectionMatrix.values, 0, viewport_values, 0, touchResult, 0);

                    query.x = (int) touchResult[0];
                    query.y = (int) touchResult[1];

                    if (iPointer == 0)
                    {
                        addTouch(query);
                        break;
                    }
                    addSecondaryTouch(query);
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                int x = (int) event.getX(iIndex);
                int y = (int) event.getY(iIndex);
                int iPointer = event.getPointerId(iIndex);

                if (iPointer <= 1)
                {
                    TouchSlot query = new TouchSlot();
                    query.pressed = false;
                    query.pointerCount = pointerCount;

                    GLU.gluUnProject(x, display_screen_height - y, 0.0f, touchMatrix.values, 0, projectionMatrix.values, 0, viewport_values, 0, touchResult, 0);

                    query.x = (int) touchResult[0];
                    query.y = (int) touchResult[1];

                    if (iPointer == 0)
                    {
                        addTouch(query);
                        break;
                    }
                    addSecondaryTouch(query);
                }
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                // A move event carries every pointer, so each tracked one is queued again as
                // pressed.
                for (int i = 0; i < event.getPointerCount(); i++)
                {
                    int x = (int) event.getX(i);
                    int y = (int) event.getY(i);
                    int iPointer = event.getPointerId(i);

                    if (iPointer <= 1)
                    {
                        TouchSlot query = new TouchSlot();
                        query.pointerCount = pointerCount;
                        query.pressed = true;

                        GLU.gluUnProject(x, display_screen_height - y, 0.0f, touchMatrix.values, 0, projectionMatrix.values, 0, viewport_values, 0, touchResult, 0);

                        query.x = (int) touchResult[0];
                        query.y = (int) touchResult[1];

                        if (iPointer == 0)
                        {
                            addTouch(query);
                        } else
                        {
                            addSecondaryTouch(query);
                        }
                    }
                }
            }
            break;

            default:
                break;
        }

        return true;
    }

    /**
     * Same rules as getTouchX, for y.
     */
    public final int getTouchY(int iTouch)
    {
        switch (iTouch)
        {
            case 0:
                if (primaryTouch != null)
                    return primaryTouch.y;
                break;

            case 1:
                if (secondaryTouch != null)
                    return secondaryTouch.y;
                break;

            default:
                break;
        }
        return 0;
    }

    /**
     * Fits the design aspect ratio into the screen at full width or full height, depending on
     * m_bLandscape, and centres it along the other axis. It then derives the visible area in
     * design units.
     */
    final void updateViewport(int iWidth, int iHeight)
    {
        display_screen_width = iWidth;
        display_screen_height = iHeight;

        if (m_bLandscape)
            worldScale = designWidth / display_screen_width;
        else
            worldScale = designHeight / display_screen_height;

        landscape = iWidth > iHeight;

        // Design aspect ratio; for example, 480 by 800 gives 0.6.
        float tempWa = designWidth / designHeight;
        int tempDist;

        if (landscape)
        {
            if (m_bLandscape)
            {
                // With the width fixed, the game is iWidth / tempWa pixels high and the leftover
                // height is split by centerDivisor. A negative result means the game area reaches
                // past the top and bottom.
                tempDist = (int) ((iHeight - iWidth / tempWa) / centerDivisor);
            }
            else
            {
                // With the height fixed, the game is iHeight * tempWa wide. A 1080 by 1920 screen
                // with a 480 by 800 design gives 1152 wide and tempDist (1080 - 1152) / 2 = -36.
                tempDist = (int) ((iWidth - iHeight * tempWa) / centerDivisor);
            }
        }
        else
        {
            if (m_bLandscape)
            {
                tempDist = (int) ((iHeight - iWidth / tempWa) / centerDivisor);
            }
            else
            {
                tempDist = (int) ((iWidth - iHeight * tempWa) / centerDivisor);
            }
        }

        if (landscape)
        {
            if (m_bLandscape)
            {
                viewport_values[0] = 0;
                viewport_values[1] = tempDist;
                viewport_values[2] = iWidth;
                viewport_values[3] = (int) (iWidth / tempWa);
            } else
            {
                viewport_values[0] = tempDist;
                viewport_values[1] = 0;
                viewport_values[2] = (int) (tempWa * iHeight);
                viewport_values[3] = iHeight;
            }
        }
        else
        {
            if (m_bLandscape)
            {
                viewport_values[0] = 0;
                viewport_values[1] = tempDist;
                viewport_values[2] = iWidth;
                viewport_values[3] = (int) (iWidth / tempWa);
            } else
            {
                viewport_values[0] = tempDist;
                viewport_values[1] = 0;
                viewport_values[2] = (int) (tempWa * iHeight);
                viewport_values[3] = iHeight;
            }
        }

        // Only a negative offset counts, and it becomes the hidden margin. For example, -36 gives
        // x 36, which worldScale 800 / 1920 turns into about 15 design units, with width 1080 *
        // 0.4167 = 450.
        viewport.x = -((viewport_values[0] < 0) ? viewport_values[0] : 0);
        viewport.y = -((viewport_values[1] < 0) ? viewport_values[1] : 0);
        viewport.width = display_screen_width;
        viewport.height = display_screen_height;

        viewport.x *= worldScale;
        viewport.width *= worldScale;
        viewport.y *= worldScale;
        viewport.height *= worldScale;

        // Clamped so a screen with spare space never reports more than the design area.
        if (viewport.width > designWidth)
            viewport.width = (int) designWidth;
        if (viewport.height > designHeight)
            viewport.height = (int) designHeight;
    }

    /**
     * Loads g, or cachedMatrix when null, into viewMatrix and remembers the reference. Unlike
     * setCurrentMatrix, it copies on every call.
     */
    public final void setPendingMatrixB(Matrix4 g)
    {
        if (g == null)
            copyMatrix(cachedMatrix, viewMatrix);
        else
            copyMatrix(g, viewMatrix);

        pendingMatrixB = g;
    }

    // plays an asset as looping music, trying the name as is, then with .mp3 and .ogg
    public final void playMusic(String sFilename)
    {
        // reset returns the shared player to idle, so a new data source can be set even while a
        // track is playing.
        mPlayer.reset();
        mPlayer.setVolume(1.0f, 1.0f);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        AssetFileDescriptor afd;

        try
        {
            // Each failed openFd falls through to the next name; for example, theme tries theme,
            // theme.mp3 and theme.ogg in turn.
            afd = getAssets().openFd(sFilename);
        } catch (Exception e)
        {
            try
            {
                afd = getAssets().openFd(sFilename + ".mp3");
            } catch (Exception e1)
            {
                try
                {
                    afd = getAssets().openFd(sFilename + ".ogg");
                } catch (Exception e2)
                {
                    afd = null;
                }
            }
        }

        // When no asset opened, the exception is caught here and the player stays reset and
        // silent.
        try
        {
            FileDescriptor fdd = afd.getFileDescriptor();
            mPlayer.setDataSource(fdd, afd.getStartOffset(), afd.getLength());
            // setDataSource has taken the descriptor, so it is closed right away.
            afd.close();
            mPlayer.setLooping(true);
            // prepare blocks until the player is ready, but playback only begins when resumeMusic
            // calls start.
            mPlayer.prepare();
        } catch (Exception e3)
        {
            e3.printStackTrace();
            try
            {
                afd.close();
            } catch (Exception e4)
            {
                // no file was opened, or it is closed already
            }
        }
    }

    /**
     * Posts HideUiTask from API 19 and ShowUiTask on levels 11 to 18. Below 11 it does nothing.
     */
    public final void setImmersiveMode()
    {
        if (Build.VERSION.SDK_INT >= 19)
        {
            runOnUiThread(new HideUiTask(this));
        }
        else if (Build.VERSION.SDK_INT >= 11)
        {
            runOnUiThread(new ShowUiTask(this));
        }
    }

    /**
     * Finishes this activity only; unlike exitOnPause, it does not end the process.
     */
    public void exitApp()
    {
        finish();
    }

    /**
     * Puts projectionMatrix back into screenMatrix, skipping the copy when null was the last
     * matrix loaded.
     */
    public final void clearPendingMatrix(Matrix4 g)
    {
        setCurrentMatrix(null, false);
    }

    /**
     * True when the touch last chosen for pointer 0 or 1 is pressed. It is false before any touch
     * and for every other index.
     */
    public final boolean isTouchDown(int index)
    {
        boolean bReturn = true;
        switch (index)
        {
            case 0:
                if (primaryTouch != null && primaryTouch.pressed)
                    break;
                bReturn = false;
                break;

            case 1:
                if (secondaryTouch != null && secondaryTouch.pressed)
                    break;
                bReturn = false;
                break;

            default:
                return false;
        }
        return bReturn;
    }

    /**
     * Runs one frame: the time step, the banner or scene update and draw, then the input
     * hand-over. The hand-over saves this frame's touch and device states as the previous ones and
     * rebuilds the merged device state. While paused, the frame still draws but skips the time
     * step, the update and the hand-over.
     */
    public final void updateFrame()
    {
        int iKeyboardControllerIndex = 0;

        // initGame sets graphicsActive and allocates the state arrays used below, so nothing runs
        // before it.
        if (!graphicsActive)
            return;

        if (!pausedState)
        {
            if (!backPressed)
            {
                suspendRequested = true;
            }
            else
            {
                suspendRequested = false;
            }
            // The timestamp is taken before the delta, so the time spent in this frame counts
            // towards the next one.
            long frameTime = System.currentTimeMillis();

            // 20 ms since the last frame gives 0.02 s. A 100 ms stall is clamped to 0.0333 s, so
            // the game slows down rather than jumping.
            if (!forceRedraw)
                deltaTime = (System.currentTimeMillis() - epochTime) * 0.001f;
            else
            {
                deltaTime = 0;
                forceRedraw = false;
            }

            if (deltaTime > maxDeltaTime)
                deltaTime = maxDeltaTime;

            epochTime = frameTime;
        }

        if (cookieBanner != null && !pausedState)
        {
            CookieBanner cookie = cookieBanner;

            // A released BACK key closes the activity while the banner is up.
            if (cookie.activity.isKeyHeld())
                cookie.activity.exitApp();

            // react on a released touch
            if (!cookie.activity.currentFrame.isDown() && cookie.activity.nextFrame.isDown())
            {
                // The position comes from the previous frame, when the finger was still down.
                Vector2 touch = cookie.activity.nextFrame.position[0];

                // Accept opens the privacy page in a viewer, decline calls hide, and a release
                // anywhere else is ignored.
                if (cookie.acceptRect.contains(touch))
                    cookie.activity.openUrl("http://www.gamestudio.example/privacy");
                else if (cookie.declineRect.contains(touch))
                    cookie.hide();
            }
        }

        if (cookieBanner != null)
        {
            CookieBanner cookie = cookieBanner;
            cookie.spriteBatch.draw(cookie.image, Vector2.zero, Color.WHITE);

            if (sceneManager != null)
                sceneManager.update();
        }
        else if (scene != null)
        {
            if (!pausedState)
            {
                // elapsedTime only accumulates on low-memory devices.
                if (lowMemory)
                    elapsedTime += deltaTime;

                if (skipLimit > 0)
                    skipLimit--;
                else
                    scene.update(deltaTime);
            }

            renderer.clearScreen();

            // The pass loop runs once, updating sceneManager after the scene is drawn.
            for (int pass = 0; pass <= 0; pass++)
            {
                scene.draw();

                if (sceneManager != null)
                    sceneManager.update();
            }
        }

        // Paused: the hand-over is skipped, so the previous-frame copies stay frozen until updates
        // resume.
        if (pausedState)
            return;

        // This frame's touch state is saved as the previous one before loadState is called on
        // currentFrame below.
        nextFrame.down[0] = currentFrame.down[0];
        nextFrame.down[1] = currentFrame.down[1];
        nextFrame.inputMode = currentFrame.inputMode;

        nextFrame.position[0].x = currentFrame.position[0].x;
        nextFrame.position[0].y = currentFrame.position[0].y;
        nextFrame.position[1].x = currentFrame.position[1].x;
        nextFrame.position[1].y = currentFrame.position[1].y;

        nextFrame.delta[0].x = currentFrame.delta[0].x;
        nextFrame.delta[0].y = currentFrame.delta[0].y;
        nextFrame.delta[1].x = currentFrame.delta[1].x;
        nextFrame.delta[1].y = currentFrame.delta[1].y;

        // The loops run to the list sizes, which updateDeviceList caps at the array lengths set in
        // initGame.
        for (int i = 0; i < keyboards.size(); i++)
        {
            controllerStates[i].copyTo(controllerTargets[i]);
        }

        for (int i = 0; i < controllers.size(); i++)
        {
            inputStates[i].copyTo(inputTargets[i]);
        }

        keyboardState.copyTo(keyboardTarget);

        // Clears a BACK release after the frame that could see it.
        if (!backPressed && suspendRequested)
            keyReleased = false;

        GraphicsContext.loadState(currentFrame);

        inputReceived = false;

        // keyboardState is rebuilt from scratch every frame out of all devices below.
        keyboardState.clearValues();

        int iControllerIndex = 0;

        // merge keyboard-like controllers into the shared state
        for (TransformState controller : controllers)
        {
            if (iControllerIndex >= maxJoystickDevices)
                break;

            TransformState state = inputStates[iControllerIndex];

            // Only the first 12 values of each controller are cleared and merged.
            for (int i = 0; i < 12; i++)
            {
                state.values[i] = 0;
            }

            controller.copyTo(inputStates[iControllerIndex]);

            keyboardState.refreshed = true;
            MotionState keyb = keyboardState;

            // Maps controller slots onto MotionState buttons with the same indexes the key
            // handlers write: 0 and 1 select, 2 start, 3 menu, 4 to 7 dpad left, right, up and
            // down, and 8 center. Slots 9 to 11 go to values 22 to 24. Zero values are skipped, so
            // one device's released button cannot cancel another's press.
            for (int i = 0; i < 12; i++)
            {
                if (controller.values[i] != 0)
                {
                    switch (i)
                    {
                        case 0:
                            keyb.values[MotionState.BUTTON_SELECT] = controller.values[i];
                            break;
                        case 1:
                            keyb.values[MotionState.BUTTON_SELECT] = controller.values[i];
                            break;
                        case 2:
                            keyb.values[MotionState.BUTTON_START] = controller.values[i];
                            break;
                        case 3:
                            keyb.values[MotionState.BUTTON_MENU] = controller.values[i];
                            break;
                        case 4:
                            keyb.values[MotionState.DPAD_LEFT] = controller.values[i];
                            break;
                        case 5:
                            keyb.values[MotionState.DPAD_RIGHT] = controller.values[i];
                            break;
                        case 6:
                            keyb.values[MotionState.DPAD_UP] = controller.values[i];
                            break;
                        case 7:
                            keyb.values[MotionState.DPAD_DOWN] = controller.values[i];
                            break;
                        case 8:
                            keyb.values[MotionState.BUTTON_CENTER] = controller.values[i];
                            break;
                        case 9:
                            keyb.values[22] = controller.values[i];
                            break;
                        case 10:
                            keyb.values[23] = controller.values[i];
                            break;
                        case 11:
                            keyb.values[24] = controller.values[i];
                            break;
                        default:
                            break;
                    }
                }
            }

            iControllerIndex++;
        }

        // merge gamepads into the shared state
        for (MotionState gamepad : keyboards)
        {
            if (iKeyboardControllerIndex >= maxTouchDevices)
                break;

            // Cleared and then refilled with the gamepad's current values, and marked refreshed.
            controllerStates[iKeyboardControllerIndex].clearValues();
            gamepad.copyTo(controllerStates[iKeyboardControllerIndex]);
            controllerStates[iKeyboardControllerIndex].refreshed = true;

            keyboardState.refreshed = true;
            // Every gamepad feeds the shared keyboardState, so any of them can drive the game.
            gamepad.mergeInto(keyboardState);

            iKeyboardControllerIndex++;
        }
    }

    /**
     * Movement on x of pointer i since its previous pressed position, set by collectTouches and
     * reset by clearTouchQueues. i must be 0 or 1.
     */
    public final float getTouchDeltaX(int i)
    {
        return touchDelta[i];
    }

    /**
     * True from the BACK key's release until updateFrame clears keyReleased, and false while BACK
     * is down.
     */
    public boolean isKeyHeld()
    {
        return keyReleased && !backPressed;
    }

    /**
     * Same as getTouchDeltaX, for y.
     */
    public final float getTouchDeltaY(int i)
    {
        return touchDeltaAlt[i];
    }

    /**
     * Position of the first touch in currentFrame.
     */
    public Vector2 getFrameSprite()
    {
        return currentFrame.position[0];
    }

    /**
     * Prepares the graphics-side state and the input arrays. When graphics were already active, it
     * reloads every image first. It also decides whether the first-run cookie banner appears, and
     * either builds it or finishes the first run.
     */
    public final void initGame()
    {
        int index = 0;

        boundTexture = null;
        if (Build.VERSION.SDK_INT >= 11)
        {
            // From API 11 it asks the surface view to keep the EGL context across a pause.
            renderer.surfaceView.setPreserveEGLContextOnPause(true);
        }

        // the cookie banner is shown on the first run only, and only in time zones UTC+0 to UTC+3
        if (showCookieBanner)
        {
            // A missing isFirstRun entry counts as a first run.
            if (getSharedPreferences("localPreferences", 0).getBoolean("isFirstRun", true))
            {
                // getRawOffset is in milliseconds and leaves out daylight saving. 7200000 gives
                // 2.0, which keeps the banner, while -18000000 gives -5.0, which turns it off.
                float timezone = TimeZone.getDefault().getRawOffset() / 3600000f;

                if (timezone > 3.0 || timezone < 0.0)
                {
                    showCookieBanner = false;
                }
            }
            else
            {
                showCookieBanner = false;
            }
        }

        // graphics came back: reload all images
        if (graphicsActive && textureManager != null)
        {
            // Two passes: first mark every image as not reloadable and record its slot, then
            // reload each marked one. This loop assumes slots has at least 1000 entries, each
            // non-null.
            for (int i = 0; i < 1000; i++)
            {
                if (textureManager.slots[i].image != null)
                {
                    textureManager.slots[i].image.reloadable = false;
                    textureManager.slots[i].image.slot = i;
                }
            }

            forceDraw = true;

            for (int i = 0; i < 1000; i++)
            {
                // The reloadable flag makes an image held in several slots reload only once. Its
                // slot ends up at the first index holding it.
                if (textureManager.slots[i].image != null && !textureManager.slots[i].image.reloadable)
                {
                    textureManager.slots[i].image.reload();
                    textureManager.slots[i].image.reloadable = true;
                    textureManager.slots[i].image.slot = i;
                }
            }
        }

        graphicsActive = true;

        if (sceneManager == null)
        {
            sceneManager = new SceneManager(this);
        }

        renderer.drawScene();

        currentFrame = GraphicsContext.createState();
        nextFrame = GraphicsContext.createState();

        // The arrays are created fresh on every call, so per-device state from an earlier call is
        // dropped.
        inputStates = new TransformState[maxJoystickDevices];
        inputTargets = new TransformState[maxJoystickDevices];

        controllerStates = new MotionState[maxTouchDevices];
        controllerTargets = new MotionState[maxTouchDevices];

        for (int i = 0; i < maxTouchDevices; i++)
        {
            controllerStates[i] = new MotionState();
            controllerTargets[i] = new MotionState();
        }

        keyboardState = new MotionState();
        keyboardTarget = new MotionState();

        for (; index < maxJoystickDevices; index++)
        {
            inputStates[index] = new TransformState();
            inputTargets[index] = new TransformState();
        }

        // Without a banner, the first run ends at once and the scene loads now. With one,
        // finishFirstRun is left for later.
        if (!showCookieBanner)
        {
            finishFirstRun();
        }
        else
        {
            cookieBanner = new CookieBanner(this);
            CookieBanner cookie = cookieBanner;

            // Button rectangles are given in pixels of a reference image and scaled to design
            // units. With an 800 by 480 design on the wide layout, both factors are 1 and accept
            // is the rectangle 316, 316, 170, 50.
            if (cookie.activity.landscape)
            {
                // wide screen
                if (cookie.activity.designWidth / cookie.activity.designHeight > 1.4f)
                {
                    // The 800 by 480 reference is used for aspect ratios above 1.4, such as 1.667
                    // for 800 by 480.
                    float componentWidth = cookie.activity.designWidth / 800;
                    float componentHeight = cookie.activity.designHeight / 480;

                    cookie.image = textureManager.load("gfx/cookie_landscape");

                    cookie.acceptRect = new Rect(componentWidth * 316, componentHeight * 316, componentWidth * 170, componentHeight * 50);
                    // Decline sits 64 reference pixels below accept.
                    cookie.declineRect = new Rect(componentWidth * 316, componentHeight * (316 + 64), componentWidth * 170, componentHeight * 50);
                }
                else
                {
                    // Narrower landscape designs use a 2048 by 1536 reference.
                    float componentWidth = cookie.activity.designWidth / 2048;
                    float componentHeight = cookie.activity.designHeight / 1536;

                    cookie.image = textureManager.load("gfx/cookie_landscape");

                    cookie.acceptRect = new Rect(componentWidth * 846, componentHeight * 1027, componentWidth * 360, componentHeight * 93);
                    cookie.declineRect = new Rect(componentWidth * 865, componentHeight * (1027 + 129), componentWidth * 320, componentHeight * 93);
                }
            }
            else
            {
                // Portrait uses a 1536 by 2048 reference, with decline 129 reference pixels below
                // accept.
                float componentWidth = cookie.activity.designWidth / 1536;
                float componentHeight = cookie.activity.designHeight / 2048;

                cookie.image = textureManager.load("gfx/cookie_portrait");
                cookie.acceptRect = new Rect(componentWidth * 588, componentHeight * 1418, componentWidth * 360, componentHeight * 93);
                cookie.declineRect = new Rect(componentWidth * 607, componentHeight * (1418 + 129), componentWidth * 320, componentHeight * 93);
            }

            // An image that did not load, or that has no size, hides the banner straight away.
            if (cookie.image == null || (cookie.image.height == 0 && cookie.image.width == 0))
            {
                cookie.hide();
            }
        }
    }

    /**
     * Loads the scene's assets once per instance. If the banner was requested, it stores
     * isFirstRun as false, and from then on initGame always turns the banner off.
     */
    final void finishFirstRun()
    {
        if (!renderedOnce && scene != null)
        {
            scene.load(textureManager);
            renderedOnce = true;
        }

        if (showCookieBanner)
        {
            // commit writes synchronously, so the flag is stored before the call returns.
            getSharedPreferences("localPreferences", 0).edit().putBoolean("isFirstRun", false).commit();
            showCookieBanner = false;
        }
    }

    public final void pauseMusic()
    {
        if (mPlayer != null && mPlayer.isPlaying())
            mPlayer.pause();
    }

    /**
     * Starts or resumes the looping track unless audioPaused is set. If start throws, it prepares
     * again and retries, and a failure there is printed.
     */
    public final void resumeMusic()
    {
        if (mPlayer != null && !audioPaused)
        {
            try
            {
                if (!mPlayer.isPlaying())
                {
                    try
                    {
                        mPlayer.start();
                    } catch (Exception e)
                    {
                        mPlayer.prepare();
                        mPlayer.setLooping(true);
                        mPlayer.start();
                    }
                }
            } catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 2 when pointer 1 is down, 1 when only pointer 0 is down, and 0 when neither is. A second
     * finger alone also gives 2.
     */
    public final int getActiveInputMode()
    {
        if (isTouchDown(1))
            return 2;
        else if (isTouchDown(0))
            return 1;
        else
            return 0;
    }

    // takes over the queued touches; the last pressed one wins
    public final synchronized void collectTouches()
    {
        TouchSlot lastPressed = null;

        // The last pressed queued touch becomes primaryTouch, or the last touch when none is
        // pressed. A queue of down, move, up picks the move, so a quick tap is still seen as
        // pressed for one frame.
        if (pendingTouches.size() > 0)
        {
            TouchSlot buffer = null;

            for (TouchSlot touch : pendingTouches)
            {
                // Every touch walked is recorded, so clearTouchQueues removes these and not ones
                // queued since.
                consumedTouches.add(touch);

                if (touch.pressed)
                    buffer = touch;
            }

            if (buffer == null)
            {
                buffer = pendingTouches.lastElement();
            }

            primaryTouch = buffer;
        }

        if (pendingSecondaryTouches.size() > 0)
        {
            for (TouchSlot touch : pendingSecondaryTouches)
            {
                consumedSecondary.add(touch);
                if (touch.pressed)
                    lastPressed = touch;
            }

            if (lastPressed == null)
                lastPressed = pendingSecondaryTouches.lastElement();

            secondaryTouch = lastPressed;
        }

        // calculate touch deltas
        if (primaryTouch != null && primaryTouch.pressed)
        {
            // A last x of 100 and a current x of 112 give a delta of 12. A release leaves the last
            // position unchanged, so the next press measures from where the previous one ended.
            touchDelta[0] = primaryTouch.x - lastTouch[0];
            touchDeltaAlt[0] = primaryTouch.y - lastTouchAlt[0];
            lastTouch[0] = primaryTouch.x;
            lastTouchAlt[0] = primaryTouch.y;
        }

        if (secondaryTouch != null && secondaryTouch.pressed)
        {
            touchDelta[1] = secondaryTouch.x - lastTouch[1];
            touchDeltaAlt[1] = secondaryTouch.y - lastTouchAlt[1];
            lastTouch[1] = secondaryTouch.x;
            lastTouchAlt[1] = secondaryTouch.y;
        }
    }

    // removes the touches taken over by collectTouches()
    public final synchronized void clearTouchQueues()
    {
        if (pendingTouches.size() > 0)
        {
            // Before removal, the newest queued touch becomes the current one. A release that
            // collectTouches passed over because of an earlier press in the batch therefore takes
            // effect on the next frame.
            if (primaryTouch != pendingTouches.lastElement())
                primaryTouch = pendingTouches.lastElement();

            for (TouchSlot touch : consumedTouches)
                pendingTouches.remove(touch);
            consumedTouches.clear();
        }

        if (pendingSecondaryTouches.size() > 0)
        {
            if (secondaryTouch != pendingSecondaryTouches.lastElement())
                secondaryTouch = pendingSecondaryTouches.lastElement();

            for (TouchSlot touch : consumedSecondary)
                pendingSecondaryTouches.remove(touch);
            consumedSecondary.clear();
        }

        // Deltas are zeroed, so they only report movement from the frame's own collectTouches.
        touchDeltaAlt[0] = 0;
        touchDeltaAlt[1] = 0;

        touchDelta[0] = 0;
        touchDelta[1] = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Posts ReloadTask to the current thread's looper instead of running it inside the animation
     * callback.
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (restartOnAnimEnd)
        {
            new Handler().post(new ReloadTask(this));
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    /**
     * Sets up input devices, the licence check, the memory figure, the locale, the renderer,
     * display geometry, the image pool and audio. The renderer, image pool and sound objects are
     * only built when missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate; it only queries InputDevice and builds the two lists.
        updateDeviceList();

        LicenceCheck.init(this);

        try
        {
            // A heap limit of 268435456 bytes gives 256.
            memoryMb = Runtime.getRuntime().maxMemory();
            memoryMb = (long) (memoryMb / 1048576.0f);
        } catch (Exception e2)
        {
            // keep the default
        }

        super.onCreate(savedInstanceState);

        locale = Locale.getDefault();

        // The two-letter ISO 639 code, for example "de" or "es".
        languageCode = locale.getLanguage();

        viewport = new Rect();

        random = new Random();

        // The renderer is static and survives a recreated activity, so it is only built while none
        // exists.
        if (renderer == null)
        {
            contextValid = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion == 0;
            glVersionMissing = contextValid;

            // GLRendererLegacy is tried first, and GlRenderer takes its place when the legacy one
            // yields no surfaceView.
            if (m_bRenderTextureOk)
            {
                renderer = new GlRenderer(this);
            }
            else if ((renderer = new GLRendererLegacy(this)).surfaceView == null)
            {
                renderer = new GlRenderer(this);
            }
        }

        Display display = getWindow().getWindowManager().getDefaultDisplay();

        display_screen_height = display.getHeight();
        display_screen_width = display.getWidth();

        int iWidth;
        int iHeight;

        // Width and height are swapped for 90 and 270 degree rotations, so display_rotation
        // describes the device's natural orientation, which the accelerometer axes follow. An
        // unknown rotation gives 0 by 0 and counts as portrait.
        switch (display.getOrientation())
        {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                iWidth = display.getWidth();
                iHeight = display.getHeight();
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                iWidth = display.getHeight();
                iHeight = display.getWidth();
                break;

            default:
                iHeight = 0;
                iWidth = 0;
                break;
        }

        if (iWidth > iHeight)
        {
            display_rotation = 0;
        } else
        {
            display_rotation = 1;
        }

        if (m_bLandscape)
            worldScale = designWidth / display_screen_width;
        else
            worldScale = designHeight / display_screen_height;

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Inches per axis from pixels over dots per inch; 1080 pixels at 400 dpi is 2.7 inches.
        float fy = dm.heightPixels / dm.ydpi;
        float fx = dm.widthPixels / dm.xdpi;

        screenDiagonal = (float) Math.sqrt((fx * fx) + (fy * fy));

        // GraphicsContext reaches this activity through a static field.
        GraphicsContext.game = this;

        if (textureManager == null)
        {
            textureManager = new SpritePool(this);
        }

        if (soundPool == null)
        {
            // The hardware volume keys then adjust the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // SoundPool.Builder exists from API 21. Older levels use the deprecated constructor on
            // the music stream.
            if (Build.VERSION.SDK_INT >= 21)
            {
                AudioAttributes attribs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                soundPool = new SoundPool.Builder()
                        .setAudioAttributes(attribs)
                        .setMaxStreams(maxSoundStreams)
                        .build();
            }
            else
            {
                soundPool = new SoundPool(maxSoundStreams, AudioManager.STREAM_MUSIC, 0);
            }

            // old devices are treated as low memory devices
            try
            {
                if (Build.VERSION.SDK_INT <= 9)
                    lowMemory = true;
            } catch (Exception e)
            {
                // ignore
            }

            // The shared music player is created here once, idle, at full volume on the music
            // stream.
            mPlayer = new MediaPlayer();
            mPlayer.reset();
            mPlayer.setVolume(1.0f, 1.0f);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Releases audio and drops the static engine objects, so the next onCreate and initGame build
     * them anew.
     */
    @Override
    public void onDestroy()
    {
        if (soundPool != null)
        {
            soundPool.release();
            soundPool = null;
        }

        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }

        scene = null;
        textureManager = null;
        sceneManager = null;
        renderer = null;

        super.onDestroy();
    }

    /**
     * Consumes only MOVE events from joystick or gamepad sources of a known device. Batched
     * history samples are applied oldest first and the current one last, so the newest sample is
     * what remains.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                && event.getAction() == MotionEvent.ACTION_MOVE)
        {
            MotionState matchingKeyboard = null;

            for (MotionState k : keyboards)
            {
                if (k.id == event.getDeviceId())
                    matchingKeyboard = k;
            }

            if (matchingKeyboard != null)
            {
                inputReceived = true;

                final int historySize = event.getHistorySize();
                for (int i = 0; i < historySize; i++)
                    pollJoystickAxes(matchingKeyboard, event, i);

                pollJoystickAxes(matchingKeyboard, event, -1);
                return true;
            }

            // unknown device: refresh the device lists
            updateDeviceList();
        }
        // After a refresh the event still goes to the default handling, so the first event of a
        // new device is not applied.
        return super.onGenericMotionEvent(event);
    }

    /**
     * Maps every key except an unmodified first BACK press onto the sending device's state.
     * Gamepads in keyboards get named MotionState buttons, and devices in controllers get slots 0
     * to 8. Keys from an unknown device refresh the device lists once before the second lookup.
     */
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event)
    {
        // An unrepeated BACK without Alt skips to the tracking code at the end. Repeats and
        // Alt+BACK go through the key mapping and reach super.
        if (iKeyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0 || event.isAltPressed())
        {
            TransformState device = null;
            MotionState keyboard = null;

            for (MotionState k : keyboards)
            {
                if (k.id == event.getDeviceId())
                {
                    inputReceived = true;
                    keyboard = k;
                }
            }

            // A gamepad match wins; controllers are searched only when no gamepad has this id.
            if (keyboard == null)
            {
                for (TransformState c : controllers)
                {
                    if (c.id == event.getDeviceId())
                    {
                        inputReceived = true;
                        device = c;
                    }
                }
            }

            // unknown device: refresh the device lists and search again
            if (device == null && keyboard == null)
            {
                updateDeviceList();

                for (MotionState k : keyboards)
                {
                    if (k.id == event.getDeviceId())
                    {
                        inputReceived = true;
                        keyboard = k;
                    }
                }

                if (keyboard == null)
                {
                    for (TransformState c : controllers)
                    {
                        if (c.id == event.getDeviceId())
                        {
                            inputReceived = true;
                            device = c;
                        }
                    }
                }
            }

            // From API 12 the codes BUTTON_1 to BUTTON_3 and BUTTON_7 are also accepted. The
            // second switch below handles lower levels without them.
            if (Build.VERSION.SDK_INT >= 12)
            {
                switch (iKeyCode)
                {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_NUMPAD_8:
                        if (keyboard != null)
                        {
                            // active marks the dpad as key-driven, so pollJoystickAxes keeps these
                            // values while the hat is centred.
                            keyboard.active = true;
                            keyboard.values[MotionState.DPAD_UP] = 1.0f;
                        } else if (device != null)
                        {
                            // Controller slots 4 to 7 are left, right, up and down, the order
                            // updateFrame merges them in.
                            device.values[6] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_NUMPAD_2:
                        if (keyboard != null)
                        {
                            keyboard.active = true;
                            keyboard.values[MotionState.DPAD_DOWN] = 1.0f;
                        } else if (device != null)
                        {
                            device.values[7] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_NUMPAD_4:
                        if (keyboard != null)
                        {
                            keyboard.active = true;
                            keyboard.values[MotionState.DPAD_LEFT] = 1.0f;
                        } else if (device != null)
                        {
                            device.values[4] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_NUMPAD_6:
                        if (keyboard != null)
                        {
                            keyboard.active = true;
                            keyboard.values[MotionState.DPAD_RIGHT] = 1.0f;
                        } else if (device != null)
                        {
                            device.values[5] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (keyboard != null)
                        {
                            // Center sets no active flag, since only the dpad values are shared
                            // with the hat.
                            keyboard.values[MotionState.BUTTON_CENTER] = 1.0f;
                        } else if (device != null)
                        {
                            device.values[8] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_TAB:
                    case KeyEvent.KEYCODE_MENU:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_MENU] = 1.0f;
                        } else if (device != null)
                        {
                            device.values[3] = 1.0f;
                        }
                        return true;

                    // Media keys are passed on to the default handling.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        return super.onKeyDown(iKeyCode, event);

                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        return super.onKeyDown(iKeyCode, event);

                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        return super.onKeyDown(iKeyCode, event);

                    // Face, shoulder and thumb buttons are recorded for gamepads only. A
                    // controller device ignores them, but the key still counts as handled.
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_1:
                        if (keyboard != null)
                        {
                            keyboard.values[0] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_BUTTON_2:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_B] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_X:
                    case KeyEvent.KEYCODE_BUTTON_3:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_X] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_Y:
                    case KeyEvent.KEYCODE_BUTTON_4:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_Y] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_L1:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_L1] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_R1:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_R1] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_THUMBL] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_THUMBR:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_THUMBR] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_START:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_START] = 1.0f;
                        } else if (device != null)
                        {
                            device.values[2] = 1.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                    case KeyEvent.KEYCODE_BUTTON_7:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_SELECT] = 1.0f;
                        } else if (device != null)
                        {
                            device.values[0] = 1.0f;
                        }
                        return true;

                    // Unmapped keys go to the default handling.
                    default:
                        return super.onKeyDown(iKeyCode, event);
                }
            }

            // Same mapping for API levels below 12.
            switch (iKeyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_NUMPAD_8:
                    if (keyboard != null)
                    {
                        keyboard.active = true;
                        keyboard.values[MotionState.DPAD_UP] = 1.0f;
                    } else if (device != null)
                    {
                        device.values[6] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    if (keyboard != null)
                    {
                        keyboard.active = true;
                        keyboard.values[MotionState.DPAD_DOWN] = 1.0f;
                    } else if (device != null)
                    {
                        device.values[7] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_NUMPAD_4:
                    if (keyboard != null)
                    {
                        keyboard.active = true;
                        keyboard.values[MotionState.DPAD_LEFT] = 1.0f;
                    } else if (device != null)
                    {
                        device.values[4] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_NUMPAD_6:
                    if (keyboard != null)
                    {
                        keyboard.active = true;
                        keyboard.values[MotionState.DPAD_RIGHT] = 1.0f;
                    } else if (device != null)
                    {
                        device.values[5] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_CENTER] = 1.0f;
                    } else if (device != null)
                    {
                        device.values[8] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_TAB:
                case KeyEvent.KEYCODE_MENU:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_MENU] = 1.0f;
                    } else if (device != null)
                    {
                        device.values[3] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return super.onKeyDown(iKeyCode, event);

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    return super.onKeyDown(iKeyCode, event);

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    return super.onKeyDown(iKeyCode, event);

                case KeyEvent.KEYCODE_BUTTON_A:
                    if (keyboard != null)
                    {
                        keyboard.values[0] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_B:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_B] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_X:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_X] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_BUTTON_4:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_Y] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_L1:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_L1] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_R1:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_R1] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_THUMBL] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_THUMBR] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_START:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_START] = 1.0f;
                    } else if (device != null)
                    {
                        device.values[2] = 1.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_SELECT] = 1.0f;
                    } else if (device != null)
                    {
                        device.values[0] = 1.0f;
                    }
                    return true;

                default:
                    return super.onKeyDown(iKeyCode, event);
            }
        }

        // BACK: handled on release
        event.startTracking();
        // startTracking lets onKeyUp see isTracking for this press. keyReleased is cleared, so
        // isKeyHeld is false while BACK is down.
        backPressed = true;
        keyReleased = false;
        return true;
    }

    /**
     * Mirrors onKeyDown with 0 instead of 1, but without refreshing the device lists for unknown
     * ids. A qualifying BACK release sets keyReleased instead.
     */
    @Override
    public boolean onKeyUp(int iKeyCode, KeyEvent event)
    {
        // Only a tracked, uncancelled BACK release without Alt counts as the BACK release. Any
        // other BACK up goes through the key mapping.
        if (iKeyCode != KeyEvent.KEYCODE_BACK || !event.isTracking() || event.isCanceled() || event.isAltPressed())
        {
            TransformState device = null;
            MotionState keyboard = null;

            for (MotionState k : keyboards)
            {
                if (k.id == event.getDeviceId())
                    keyboard = k;
            }

            if (keyboard == null)
            {
                for (TransformState c : controllers)
                {
                    if (c.id == event.getDeviceId())
                        device = c;
                }
            }

            if (Build.VERSION.SDK_INT >= 12)
            {
                switch (iKeyCode)
                {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_NUMPAD_8:
                        if (keyboard != null)
                        {
                            // A release also sets active, so after a dpad key the hat only takes
                            // over again once it moves.
                            keyboard.active = true;
                            keyboard.values[MotionState.DPAD_UP] = 0.0f;
                        } else if (device != null)
                        {
                            device.values[6] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_NUMPAD_2:
                        if (keyboard != null)
                        {
                            keyboard.active = true;
                            keyboard.values[MotionState.DPAD_DOWN] = 0.0f;
                        } else if (device != null)
                        {
                            device.values[7] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_NUMPAD_4:
                        if (keyboard != null)
                        {
                            keyboard.active = true;
                            keyboard.values[MotionState.DPAD_LEFT] = 0.0f;
                        } else if (device != null)
                        {
                            device.values[4] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_NUMPAD_6:
                        if (keyboard != null)
                        {
                            keyboard.active = true;
                            keyboard.values[MotionState.DPAD_RIGHT] = 0.0f;
                        } else if (device != null)
                        {
                            device.values[5] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_CENTER] = 0.0f;
                        } else if (device != null)
                        {
                            device.values[8] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_TAB:
                    case KeyEvent.KEYCODE_MENU:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_MENU] = 0.0f;
                        } else if (device != null)
                        {
                            device.values[3] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        return super.onKeyUp(iKeyCode, event);

                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        return super.onKeyUp(iKeyCode, event);

                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        return super.onKeyUp(iKeyCode, event);

                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_1:
                        if (keyboard != null)
                        {
                            keyboard.values[0] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_BUTTON_2:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_B] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_X:
                    case KeyEvent.KEYCODE_BUTTON_3:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_X] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_Y:
                    case KeyEvent.KEYCODE_BUTTON_4:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_Y] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_L1:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_L1] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_R1:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_R1] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_THUMBL] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_THUMBR:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_THUMBR] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_START:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_START] = 0.0f;
                        } else if (device != null)
                        {
                            device.values[2] = 0.0f;
                        }
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                    case KeyEvent.KEYCODE_BUTTON_7:
                        if (keyboard != null)
                        {
                            keyboard.values[MotionState.BUTTON_SELECT] = 0.0f;
                        } else if (device != null)
                        {
                            device.values[0] = 0.0f;
                        }
                        return true;

                    default:
                        return super.onKeyUp(iKeyCode, event);
                }
            }

            // Same mapping for API levels below 12.
            switch (iKeyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_NUMPAD_8:
                    if (keyboard != null)
                    {
                        keyboard.active = true;
                        keyboard.values[MotionState.DPAD_UP] = 0.0f;
                    } else if (device != null)
                    {
                        device.values[6] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    if (keyboard != null)
                    {
                        keyboard.active = true;
                        keyboard.values[MotionState.DPAD_DOWN] = 0.0f;
                    } else if (device != null)
                    {
                        device.values[7] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_NUMPAD_4:
                    if (keyboard != null)
                    {
                        keyboard.active = true;
                        keyboard.values[MotionState.DPAD_LEFT] = 0.0f;
                    } else if (device != null)
                    {
                        device.values[4] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_NUMPAD_6:
                    if (keyboard != null)
                    {
                        keyboard.active = true;
                        keyboard.values[MotionState.DPAD_RIGHT] = 0.0f;
                    } else if (device != null)
                    {
                        device.values[5] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_CENTER] = 0.0f;
                    } else if (device != null)
                    {
                        device.values[8] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_TAB:
                case KeyEvent.KEYCODE_MENU:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_MENU] = 0.0f;
                    } else if (device != null)
                    {
                        device.values[3] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return super.onKeyUp(iKeyCode, event);

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    return super.onKeyUp(iKeyCode, event);

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    return super.onKeyUp(iKeyCode, event);

                case KeyEvent.KEYCODE_BUTTON_A:
                    if (keyboard != null)
                    {
                        keyboard.values[0] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_B:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_B] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_X:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_X] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_BUTTON_4:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_Y] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_L1:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_L1] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_R1:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_R1] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_THUMBL] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_THUMBR] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_START:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_START] = 0.0f;
                    } else if (device != null)
                    {
                        device.values[2] = 0.0f;
                    }
                    return true;

                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    if (keyboard != null)
                    {
                        keyboard.values[MotionState.BUTTON_SELECT] = 0.0f;
                    } else if (device != null)
                    {
                        device.values[0] = 0.0f;
                    }
                    return true;

                default:
                    return super.onKeyUp(iKeyCode, event);
            }
        }

        // BACK released
        backPressed = false;
        keyReleased = true;
        return true;
    }

    /**
     * pausedState is set first, so updateFrame stops advancing the scene. The surface and music
     * are paused after the framework call.
     */
    @Override
    protected void onPause()
    {
        pausedState = true;

        super.onPause();

        if (renderer != null && renderer.surfaceView != null)
            renderer.surfaceView.onPause();

        if (mPlayer != null && mPlayer.isPlaying())
            mPlayer.pause();

        // The process ends right here, so onStop and onDestroy do not run.
        if (exitOnPause)
            System.exit(0);
    }

    /**
     * Clears pausedState, resumes the surface, puts sceneManager in state 0, rebuilds the device
     * lists and runs the licence check. Music is not restarted here.
     */
    @Override
    protected void onResume()
    {
        pausedState = false;

        super.onResume();

        if (renderer != null && renderer.surfaceView != null)
            renderer.surfaceView.onResume();

        if (sceneManager != null)
            sceneManager.setState(0);

        // refresh input devices
        updateDeviceList();

        LicenceCheck.check();
    }

    /**
     * Stores the accelerometer in screen axes. On a device whose natural orientation is portrait,
     * the values pass unchanged. Otherwise x takes the raw y and y the negated raw x, so a raw (2,
     * 5) becomes (5, -2).
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            if (display_rotation == 1)
            {
                accelerometer[0] = event.values[0];
                accelerometer[1] = event.values[1];
            }
            else
            {
                accelerometer[0] = event.values[1];
                accelerometer[1] = -event.values[0];
            }

            accelerometer[2] = event.values[2];
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Losing focus pauses updates the same way onPause does. Regaining it resumes them and zeros
     * the next delta, so the time spent away is not simulated.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
        {
            pausedState = false;
            forceRedraw = true;
            inputBlockTimer = 0.5f;
        }
        else
        {
            pausedState = true;
        }
    }
}
