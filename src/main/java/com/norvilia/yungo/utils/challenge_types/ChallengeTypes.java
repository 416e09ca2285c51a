/*
 * Holds three enums that each tie a constant to a fixed int code returned by getValue(). The codes
 * are set explicitly rather than taken from ordinal(), so they stay the same if the constants are
 * reordered; in each enum they currently run 0 then 1.
 */
package com.norvilia.yungo.utils.challenge_types;

public class ChallengeTypes {

    public enum VerificationType {
        CALL(0),
        SMS(1);

        private final int value;

        VerificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Device_Type {
        PHONE(0),
        TABLET(1);

        private final int value;

        Device_Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    public enum OsType {
        IOS(0),
        ANDROID(1);

        private final int value;

        OsType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
