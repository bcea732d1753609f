package com.dalsabex.common;

/**
 * HiAcs Common. contains structures and constants used for ACS.
 */
public class HiAcsCommon {
    /**
     * Enum mirror mode for hardware display.
     * @see HiAcs#setSurfaceMirror
     */
    public enum MirrorMode {
        /** Mirror off */
        MIRROR_MODE_NONE,
        /** mirror from left to right */
        MIRROR_MODE_HORIZONTAL,
        /** mirror from top to bottom */
        MIRROR_MODE_VERTICAL,
        /** mirror from the center */
        MIRROR_MODE_CENTER,
    }


    /* ACS usage type define */
    public enum UsageType {
        /* text convert to audio stream but not play */
        CONVERT,
        /* play audio stream directly */
        DIRECT_PLAY,
    }

    /**
     * Structure for text to speech parameter.
     * @see HiAcs#startTextToSpeech
     */
    public static class TtsParam {
        /** Playback priority level of the text to speech.
         */
        public int priority;
        /** Refer to {@link com.dalsabex.common.HiAcsCommon.UsageType}.
         */
        public UsageType usageType;
        /** Customer identifier.
         */
        public String customer;
        /** The character encoding of the original text.
         */
        public String txtEnc;
        /** Voice pitch of each word.
         */
        public int pitch;
        /** Speed of each word.
         */
        public int speed;
        /** Volume of each word.
         */
        public int volume;
        /** Random degree.
         */
        public int rdn;
        /** Text contents, passed to native code directly.
         */
        public byte[] txtContents;
    }
}
