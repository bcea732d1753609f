package com.dalsabex.common;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;

/**
 * Process-wide wrapper over the native "hiacs" library. Native code posts events through
 * postEventFromNative, and they are dispatched on mEventHandler's thread to whichever callbacks
 * are set at that moment.
 */
public class HiAcs{
    private static final String TAG = "HiAcs";
    /**
     * Message codes posted by native code. They must stay equal to the values the native side
     * sends as "what" and receives in native_setCallback, or events land in the default branch.
     */
    private static final int ACS_MSG_ERROR = 1;
    private static final int ACS_MSG_TTS = 2;
    private static final int ACS_MSG_JPEG = 4;
    private static final int ACS_MSG_FACE = 8;
    private static final int ACS_MSG_PREVIEW = 16;

    public static final int ACS_ERROR_SERVER_DIED = 100;

    private static HiAcs sInstance;

    private long mNativeContext; /* accessed by native methods */
    private EventHandler mEventHandler;
    private TextSpeechCallback mTextSpeechCallback;
    private JpegCaptureCallback mJpegCaptureCallback;
    private ErrorCallback mErrorCallback;
    private CameraPreviewCallback mCameraPreviewCallback;
    private FaceDetectionListener mFaceDetectionListener;

    /**
     * Interface definition for a callback to be invoked when speech audio frame are ready, more
     * details at startTextToSpeech.
     */
    public interface TextSpeechCallback {
        /**
         * Called when speech audio frame are ready.
         *
         * @param frame Audio frame .
         */
        void onSpeechFrame(byte[] frame);
    }

    /**
     * Interface definition for a callback to be invoked when jpeg capture frame are ready.
     */
    public interface JpegCaptureCallback {
        /**
         * Called when jpeg capture frame are ready.
         *
         * @param jpegChn jpeg channel.
         * @param frame jpeg frame .
         */
        void onJpegFrame(int jpegChn, byte[] frame);
    }

    /**
     * Interface definition for a callback to be invoked when camera preview frame are ready.
     */
    public interface CameraPreviewCallback {
        /**
         * Called when camera preview frame are ready.
         *
         * @param devId vi devId.
         * @param frame preview frame .
         */
        void onPreviewFrame(int devId, byte[] frame);
    }

    public interface ErrorCallback {
        /**
         * Called when an error occurs.
         * @see HiAcs#ACS_ERROR_SERVER_DIED
         *
         * @param error error code
         */
        void onError(int error);
    }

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
     * Get a instance object of HiAcs.
     *
     * @return The instance object of HiAcs.
     */
    public synchronized static HiAcs getInstance() {
        if (sInstance == null)
        {
            sInstance = new HiAcs();
        }
        return sInstance;
    }

    private HiAcs() {
        System.loadLibrary("hiacs");
        mTextSpeechCallback = null;
        mJpegCaptureCallback = null;
        mErrorCallback = null;
        mCameraPreviewCallback = null;
        mFaceDetectionListener = null;

        // Callbacks run on the looper of the thread that first calls getInstance. A thread without
        // a looper falls back to the main looper. mEventHandler is null only if neither exists,
        // and then every native event is dropped.
        Looper looper;
        if ((looper = Looper.myLooper()) != null)
        {
            mEventHandler = new EventHandler(this, looper);
        }
        else if ((looper = Looper.getMainLooper()) != null)
        {
            mEventHandler = new EventHandler(this, looper);
        }
        else
        {
            mEventHandler = null;
        }

        // A false return from native_setup leaves sInstance null, so the RuntimeException reaches
        // the getInstance caller and a later call builds a new instance and tries again.
        if (native_setup(new WeakReference<HiAcs>(this)) == false)
        {
            throw new RuntimeException("Fail to connect to dsp service");
        }
    }

    private class EventHandler extends Handler
    {
        private HiAcs mHiAcs;

