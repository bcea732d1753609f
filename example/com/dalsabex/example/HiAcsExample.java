/*
 * Runs one full HiAcs session under Robolectric. It initialises the library, registers four
 * callbacks and opens capture device 0, then starts speech, a single jpeg capture and preview
 * frames. It then drains the main looper so queued native events reach the callbacks, lists the
 * saved jpeg files and shuts everything down in reverse order.
 */
package com.dalsabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalsabex.common.HiAcs;
import com.dalsabex.common.HiAcsCommon;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with HiAcs, with Robolectric as the app's host and the device stand-in behind it:
 * run it with mvn -B test -Dtest=HiAcsExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HiAcsExample {
    @Test
    public void run() throws Exception {
        HiAcs acs = HiAcs.getInstance();
        System.out.println("initAcs: " + acs.initAcs(new HiAcsCommon.SysParam()));

        // Callbacks are set before any start call, since each non-null setter also enables native
        // delivery of its message type.
        acs.setTextSpeechCallback(frame -> System.out.println("speech frame: " + frame.length + " bytes"));
        acs.setJpegCaptureCallback((channel, frame) ->
                System.out.println("jpeg frame on channel " + channel + ": " + frame.length + " bytes"));
        acs.setCameraPreviewCallback((devId, frame) ->
                System.out.println("preview frame from device " + devId + ": " + frame.length + " bytes"));
        acs.setFaceDetectionListener(faces -> System.out.println("faces: " + Arrays.toString(faces)));

        System.out.println("openCapt(0): " + acs.openCapt(0));

        HiAcsCommon.TtsParam tts = new HiAcsCommon.TtsParam();
        // CONVERT is sent as ordinal 0. startTextToSpeech returns false without calling native
        // code if usageType, customer or txtEnc is null, so all three must be set.
        tts.usageType = HiAcsCommon.UsageType.CONVERT;
        tts.customer = "door";
        tts.txtEnc = "UTF-8";
        tts.volume = 80;
        tts.txtContents = "Welcome".getBytes("UTF-8");
        System.out.println("startTextToSpeech: " + acs.startTextToSpeech(tts));

        File dir = Files.createTempDirectory("hiacs-jpeg").toFile();
        // Jpeg channel 1 here is the id that stopJpegCapt(1) later stops, and files land in the
        // temporary directory listed below.
        System.out.println("startJpegCapt: " + acs.startJpegCapt(0, 1, 90, 0, dir.getPath()));
        System.out.println("startCameraPreviewCb: " + acs.startCameraPreviewCb(0, 640, 480));

        // Events come back on the looper of the thread that called getInstance(): here the main one.
        shadowOf(Looper.getMainLooper()).idle();
        for (File file : dir.listFiles()) {
            System.out.println("jpeg file: " + file + " (" + file.length() + " bytes)");
        }

        acs.stopCameraPreviewCb(0);
        acs.stopJpegCapt(1);
        acs.closeCapt(0);
        System.out.println("deInitAcs: " + acs.deInitAcs());
    }
}
