package com.dalsabex.common;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;

/**
 * Main entry of the HiAcs SDK. Applications obtain the HiAcs instance for preview,
 * capture and text to speech. HiAcs is a singleton class, and only one object
 * can exist at the same time.
 */

public class HiAcs {
    private final static String TAG = "HiAcs";
    private long mNativeContext;
    private EventHandler mEventHandler;
    private FaceDetectionListener mFaceDetectionListener;
    private static HiAcs sInstance;

    private final static int ACS_MSG_FACE = 1;

    /**
     * Construct a HiAcs object.
     */
    private HiAcs() {
        System.loadLibrary("hiacs_sdk");
        mFaceDetectionListener = null;
        Looper looper;
        // Events are delivered on the looper of the thread that first called getInstance(), or on
        // the main looper if that thread has none. Without either, native events are dropped.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        // The native side gets a weak reference, so holding it does not keep this object alive. If
        // setup fails the constructor throws, sInstance stays null, and the next getInstance()
        // call tries again.
        if (!native_setup(new WeakReference<HiAcs>(this))) {
            throw new RuntimeException("Fail to connect to dsp service");
        }
    }

    /**
     * Return the HiAcs singleton.
     *
     * @return the singleton static HiAcs instance
     */
    public static HiAcs getInstance() {
        if (sInstance == null) {
            sInstance = new HiAcs();
        }
        return sInstance;
    }

    /**
     * Open a capture device.
     *
     * @param dev the capture device to open.
     * @return true if the capture device is opened successfully.
     */
    public final native boolean openCapt(int dev);

    /**
     * Close a capture device.
     *
     * @param dev the capture device to close.
     * @return true if the capture device is closed successfully.
     */
    public final native boolean closeCapt(int dev);

    /**
     * Sets the surface to display the preview of a VO device/channel.
     *
     * @param VoDev     the VO device.
     * @param VoChn     the VO channel.
     * @param ratioWith the surface width relative to the screen width.
     * @param ratioHith the surface height relative to the screen height.
     * @param surface   The Surface object to display the stream of a VO channel, must already be created.
     * @return true if the surface is set successfully.
     */
    public final native boolean setPreviewSurface(int VoDev, int VoChn, int ratioWith, int ratioHith,
                                            Surface surface);

    /**
     * Cancel the preview surface of a VO device/channel.
     *
     * @param VoDev the VO device.
     * @param VoChn the VO channel.
     * @return true if the surface is cancelled successfully.
     */
    public final native boolean cancelPreviewSurface(int VoDev, int VoChn);

    /**
     * Sets the capture data source displayed on a VO device/channel.
     *
     * @param VoDev  the VO device.
     * @param VoChn  the VO channel.
     * @param dataId the data source.
     * @return true if the data source is set to the surface successfully.
     */
    public final native boolean setSurfaceCaptData(int VoDev, int VoChn, int dataId);

    /**
     * Cancel the surface data display of a VO device/channel.
     *
     * @param VoDev the VO device.
     * @param VoChn the VO channel.
     * @return true if the surface is cancelled successfully.
     */
    public final native boolean cancelSurfaceData(int VoDev, int VoChn);

    /**
     * Sets the mirror mode of a surface.
     *
     * @param VoDev  the VO device.
     * @param VoChn  the VO channel.
     * @param Mirror MirrorMode
     * @return true if the mirror mode is set successfully, false if Mirror is null or setting fails.
     */
    public final boolean setSurfaceMirror(int VoDev, int VoChn, HiAcsCommon.MirrorMode Mirror) {
        if (Mirror == null) {
            Log.e(TAG, "param is null");
            return false;
        }

        // The enum's ordinal is what reaches native code, so reordering or inserting MirrorMode
        // constants changes the mode applied.
        return native_setSurfaceMirror(VoDev, VoChn, Mirror.ordinal());
    }

    private final native boolean native_setSurfaceMirror(int VoDev, int VoChn, int Mode);


    /**
     * Sets the crop window of a surface.
     *
     * @param VdDev     the device.
     * @param VdChn     the channel.
     * @param start_x   start x location relative to the original surface.
     * @param start_y   start y location relative to the original surface.
     * @param cur_width cropped window width.
     * @param flag      crop flag.
     * @return true if the crop is set successfully.
     */
    public final native boolean setSurfaceCrop(int VdDev, int VdChn, int start_x, int start_y, int cur_width, int flag);

