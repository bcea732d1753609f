/*
 * Drives the HiAcs singleton one feature at a time under Robolectric. Paired calls are checked
 * through their boolean results, where a repeated stop, close or cancel on the same id is expected
 * to return false and null enums or parameters are refused. Callbacks append to the shared events
 * list. Anything they deliver goes through the main looper, so assertions on events come only
 * after idle() has drained it. The post helper reaches the private postEventFromNative entry by
 * reflection to inject messages, and tearDown uses it to send the server-died error.
 */
package com.dalsabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each feature of HiAcs as an app calls it, on the device stand-in (stubs/hiacs.c). Every test starts
 * on a fresh instance: the one before is released through the server-died path.
 */
@RunWith(RobolectricTestRunner.class)
public class HiAcsTest {
    /**
     * Values for the what argument of postEventFromNative, as used below: 1 carries an error code
     * in arg1, and 2 carries a TTS frame in obj.
     */
    private static final int ACS_MSG_ERROR = 1;
    private static final int ACS_MSG_TTS = 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HiAcs acs;
    /**
     * Receives whatever the registered callbacks deliver, in arrival order, so tests can compare
     * it with an expected list.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The previous test's tearDown released its instance, so this call yields a new one.
        acs = HiAcs.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // The server-died error releases this instance, so the next setUp gets a new one and no
        // device or callback state carries over.
        post(acs, ACS_MSG_ERROR, HiAcs.ACS_ERROR_SERVER_DIED, null);
    }

    /** Posts an event as native code does, through HiAcs's own entry, and delivers it. */
    private static void post(HiAcs target, int what, int arg1, Object obj) throws Exception {
        // The lookup needs the exact parameter list (Object, int, int, int, Object) or it throws
        // NoSuchMethodException.
        Method entry = HiAcs.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        entry.setAccessible(true);
        // Static entry, so the receiver is null; the target goes in as a WeakReference and arg2 is
        // always 0.
        entry.invoke(null, new WeakReference<>(target), what, arg1, 0, obj);
        // The message is handled on the main looper, so draining it here lets callers assert right
        // after post returns.
        idle();
    }

    private static void idle() {
        // Runs every task already queued on the main looper, which is where callback deliveries
        // sit until then.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every field is filled in so that a test can null out exactly one of them and see which one
     * is refused.
     */
    private static HiAcsCommon.TtsParam tts(HiAcsCommon.UsageType usage, String text) {
        HiAcsCommon.TtsParam param = new HiAcsCommon.TtsParam();
        param.usageType = usage;
        param.customer = "door";
        param.txtEnc = "UTF-8";
        param.volume = 100;
        param.txtContents = text.getBytes();
        return param;
    }

    @Test
    public void getInstanceConnectsOnce() {
        // A second call must return the same object rather than connecting again.
        assertSame(acs, HiAcs.getInstance());
    }

    @Test
    public void initAndDeInit() {
        // Null system parameters are refused; after one deInit, a second one reports false.
        assertFalse(acs.initAcs(null));
        assertTrue(acs.initAcs(new HiAcsCommon.SysParam()));
        assertTrue(acs.deInitAcs());
        assertFalse(acs.deInitAcs());
    }

    @Test
    public void lights() {
        assertTrue(acs.setWlLight(80));
        assertTrue(acs.setIrLight(20));
    }

    @Test
    public void captureDevices() {
        assertTrue(acs.openCapt(0));
        assertTrue(acs.setCaptRotate(0, HiAcsCommon.RotateMode.ROTATE_MODE_90));
        // A null rotate mode is refused.
        assertFalse(acs.setCaptRotate(0, null));
        assertTrue(acs.closeCapt(0));
        assertFalse(acs.closeCapt(0));
    }

    @Test
    public void showOnSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        assertTrue(acs.setPreviewSurface(0, 1, 60, 0, surface));
        assertTrue(acs.setSurfaceCaptData(0, 0, 1));
        // Window 1 accepts a new source after a cancel, and each binding can be cancelled only
        // once.
        assertTrue(acs.cancelSurfaceData(0, 1));
        assertFalse(acs.cancelSurfaceData(0, 1));
        assertTrue(acs.setSurfaceVdecData(2, 0, 1));
        assertTrue(acs.cancelSurfaceData(0, 1));
        assertTrue(acs.cancelPreviewSurface(0, 1));
        assertFalse(acs.cancelPreviewSurface(0, 1));
    }