        public EventHandler(HiAcs hiacs, Looper looper)
        {
            super(looper);
            mHiAcs = hiacs;
        }

        @Override
        public void handleMessage(Message msg) {
            // A zero native context means native_release has already run. Messages still queued
            // from before that point are discarded rather than calling into released native state.
            if (mHiAcs.mNativeContext == 0) {
                Log.w(TAG, "mHiAcs went away with unhandled events");
                return;
            }

            // For ACS_MSG_JPEG, arg1 carries the jpeg channel. For ACS_MSG_PREVIEW, arg1 carries
            // the vi devId. For TTS, JPEG and PREVIEW, obj must be a byte[].
            switch(msg.what) {
                case ACS_MSG_ERROR: {
                    // Once the service has died, this instance cannot be reused. Releasing it and
                    // clearing sInstance makes the next getInstance create a fresh connection. The
                    // error callback is still invoked afterwards with the same code.
                    if (ACS_ERROR_SERVER_DIED == msg.arg1)
                    {
                        native_release();
                        sInstance = null;
                    }

                    // A callback that is null when the message is handled drops the event, even if
                    // it was set when the event was posted.
                    if (mErrorCallback != null) {
                        mErrorCallback.onError(msg.arg1);
                    }
                    break;
                }
                case ACS_MSG_TTS: {
                    if (mTextSpeechCallback != null) {
                        mTextSpeechCallback.onSpeechFrame((byte[]) msg.obj);
                    }
                    break;
                }
                case ACS_MSG_JPEG: {
                    if (mJpegCaptureCallback != null) {
                        mJpegCaptureCallback.onJpegFrame(msg.arg1, (byte[]) msg.obj);
                    }
                    break;
                }
                case ACS_MSG_PREVIEW: {
                    if (mCameraPreviewCallback != null) {
                        mCameraPreviewCallback.onPreviewFrame(msg.arg1, (byte[]) msg.obj);
                    }
                    break;
                }
                case ACS_MSG_FACE: {
                    // The listener is read when the message is handled, not when it was posted.
                    // Faces reported before the listener was cleared are therefore dropped.
                    if (mFaceDetectionListener != null) {
                        mFaceDetectionListener.onFaceDetection((RectF[]) msg.obj);
                    }
                    break;
                }
                default:
                    Log.e(TAG, "Unknown message type " + msg.what);
                    break;
            }
        }
    }

    private static void postEventFromNative(Object hiacs_ref,
                                            int what, int arg1, int arg2, Object obj)
    {
        // Native code holds only this weak reference. Events that arrive after the instance has
        // been collected are ignored instead of keeping the object alive.
        HiAcs hiacs = (HiAcs)((WeakReference)hiacs_ref).get();
        if (hiacs == null) {
            return;
        }

        if (hiacs.mEventHandler != null) {
            Message m = hiacs.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            hiacs.mEventHandler.sendMessage(m);
        }
    }

    /**
     * Clears the callbacks before releasing native resources, so no callback is reached once
     * release has started. The singleton slot is left alone: an instance is collected only once
     * the slot no longer holds it, and by then the slot may hold its successor.
     */
    @Override
    protected void finalize() {
        mTextSpeechCallback = null;
        mJpegCaptureCallback = null;
        mErrorCallback = null;
        mCameraPreviewCallback = null;
        // The listener is cleared before the native release, so no further face callbacks reach
        // it.
        mFaceDetectionListener = null;

        native_release();
    }

    private native final boolean native_setup(Object weakThis);
    private native final void native_release();

    /**
     * Initialize acs.
     *
     * @param param init param, more details at SysParam.
     * @return True on success, false otherwise
     * @see HiAcsCommon.SysParam
     */
    public native final boolean initAcs(HiAcsCommon.SysParam param);
    /**
     * DeInitialize acs.
     *
     * @return True on success, false otherwise
     */
    public native final boolean deInitAcs();

