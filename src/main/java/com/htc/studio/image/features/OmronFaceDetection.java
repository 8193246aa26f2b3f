package com.htc.studio.image.features;

/**
 * The angle constants are bit masks meant to be ORed. Each ANGLE_n sets the same bit in the low
 * and the high 12 bits, e.g. ANGLE_0 = 0x1001. ANGLE_U15 equals ANGLE_0. ANGLE_ULR15 =
 * 0x1001|0x8008|0x200200 = 0x209209, and ANGLE_ULR45 = 0x1F01F|0xF00F00 = 0xF1FF1F. ANGLE_ALL sets
 * all 24 bits.
 */
public class OmronFaceDetection {

    /**
     * The values are passed unchanged to the native face extraction, in the order faceMinRatio,
     * faceAngleFront, faceAngleProfile, faceAngleHalfProfile.
     */
    public static class Param {
        /* 50 -> 50/1000 : "Minimum Face Size" */
        public final int faceMinRatio;
        /**
         * Detection face direction angle 0 ~ 180 angle </br>
         * ANGLE_0 ANGLE_1 ANGLE_2 ANGLE_10 ANGLE_11 ANGLE_U15 ANGLE_U45 ANGLE_ALL
         */
        public final int faceAngleFront;
        /**
         * Detection face direction angle -90(Left) ~ 90(right) </br>
         * ANGLE_ULR15 ANGLE_ULR45
         */
        public final int faceAngleProfile;

        /**
         * defined for front + profile </br>
         * ANGLE_ALL
         */
        public final int faceAngleHalfProfile;

        /**
         * No range or mask checks are done here; the values reach native code as given.
         */
        public Param(int faceMinRatio, int faceAngleFront, int faceAngleProfile, int faceAngleHalfProfile) {
            this.faceMinRatio = faceMinRatio;
            this.faceAngleFront = faceAngleFront;
            this.faceAngleProfile = faceAngleProfile;
            this.faceAngleHalfProfile = faceAngleHalfProfile;
        }
    }

    /**
     * The roll-angle of face instance is -15,+15,1 <br>
     * [part.1] <br>
     * combinations that contain other angles are also available.
     */
    public static final int ANGLE_0 = 0x1001;
    /**
     * The roll-angle of face instance is -15,+15,1 <br>
     * [part.2] <br>
     * combinations that contain other angles, ANGLE_0 to ANGLE_11, are also
     * available.
     */
    public static final int ANGLE_1 = 0x2002;
    /**
     * The roll-angle of face instance is -15,+15,1 <br>
     * [part.3] <br>
     * combinations that contain other angles, ANGLE_0 to ANGLE_11, are also
     * available.
     */
    public static final int ANGLE_2 = 0x4004;
    /**
     * The roll-angle of face instance is -90,+90,15 <br>
     * [ range : -90deg < roll < +90deg ] <br>
     * combinations that contain other angles, ANGLE_0 to ANGLE_11, are also
     * available.
     */
    public static final int ANGLE_3 = 0x8008;
    /**
     * facial orientation angle is -90deg< yaw <=-45deg,-45deg< yaw <= 45
     * deg,45deg < yaw<= 90deg
     */
    public static final int ANGLE_4 = 0x10010;
    /**
     * facial orientation angle is -45deg < yaw <= 45deg
     */
    public static final int ANGLE_5 = 0x20020;
    /**
     * facial orientation angle is -45deg < yaw <= 0deg
     */
    public static final int ANGLE_6 = 0x40040;
    /**
     * facial orientation angle is 0deg < yaw <= 45deg
     */
    public static final int ANGLE_7 = 0x80080;
    /**
     * facial orientation angle is 45deg < yaw<= 90deg
     */
    public static final int ANGLE_8 = 0x100100;
    /** facial orientation angle is -90deg< yaw <= -45 deg */
    public static final int ANGLE_9 = 0x200200;
    /** facial orientation angle is -45deg < yaw <= 45deg */
    public static final int ANGLE_10 = 0x400400;
    /** facial orientation angle is 45deg < yaw <= 90deg */
    public static final int ANGLE_11 = 0x800800;
    /**
     * detect all face directions
     */
    public static final int ANGLE_ALL = 0xffffff;
    /**
     * do not detect face directions <br>
     */
    public static final int ANGLE_NONE = 0x0000;
    /**
     * facial orientation angle is -15deg < yaw <= 15deg
     */
    public static final int ANGLE_U15 = 0x1001;
    /**
     * facial orientation angle is -45deg < yaw<= 45 deg
     */
    public static final int ANGLE_U45 = 0x803803;
    /**
     * combination of ANGLE_0, ANGLE_3 and ANGLE_9
     */
    public static final int ANGLE_ULR15 = 0x209209;
    /**
     * combination of ANGLE_0 to ANGLE_4 and ANGLE_8 to ANGLE_11
     */
    public static final int ANGLE_ULR45 = 0xf1ff1f;
}
