/*
 * Shared constants link the settings screen and the alarm service. Both open the same private
 * preferences file and use these keys. Enum names are stored as strings and parsed back with
 * toMyEnum. Each sensitivity level maps to a motion threshold.
 */
package com.torteren.motionguard;

public class GuardDefines {
    public static final int LICENSE_VALID_DAYS = 7;
    public static final String SHARED_PREFERENCES_FILE_NAME = "com.wordpress.lightsquareweb.com.phone.motionguard";

    public static final String sensitivityKey = "sensitivity";
    public static final String songSelectionKey = "songselect";
    public static final String songSelectionKeyRing = "ring";
    public static final String alarmSoundStr = "alarmSound";
    public static final String prefKeydate = "date";

    public static  enum SensitivityEnum {
        LOW,
        MEDIUM,
        HIGH;

        /**
         * valueOf throws on null and on any string that is not an exact constant name, such as
         * "low" or "", so any such stored value falls back to HIGH.
         */
        public static SensitivityEnum toMyEnum(String myEnumString) {
            try {
                return valueOf(myEnumString);
            } catch (Exception ex) {
                // For error cases
                return HIGH;
            }
        }

    }
    public static  enum SongSelectionEnum {
        SONG1,
        SONG2,
        SONG3,
        RING;

        /**
         * Parses the same way as SensitivityEnum.toMyEnum, but a null or unknown stored name gives
         * SONG1.
         */
        public static SongSelectionEnum toMyEnum(String myEnumString) {
            try {
                return valueOf(myEnumString);
            } catch (Exception ex) {
                // For error cases
                return SONG1;
            }
        }
    }

    //basically sensitivity is how big the difference accelation rate changes
    public static final double HIGHSENSITIVE = 0.5;
    /**
     * A lower threshold means a more sensitive alarm. The service compares its filtered
     * acceleration change with these values, so a filtered 0.8 trips MEDIUM (0.75) and HIGH (0.5)
     * but not LOW (1.2).
     */
    public static final double MEDSENSITIVE = 0.75;
    public static final double LOWSENSITIVE = 1.2;
}