    private native final void native_setCallback(int msgType, boolean enable);
    /**
     * Set white light Level.
     *
     * @param level light level.
     * @return True on success, false otherwise.
     */
    public native final boolean setWlLight(int level);
    /**
     * Set ir light Level.
     *
     * @param level light level.
     * @return True on success, false otherwise.
     */
    public native final boolean setIrLight(int level);
    /**
     * Open vi channel.
     *
     * @param devId vi devId.
     * @return True on success, false otherwise.
     */
    public native final boolean openCapt(int devId);
    /**
     * Close vi channel.
     *
     * @param devId vi devId.
     * @return True on success, false otherwise.
     */
    public native final boolean closeCapt(int devId);

    /**
     * Set vi orentation rotate.
     *
     * @param devId vi devId.
     * @param rotateMode more details at HiAcsCommon.RotateMode.
     * @return True on success, false otherwise.
     * @see HiAcsCommon.RotateMode
     */
    public final boolean setCaptRotate(int devId, HiAcsCommon.RotateMode rotateMode) {
        // A null mode returns false without calling native code. The enum's ordinal is passed, so
        // the declaration order of RotateMode is the native value.
        if (null == rotateMode) {
            Log.e(TAG, "param is null");
            return false;
        }
        return native_setCaptRotate(devId, rotateMode.ordinal());
    }
    private native final boolean native_setCaptRotate(int devId, int rotateMode);

    /**
     * Bind a surface to a vo channel.
     *
     * @param voDev vo devId.
     * @param voChn vo chanId.
     * @param refreshRate refresh rate.
     * @param insertFrame insert frame.
     * @param surface surface to display on.
     * @return True on success, false otherwise.
     */
    public native final boolean setPreviewSurface(int voDev, int voChn, int refreshRate, int insertFrame, Surface surface);
    /**
     * Cancel preview ,unbind ,more details at HiAcs.
     *
     * @param voDev vo devId.
     * @param voChn vo chanId.
     * @return True on success, false otherwise.
     */
    public native final boolean cancelPreviewSurface(int voDev, int voChn);
    /**
     * Bind vi of devId ,preview of voChn.
     *
     * @param devId vi devId.
     * @param voDev vo devId.
     * @param voChn vo chanId.
     * @return True on success, false otherwise.
     */
    public native final boolean setSurfaceCaptData(int devId, int voDev, int voChn);
    /**
     * Bind vdec of devId ,set data to voChn.
     *
     * @param devId vdec devId.
     * @param voDev vo devId.
     * @param voChn vo chanId.
     * @return True on success, false otherwise.
     */
    public native final boolean setSurfaceVdecData(int devId, int voDev, int voChn);

    /**
     * Cancel the surface data display of a VO device/channel.
     *
     * @param VoDev the VO device.
     * @param VoChn the VO channel.
     * @return true if the surface is cancelled successfully.
     */
    public final native boolean cancelSurfaceData(int VoDev, int VoChn);

    /**
     * Set voChn Rotate.
     *
     * @param voDev vo devId.
     * @param voChn vo chanId.
     * @param rotateMode more details at HiAcsCommon.RotateMode.
     * @return True on success, false otherwise.
     * @see HiAcsCommon.RotateMode
     */
    public final boolean setSurfaceRotate(int voDev, int voChn, HiAcsCommon.RotateMode rotateMode) {
        if (null == rotateMode) {
            Log.e(TAG, "param is null");
            return false;
        }
        // The native value is the RotateMode ordinal, for example ROTATE_MODE_180 is 2.
        return native_setSurfaceRotate(voDev, voChn, rotateMode.ordinal());
    }
    private native final boolean native_setSurfaceRotate(int voDev, int voChn, int rotateMode);
    /**
     * Set voChn Mirror.
     *
     * @param voDev vo devId.
     * @param voChn vo chanId.
     * @param mirrorMode more details at HiAcsCommon.MirrorMode.
     * @return True on success, false otherwise.
     * @see HiAcsCommon.MirrorMode
     */
    public final boolean setSurfaceMirror(int voDev, int voChn, HiAcsCommon.MirrorMode mirrorMode) {
        if (null == mirrorMode) {
            Log.e(TAG, "param is null");
            return false;
        }
        // The native value is the MirrorMode ordinal, for example MIRROR_MODE_VERTICAL is 2.
        return native_setSurfaceMirror(voDev, voChn, mirrorMode.ordinal());
    }
    private native final boolean native_setSurfaceMirror(int voDev, int voChn, int mirrorMode);

