package com.dalsabex.common;

/**
 * Constants and parameter holders for HiAcs. Some enums are sent by ordinal and others by an
 * explicit value(), so the way each one is sent decides whether its order matters.
 */
public class HiAcsCommon{
    /**
     * Image rotation enum.
     */
    public enum RotateMode{
        ROTATE_MODE_NONE,
        ROTATE_MODE_90,
        ROTATE_MODE_180,
        ROTATE_MODE_270,
    };

    /**
     * Packet type enum.
     */
    public enum PacketType{
           PS_STREAM(0x00000001),
           TS_STREAM(0x00000002),
           RTP_STREAM(0x00000004),
           HIK_STREAM(0x00000008),
           ORG_STREAM(0x00000010),
           MEGA_RTP_STREAM(0x00000020),
           MEGA_PS_STREAM(0x00000040),
           SP7_PS_STREAM(0x00000080),
           ;
           private final int value;
           private PacketType(int value) {
               this.value = value;
           }
           public int value() { return value; }
       };

    /**
     * Stream type enum.
     */
    public enum StreamType {
        STREAM_VIDEO(0x00001001),
        STREAM_AUDIO(0x00001002),
        STREAM_MULTI(0x00001003),
        STREAM_PRIVT(0x00001004),
        ;
        private final int value;
        private StreamType(int value) {
            this.value = value;
        }
        public int value() { return value; }
    };

    /**
     * Video encode type enum.
     */
    public enum VideoType {
        ENCODER_S264,
        ENCODER_H264,
        ENCODER_MPEG4,
        ENCODER_MJPEG,
        ENCODER_MPEG2,
        ENCODER_S265,
        ENCODER_H265,
        ENCODER_QUICK,
        ENCODER_MF,
        ENCODER_MFD4,
        ENCODER_RAW,
        ENCODER_BUTT,
    };


    /**
     * Video frame resolution enum.
     */
    public enum Resolution{

        CIF_FORMAT(0x00001001),
        QCIF_FORMAT(0x00001002),
        FCIF_FORMAT(0x00001003),
        HCIF_FORMAT(0x00001004),
        QQCIF_FORMAT(0x00001005),
        NCIF_FORMAT(0x00001006),
        QNCIF_FORMAT(0x00001007),
        DCIF_FORMAT(0x00001008),
        D1_FORMAT(0x0000100f),
        VGA_FORMAT(0x00001010),
        Q2CIF_FORMAT(0x00001009),
        QQ720P_FORMAT(0x0000100a),
        RES_320_180(0x0000100b),
        UXGA_FORMAT(0x00001011),
        SVGA_FORMAT(0x00001012),
        HD720p_FORMAT(0x00001013),
        SXGA_FORMAT(0x00001014),
        /**
         * This shares 0x1014 with SXGA_FORMAT, so native code receives the same number for both.
         */
        XVGA_FORMAT(0x00001014),
        HD900p_FORMAT(0x00001015),
        SXGAp_FORMAT(0x00001016),
        HD_H_FORMAT(0x00001017),
        HD_D_FORMAT(0x00001018),
        HD_Q_FORMAT(0x00001019),
        HD_QQ_FORMAT(0x0000101A),

        HD1080i_FORMAT(0x0000101B),
        /**
         * This shares 0x101B with HD1080i_FORMAT, so native code cannot distinguish the two.
         */
        HD1080p_FORMAT(0x0000101B),

        RES_2560_1920_FORMAT(0x0000101C),
        RES_1600_304_FORMAT(0x0000101D),
        RES_2048_1536_FORMAT(0x0000101E),
        RES_2448_2048_FORMAT(0x0000101F),
        RES_2208_1242_FORMAT(0x00001024),
        RES_2304_1296_FORMAT(0x00001025),
        RES_2304_1536_FORMAT(0x00001026),
        RES_720_1280_FORMAT(0x000010A7),
        RES_1080_1920_FORMAT(0x000010AC),
        RES_1080_720_FORMAT(0x000010D7),
        RES_360_640_FORMAT(0x000010D8),

        ;

        private final int value;

        private Resolution(int value) {
            this.value = value;
        }
        public int value() { return value; }
    };

    /**
     * Bps type enum.
     */
    public enum BpsType {
        AVC_RCMODE_VBR,
        AVC_RCMODE_CBR,
    };

