/*
 * Persists this device's pairing with a school server in private SharedPreferences: base URL, pair
 * code, school id, school name and a face attendance flag. Base URL and pair code are normalized
 * on save, so readers always get the canonical forms. Getters fall back to an empty string, 0 or
 * true when nothing is stored, and isPaired treats those defaults as unpaired. The static
 * normalizers are also used by AttendanceApiClient when building request URLs.
 */
package com.mivavo.scanner.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class AttendanceSessionManager {
    /**
     * Changing the file name or any key below orphans pairings already stored on devices.
     */
    private static final String PREF_NAME = "mark_attendance_session";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_PAIR_CODE = "pair_code";
    private static final String KEY_SCHOOL_ID = "school_id";
    private static final String KEY_SCHOOL_NAME = "school_name";
    private static final String KEY_FACE_ATTENDANCE_ENABLED = "face_attendance_enabled";

    private final SharedPreferences preferences;

    public AttendanceSessionManager(Context context) {
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void savePairing(String baseUrl, String pairCode, int schoolId, String schoolName) {
        // This overload turns face attendance on.
        savePairing(baseUrl, pairCode, schoolId, schoolName, true);
    }

    public void savePairing(
            String baseUrl,
            String pairCode,
            int schoolId,
            String schoolName,
            boolean faceAttendanceEnabled
    ) {
        // apply() updates the in-memory values at once, so getters on this instance see them right
        // away, while the disk write happens in the background.
        preferences.edit()
                .putString(KEY_BASE_URL, normalizeBaseUrl(baseUrl))
                .putString(KEY_PAIR_CODE, normalizePairCode(pairCode))
                .putInt(KEY_SCHOOL_ID, schoolId)
                .putString(KEY_SCHOOL_NAME, schoolName == null ? "" : schoolName)
                .putBoolean(KEY_FACE_ATTENDANCE_ENABLED, faceAttendanceEnabled)
                .apply();
    }

    public void saveFaceAttendanceEnabled(boolean enabled) {
        preferences.edit()
                .putBoolean(KEY_FACE_ATTENDANCE_ENABLED, enabled)
                .apply();
    }

    public boolean isPaired() {
        // Requires all three values: an empty URL, an empty code or a school id of 0 or below each
        // counts as unpaired.
        return !getBaseUrl().isEmpty() && !getPairCode().isEmpty() && getSchoolId() > 0;
    }

    public String getBaseUrl() {
        return preferences.getString(KEY_BASE_URL, "");
    }

    public String getPairCode() {
        return preferences.getString(KEY_PAIR_CODE, "");
    }

    public int getSchoolId() {
        return preferences.getInt(KEY_SCHOOL_ID, 0);
    }

    public String getSchoolName() {
        return preferences.getString(KEY_SCHOOL_NAME, "");
    }

    public boolean isFaceAttendanceEnabled() {
        // Defaults to true, the same as the four-argument savePairing, so a pairing saved without
        // the flag reads as enabled.
        return preferences.getBoolean(KEY_FACE_ATTENDANCE_ENABLED, true);
    }

    public static String normalizeBaseUrl(String value) {
        String baseUrl = value == null ? "" : value.trim();
        if (baseUrl.isEmpty()) {
            return "";
        }
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "https://" + baseUrl;
        }
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    public static String normalizePairCode(String value) {
        if (value == null) {
            return "";
        }
        // Drops every non-alphanumeric character, then upper-cases, e.g. "ab-12 cd" becomes
        // "AB12CD"; Locale.ROOT keeps the case mapping independent of the device language.
        return value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }
}