    @Test
    public void transformSurface() {
        assertTrue(acs.setSurfaceRotate(0, 1, HiAcsCommon.RotateMode.ROTATE_MODE_180));
        assertFalse(acs.setSurfaceRotate(0, 1, null));
        assertTrue(acs.setSurfaceMirror(0, 1, HiAcsCommon.MirrorMode.MIRROR_MODE_VERTICAL));
        assertFalse(acs.setSurfaceMirror(0, 1, null));
        // One cancel undoes the crop; the second finds nothing to cancel.
        assertTrue(acs.setSurfaceCrop(0, 1, 10, 20, 320, 240));
        assertTrue(acs.cancelSurfaceCrop(0, 1));
        assertFalse(acs.cancelSurfaceCrop(0, 1));
    }

    @Test
    public void audioLoopBack() {
        assertTrue(acs.startLoopBack());
        assertTrue(acs.stopLoopBack());
        assertFalse(acs.stopLoopBack());
    }

    @Test
    public void audioPlay() {
        byte[] data = new byte[160];
        // Leaving out any one of play type, audio type or data makes the call fail; only the fully
        // filled call succeeds.
        assertFalse(acs.startAudioPlay(null, 1, HiAcsCommon.AudioType.G711_A, 8000, data));
        assertFalse(acs.startAudioPlay(HiAcsCommon.AudioPlayType.AUDIO_PLAY_INFO, 1, null, 8000, data));
        assertFalse(acs.startAudioPlay(HiAcsCommon.AudioPlayType.AUDIO_PLAY_INFO, 1,
                HiAcsCommon.AudioType.G711_A, 8000, null));
        assertTrue(acs.startAudioPlay(HiAcsCommon.AudioPlayType.AUDIO_PLAY_INFO, 1,
                HiAcsCommon.AudioType.G711_A, 8000, data));
        assertTrue(acs.setAudioPlayVolume(70));
        assertTrue(acs.stopAudioPlay());
        assertFalse(acs.stopAudioPlay());
    }

    @Test
    public void talkBack() {
        // A null audio type is refused.
        assertFalse(acs.startTalkBack(null, 16000));
        assertTrue(acs.startTalkBack(HiAcsCommon.AudioType.AAC, 16000));
        assertTrue(acs.setAudioRecordVolume(60));
        assertTrue(acs.stopTalkBack());
        assertFalse(acs.stopTalkBack());
    }

    @Test
    public void textToSpeechConvertsToOneFrame() {
        acs.setTextSpeechCallback(frame -> events.add(frame));
        assertTrue(acs.startTextToSpeech(tts(HiAcsCommon.UsageType.CONVERT, "Welcome")));
        assertTrue(acs.startTextToSpeech(tts(HiAcsCommon.UsageType.DIRECT_PLAY, "Welcome")));
        // Frames wait on the main looper, so events stays empty until it is drained.
        idle();
        // Only the CONVERT request delivers a frame, not DIRECT_PLAY. Its length is 80 bytes per
        // character, so "Welcome" gives 7 × 80 = 560.
        assertEquals(1, events.size());
        assertEquals("Welcome".length() * 80, ((byte[]) events.get(0)).length);
    }

    @Test
    public void textToSpeechRefusesMissingFields() {
        HiAcsCommon.TtsParam noUsage = tts(HiAcsCommon.UsageType.CONVERT, "a");
        noUsage.usageType = null;
        HiAcsCommon.TtsParam noCustomer = tts(HiAcsCommon.UsageType.CONVERT, "a");
        noCustomer.customer = null;
        HiAcsCommon.TtsParam noEncoding = tts(HiAcsCommon.UsageType.CONVERT, "a");
        noEncoding.txtEnc = null;
        // A null request and each single missing field are refused.
        assertFalse(acs.startTextToSpeech(null));
        assertFalse(acs.startTextToSpeech(noUsage));
        assertFalse(acs.startTextToSpeech(noCustomer));
        assertFalse(acs.startTextToSpeech(noEncoding));
    }