    /**
     * Set voChn Crop.
     *
     * @param voDev vo devId.
     * @param voChn vo chanId.
     * @param cropX crop x.
     * @param cropY crop y.
     * @param cropW crop width.
     * @param cropH crop height.
     * @return True on success, false otherwise.
     */
    public native final boolean setSurfaceCrop(int voDev, int voChn, int cropX, int cropY, int cropW, int cropH);

    /**
     * Cancel Crop.
     *
     * @param voDev vo devId.
     * @param voChn vo chanId.
     * @return True on success, false otherwise.
     */
    public native final boolean cancelSurfaceCrop(int voDev, int voChn);


    /**
     * Start audio loop back.
     *
     * @return True on success, false otherwise.
     */
    public native final boolean startLoopBack();
    /**
     * Stop audio loop back.
     *
     * @return True on success, false otherwise.
     */
    public native final boolean stopLoopBack();

    /**
     * Start audio play.
     *
     * <p>Note:Trigger, there are several types: voice prompts, alarm output, key press.</p>
     *
     * @param playType audio voiceTipType ,more details at HiAcsCommon.AudioPlayType.
     * @param times audio times play.
     * @param type audio type ,more details at HiAcsCommon.AudioType.
     * @param rate audio sample rate.
     * @param data audio data stream.
     * @return True on success, false otherwise.
     * @see HiAcsCommon.AudioPlayType
     * @see HiAcsCommon.AudioType
     */
    public final boolean startAudioPlay(HiAcsCommon.AudioPlayType playType, int times,
                                   HiAcsCommon.AudioType type, int rate, byte[] data) {
        // Any null argument returns false before native code is reached. Both enums are sent by
        // value(), not by ordinal.
        if ((null == playType) || (null == type) || (null == data)) {
            Log.e(TAG, "param is null");
            return false;
        }

        return native_startAudioPlay(playType.value(), times, type.value(), rate, data);
    }
    private native final boolean native_startAudioPlay(int playType, int times,
                                   int type, int rate, byte[] data);

    /**
     * Stop audio play.
     *
     * @return True on success, false otherwise.
     */
    public native final boolean stopAudioPlay();


    /**
     * Start voice talk back.
     *
     * @param type audio type,more details at HiAcsCommon.AudioType.
     * @param rate audio sample rate.
     * @see HiAcsCommon.AudioType
     * @return True on success, false otherwise.
     */
    public final boolean startTalkBack(HiAcsCommon.AudioType type, int rate) {
        // The audio type is sent by its value(), for example AAC is 7.
        if (null == type) {
            Log.e(TAG, "param is null");
            return false;
        }
        return native_startTalkBack(type.value(), rate);
    }
    private native final boolean native_startTalkBack(int type, int rate );

    /**
     * Stop voice talk back.
     *
     * @return True on success, false otherwise.
     */
    public native final boolean stopTalkBack();

    /**
     * Set Capture Volume.
     *
     * @param volume capture volume.
     * @return True on success, false otherwise.
     */
    public native final boolean setAudioRecordVolume(int volume);

    /**
     * Set Play Volume.
     *
     * @param volume play volume.
     * @return True on success, false otherwise.
     */
    public native final boolean setAudioPlayVolume(int volume);