    /**
     * Audio play type enum.
     */
    public enum AudioPlayType{
           /**
            * Sent by value(): NON is 0 and the others run from 0xa1 to 0xa4.
            */
           AUDIO_PLAY_NON(0x00000000),
           AUDIO_PLAY_KEY(0x000000a1),
           AUDIO_PLAY_INFO(0x000000a2),
           AUDIO_PLAY_ALARM(0x000000a3),
           AUDIO_PLAY_BUTT(0x000000a4),
           ;
           private final int value;
           private AudioPlayType(int value) {
               this.value = value;
           }
           public int value() { return value; }

       };

    /**
     * Audio type enum.
     */

    public enum AudioType{
           G711_MU(0x0),
           G711_A(0x1),
           G722_1(0x2),
           G723(0x3),
           MP1L2(0x4),
           MP2L2(0x5),
           G726(0x6),
           AAC(0x7),
           WAVE(0x8),
           /**
            * RAW is 0x63, which is 99, and sits apart from the codec range 0 to 8.
            */
           RAW(0x63),
           ;
           private final int value;
           private AudioType(int value) {
               this.value = value;
           }
           public int value() { return value; }
       };

    /**
     * Tts text used catalog enum.
     */
    public enum UsageType{
          /* text convert to audio stream but not play */
          CONVERT,
          /* play audio stream directly */
          DIRECT_PLAY,
          ;
       };

    /**
     * Image mirror mode enum.
     */
    public enum MirrorMode{
        /** Mirror off */
        MIRROR_MODE_NONE,
        /** mirror from left to right */
        MIRROR_MODE_HORIZONTAL,
        /** mirror from top to bottom */
        MIRROR_MODE_VERTICAL,
        /** mirror from the center */
        MIRROR_MODE_CENTER,
    }

    /**
     * Parameters of startTextToSpeech.
     *
     * <p>priority: speech priority.
     * usageType: convert to sound data or play directly ,more details at HiAcsCommon.UsageType.
     * customer: speech customer kind.
     * txtEnc: speech encoded kind.
     * pitch: speech Tone.
     * speed: speech Speed.
     * volume: speech Volume.
     * rdn: speech rdn.
     * txtContents: text to convert.</p>
     * @see HiAcsCommon.UsageType
     * @see HiAcs.TextSpeechCallback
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
    };

    /**
     * Parameters of startEncVideo.
     *
     * <p>packetType: stream output package type ,more details at HiAcsCommon.PacketType.
     * streamType: stream output type ,more details at HiAcsCommon.StreamType.
     * videoType: video encoded type ,more details at HiAcsCommon.VideoType.
     * resolution: resolution of video. more details at HiAcsCommon.Resolution.
     * bpsType: video bps type .more details at HiAcsCommon.BpsType.
     * bps: video bps .
     * fps: video fps.
     * iFrameInterval: I Frame Interval.
     * profile: encoder profile.</p>
     * @see HiAcsCommon.PacketType
     * @see HiAcsCommon.StreamType
     * @see HiAcsCommon.VideoType
     * @see HiAcsCommon.Resolution
     * @see HiAcsCommon.BpsType
     */
    public static class EncParam {
        public PacketType packetType;
        public StreamType streamType;
        public VideoType videoType;
        public Resolution resolution;
        public BpsType bpsType;
        public int bps;
        public int fps;
        public int iFrameInterval;
        public int profile;
    };

    /**
     * Parameters of initAcs.
     */
    public static class SysParam {
        public static class ViInfo {
            public int eViStandard;
        };
        public static class VoInfo {
            public int voChnCnt;
        };
        public static class NetPoolInfo {
            public int totalLen;
        };
        public static class NetPoolChn {
            public NetPoolInfo netPoolMain;
            public NetPoolInfo netPoolSub;
        };
        public static class DecShareBuf {
            public int bufLen;
        };
        public static class FontLibInfo {
            public byte[] fontAscLib;
            public byte[] fontHzLib;
        };
        public ViInfo[] viInfo;
        public VoInfo[] voInfo;
        public NetPoolChn[] netPoolChn;
        public FontLibInfo fontLibInfo;
        public DecShareBuf[] decShareBuf;
    };
}