    @Test
    public void clearedCallbackGetsNothing() {
        acs.setTextSpeechCallback(frame -> events.add(frame));
        acs.startTextToSpeech(tts(HiAcsCommon.UsageType.CONVERT, "queued"));
        // Clearing the callback here is expected to drop even the frame queued before it, so
        // nothing arrives after draining.
        acs.setTextSpeechCallback(null);
        acs.startTextToSpeech(tts(HiAcsCommon.UsageType.CONVERT, "after"));
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void jpegCapture() {
        String dir = folder.getRoot().getPath();
        acs.setJpegCaptureCallback((channel, frame) -> events.add(channel + ":" + frame.length));
        // Capture fails until device 0 has been opened.
        assertFalse(acs.startJpegCapt(0, 1, 80, 0, dir));
        assertTrue(acs.openCapt(0));
        assertTrue(acs.startJpegCapt(0, 1, 80, 0, dir));
        assertTrue(acs.stopJpegCapt(1));
        assertFalse(acs.stopJpegCapt(1));
        // Channel 1's single shot plus three frames for channel 2 give four 30-byte frames, all
        // held until idle().
        assertTrue(acs.startContiJpegCapt(0, 2, 100, 3, 80, 0, dir));
        idle();
        assertEquals(Arrays.asList("1:30", "2:30", "2:30", "2:30"), events);
    }

    @Test
    public void cameraPreviewFrames() {
        acs.setCameraPreviewCallback((devId, frame) -> events.add(devId + ":" + frame.length));
        // Preview callbacks need the device to be opened first.
        assertFalse(acs.startCameraPreviewCb(1, 64, 48));
        acs.openCapt(1);
        assertTrue(acs.startCameraPreviewCb(1, 64, 48));
        assertTrue(acs.stopCameraPreviewCb(1));
        assertFalse(acs.stopCameraPreviewCb(1));
        idle();
        // One frame of 64 × 48 pixels at 1.5 bytes per pixel, 4608 bytes. It was queued before the
        // stop and still arrives.
        assertEquals(Arrays.asList("1:" + 64 * 48 * 3 / 2), events);
    }

    @Test
    public void qrScan() {
        assertTrue(acs.startQrScan());
        assertTrue(acs.stopQrScan());
        assertFalse(acs.stopQrScan());
    }

    @Test
    public void osdDisplay() {
        assertTrue(acs.startOsdDisp(0, 2, 16, 16, 0xFFFFFF));
        assertTrue(acs.stopOsdDisp(2));
        assertFalse(acs.stopOsdDisp(2));
    }

    @Test
    public void videoDecoding() {
        // Before startDecVideo a send returns -1; once started, it returns the byte count.
        assertEquals(-1, acs.sendDecData(0, new byte[100]));
        assertTrue(acs.startDecVideo(0));
        assertEquals(100, acs.sendDecData(0, new byte[100]));
        assertTrue(acs.setDecAudioPlay(true));
        assertTrue(acs.stopDecVideo(0));
        assertFalse(acs.stopDecVideo(0));
    }

    @Test
    public void videoEncoding() {
        HiAcsCommon.EncParam param = new HiAcsCommon.EncParam();
        param.packetType = HiAcsCommon.PacketType.PS_STREAM;
        param.streamType = HiAcsCommon.StreamType.STREAM_VIDEO;
        param.videoType = HiAcsCommon.VideoType.ENCODER_H264;
        param.resolution = HiAcsCommon.Resolution.HD720p_FORMAT;
        param.bpsType = HiAcsCommon.BpsType.AVC_RCMODE_CBR;
        // Forcing an I-frame needs a running encoder on that device and channel.
        assertFalse(acs.reqForceIFrame(0, 1));
        assertTrue(acs.startEncVideo(0, 1, param));
        assertTrue(acs.reqForceIFrame(0, 1));
        assertTrue(acs.stopEncVideo(0, 1));
        assertFalse(acs.stopEncVideo(0, 1));
        // A single null field makes the parameters invalid, as does passing no parameters at all.
        param.bpsType = null;
        assertFalse(acs.startEncVideo(0, 1, param));
        assertFalse(acs.startEncVideo(0, 1, null));
    }

    @Test
    public void serverDiedReleasesTheInstance() throws Exception {
        acs.setErrorCallback(error -> events.add(error));
        // A code other than server-died reaches the callback but leaves the instance registered.
        post(acs, ACS_MSG_ERROR, 5, null);
        assertSame(acs, HiAcs.getInstance());
        post(acs, ACS_MSG_ERROR, HiAcs.ACS_ERROR_SERVER_DIED, null);
        assertEquals(Arrays.asList(5, HiAcs.ACS_ERROR_SERVER_DIED), events);

        acs.setTextSpeechCallback(frame -> events.add(frame));
        // With a new callback set, a TTS frame posted to the released instance is still expected
        // not to arrive, so events stays at two.
        post(acs, ACS_MSG_TTS, 0, new byte[1]);
        assertEquals(2, events.size());
        HiAcs fresh = HiAcs.getInstance();
        assertNotSame(acs, fresh);
        // The new instance works on its own, with capture device 0 opening again.
        assertTrue(fresh.openCapt(0));
        // The released instance's finalizer, whenever the collector runs it, leaves the new one in place.
        acs.finalize();
        assertSame(fresh, HiAcs.getInstance());
        // Hands the live instance to tearDown, which then releases it.
        acs = fresh;
    }

    @Test
    public void faceDetection() {
        // Opening devices 0 and 1 is expected to report face counts 1 and 2. After the listener is
        // cleared, opening device 2 adds nothing.
        acs.setFaceDetectionListener(faces -> events.add(faces.length));
        acs.openCapt(0);
        acs.openCapt(1);
        idle();
        acs.setFaceDetectionListener(null);
        acs.openCapt(2);
        idle();
        assertEquals(Arrays.asList(1, 2), events);
    }
}