    /**
     * Start Text To Speech.
     *
     * @param param speech ttsParam , more details at HiAcsCommon.TtsParam.
     * @see HiAcsCommon.TtsParam
     * @return True on success, false otherwise.
     */
    public final boolean startTextToSpeech(HiAcsCommon.TtsParam param)
    {
        // Only param, usageType, customer and txtEnc are checked here. usageType is sent by
        // ordinal, CONVERT is 0 and DIRECT_PLAY is 1.
        if ((null == param) || (null == param.usageType) || (null == param.customer) || (null == param.txtEnc)) {
            Log.e(TAG, "param is null");
            return false;
        }

        return native_startTextToSpeech(param.priority, param.usageType.ordinal(), param.customer, param.txtEnc,
                                        param.pitch, param.speed, param.volume, param.rdn, param.txtContents);
    }
    private native final boolean native_startTextToSpeech(int priority, int usageType, String customer, String txtEnc,
                                                          int pitch, int speed, int volume, int rdn, byte[] txtContents);

    /**
     * Jpeg capture.
     *
     * @param devId dev to capture.
     * @param channelId jpeg id.
     * @param quality jpeg quality.
     * @param pic_size picture size.
     * @param saveDir the jpeg directory to save.
     * @return True on success, false otherwise.
     */
    public native final boolean startJpegCapt(int devId, int channelId, int quality, int pic_size, String saveDir);
    /**
     * Jpeg continuous capture.
     *
     * @param devId dev to capture.
     * @param channelId jpeg id.
     * @param interval interval of jpeg.
     * @param frameCnt frame number.
     * @param quality jpeg quality.
     * @param pic_size size.
     * @param saveDir the jpeg directory to save.
     * @return True on success, false otherwise.
     */
    public native final boolean startContiJpegCapt(int devId, int channelId, int interval, int frameCnt, int quality,
                                           int pic_size, String saveDir);
    /**
     * Stop Jpeg capture.
     *
     * @param channelId jpeg id.
     * @return True on success, false otherwise.
     */
    public native final boolean stopJpegCapt(int channelId);

    /**
     * Start Preview Callback .
     *
     * @param devId dev to camera preview.
     * @param width width of preview.
     * @param height height of preview.
     * @return True on success, false otherwise.
     */
    public native final boolean startCameraPreviewCb(int devId, int width, int height);
    /**
     * Stop Preview Callback.
     *
     * @param devId dev to camera preview.
     * @return True on success, false otherwise.
     */
    public native final boolean stopCameraPreviewCb(int devId);

    /**
     * Start Qr Scan.
     *
     * @return True on success, false otherwise.
     */
    public native final boolean startQrScan();
    /**
     * Stop Qr Scan.
     *
     * @return True on success, false otherwise.
     */
    public native final boolean stopQrScan();

    /**
     * Starts Osd Display.
     *
     * @param voId vo devId.
     * @param channelId osd channel id.
     * @param x osd x position.
     * @param y osd y position.
     * @param color osd color.
     * @return True on success, false otherwise.
     */
    public native final boolean startOsdDisp(int voId, int channelId, int x, int y, int color);
    /**
     * Stop Osd Display.
     *
     * @param channelId osd channel id.
     * @return True on success, false otherwise.
     */
    public native final boolean stopOsdDisp(int channelId);

    /**
     * Start viedo decoder.
     *
     * @param channelId decoder channel id.
     * @return True on success, false otherwise.
     */
    public native final boolean startDecVideo(int channelId);
    /**
     * Stop viedo decoder.
     *
     * @param channelId decoder channel id.
     * @return True on success, false otherwise.
     */
    public native final boolean stopDecVideo(int channelId);

    /**
     * Set audio decoder to play.
     *
     * @param bEnable true to enable, false to disable.
     * @return True on success, false otherwise.
     */
    public native final boolean setDecAudioPlay(boolean bEnable);