    /**
     * Cancel the crop window of a surface.
     *
     * @param VdDev the device.
     * @param VdChn the channel.
     * @return true if the crop is cancelled successfully.
     */
    public final native boolean cancelSurfaceCrop(int VdDev, int VdChn);


    /**
     * Register a listener for face detection results. Passing null disables the callback.
     *
     * @param listener face detection listener
     * @see HiAcs.FaceDetectionListener
     */

    public final void setFaceDetectionListener(FaceDetectionListener listener) {
        mFaceDetectionListener = listener;
        // Native face reporting is on only while a listener is set, so passing null also stops the
        // events at the source.
        native_setCallback(ACS_MSG_FACE, listener != null);
    }

    private final native void native_setCallback(int cmd_code, boolean enable);


    /**
     * Start converting a text to speech.
     *
     * @param param information of the text to speech, refer to {@link com.dalsabex.common.HiAcsCommon.TtsParam}.
     * @return true if text to speech is started successfully, false if param or one of its
     * required fields is null or starting fails.
     */
    public final boolean startTextToSpeech(final HiAcsCommon.TtsParam param) {
        // Each of these objects is dereferenced below, so a null value here would throw instead of
        // returning false.
        if ((param == null) || (param.usageType == null) || (param.customer == null) || (param.txtEnc == null)) {
            Log.e(TAG, "param is null");
            return false;
        }

        // usageType is also sent as its ordinal, so the order of UsageType constants must match
        // what native code expects. txtContents is not checked and is passed as given.
        return native_startTextToSpeech(param.priority, param.usageType.ordinal(), param.customer, param.txtEnc,
                param.pitch, param.speed, param.volume, param.rdn, param.txtContents);
    }

    private final native boolean native_startTextToSpeech(int priority, int usage, String customer,
                                                    String encode, int pitch, int speed, int volume, int rdn, byte[] txtContents);

    /**
     * Callback interface for face detection reporting. It reports the area
     * of each detected face.
     */
    public interface FaceDetectionListener {
        /**
         * Called when faces are detected.
         *
         * @param faces The detected areas of faces
         */
        void onFaceDetection(RectF[] faces);
    }


    /**
     * Release the object.
     *
     * @see #finalize()
     */
    private final native void native_release();

    private native final boolean native_setup(Object hiacs_this);

    /*
     * Called from native code when an interesting event happens.
     */
    private static void postEventFromNative(Object hiacs_ref,
                                            int what, int arg1, int arg2, Object obj) {
        // The reference is cleared once the object has been collected, and late events are then
        // ignored.
        HiAcs hiacs = (HiAcs) ((WeakReference) hiacs_ref).get();
        if (hiacs == null) {
            return;
        }

        if (hiacs.mEventHandler != null) {
            // what, arg1, arg2 and obj are forwarded unchanged. handleMessage interprets them by
            // what.
            Message m = hiacs.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            hiacs.mEventHandler.sendMessage(m);
        }
    }

    private class EventHandler extends Handler {
        private HiAcs mHiAcs;

        public EventHandler(HiAcs hiacs, Looper looper) {
            super(looper);
            mHiAcs = hiacs;
        }

        @Override
        public void handleMessage(Message msg) {
            // Events still queued when mNativeContext is 0 are discarded with a warning rather
            // than delivered.
            if (mHiAcs.mNativeContext == 0) {
                Log.w(TAG, "mHiAcs went away with unhandled events");
                return;
            }
            switch (msg.what) {
                case ACS_MSG_FACE:
                    // The listener is read when the message is handled, not when it was posted.
                    // Faces reported before the listener was cleared are therefore dropped.
                    if (mFaceDetectionListener != null) {
                        mFaceDetectionListener.onFaceDetection((RectF[]) msg.obj);
                    }
                    return;
                default:
                    Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    /*
     * Release resource.
     */
    @Override
    protected void finalize() {
        // The listener is cleared before the native release, so no further face callbacks reach
        // it.
        mFaceDetectionListener = null;
        native_release();
    }

}