    /**
     * Send av to decoder.
     *
     * @param channelId decoder channel id.
     * @param buffer av stream data.
     * @return less than zero when sending data fails.
     */
    public native final int sendDecData(int channelId, byte[] buffer);

    /**
     * Start video encoder.
     *
     * @param devId video devId.
     * @param channelId encoder channel id.
     * @param param more details at HiAcsCommon.EncParam.
     * @see HiAcsCommon.EncParam
     * @return True on success, false otherwise.
     */
    public final boolean startEncVideo(int devId, int channelId, HiAcsCommon.EncParam param) {
        // All five enum fields must be set. packetType, streamType and resolution go by value().
        // videoType and bpsType go by ordinal, so reordering those two enums changes what the
        // encoder receives.
        if ((null == param) || (null == param.packetType) ||
            (null == param.streamType) ||
            (null == param.videoType) ||
            (null == param.resolution) ||
            (null == param.bpsType)) {
            Log.e(TAG, "param is null");
            return false;
        }

        // Example: H264, CBR and HD720p_FORMAT are sent as 1, 1 and 0x1013.
        return native_startEncVideo(devId, channelId, param.packetType.value(), param.streamType.value(),
                                    param.videoType.ordinal(), param.resolution.value(),
                                    param.bpsType.ordinal(), param.bps, param.fps,
                                    param.iFrameInterval, param.profile);
    }
    private native final boolean native_startEncVideo(int devId, int channelId, int packetType, int streamType,
                                                      int videoType, int resolution, int bpsAvgorMax,
                                                      int bps, int fps, int iframeInterval, int profile);

    /**
     * Stop video encoder.
     *
     * @param devId video devId.
     * @param channelId encoder channel id.
     * @return True on success, false otherwise.
     */
    public native final boolean stopEncVideo(int devId, int channelId);

    /**
     * Force Iframe.
     *
     * @param devId video devId.
     * @param channelId encoder channel id.
     * @return True on success, false otherwise.
     */
    public native final boolean reqForceIFrame(int devId, int channelId);

    /**
     * Sets the callback text speech frame .
     *
     * <p>Call this method with a non-null value to turn on speech frame ,
     * or with a null value to turn off speech frame.</p>
     *
     * @param cb the callback that is called when text speech audio data are available
     */
    public final void setTextSpeechCallback(TextSpeechCallback cb) {
        // A non-null callback enables native delivery of TTS frames and null disables it. The
        // field is set first, so frames that arrive right after enabling find the callback.
        mTextSpeechCallback = cb;
        native_setCallback(ACS_MSG_TTS, cb != null);
    }

    /**
     * Sets the callback capture frame .
     *
     * <p>Call this method with a non-null value to turn on capture frame ,
     * or with a null value to turn off capture frame.</p>
     *
     * @param cb the callback that is called when picture jpeg data are available
     */
    public final void setJpegCaptureCallback(JpegCaptureCallback cb) {
        // Same rule as the TTS callback: non-null enables native JPEG delivery and null disables
        // it.
        mJpegCaptureCallback = cb;
        native_setCallback(ACS_MSG_JPEG, cb != null);
    }

    /**
     * Sets the callback preview frame .
     *
     * <p>Call this method with a non-null value to turn on preview frame ,
     * or with a null value to turn off preview frame.</p>
     *
     * @param cb the callback that is called when preview data are available
     */
    public final void setCameraPreviewCallback(CameraPreviewCallback cb) {
        // Same rule as the TTS callback: non-null enables native preview delivery and null
        // disables it.
        mCameraPreviewCallback = cb;
        native_setCallback(ACS_MSG_PREVIEW, cb != null);
    }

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

    /**
     * Set a callback is called when acs error occurs.
     * @param cb ErrorCallback instance.
     */
    public final void setErrorCallback(ErrorCallback cb) {
        // Only stores the callback. No native switch exists for errors, so error events are always
        // posted, and with no callback set they still trigger the server-died cleanup.
        mErrorCallback = cb;
    }
}
