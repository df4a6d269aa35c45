/*
 * Gathers static helpers for the app: little-endian short and byte conversion, XOR-plus-Base64
 * string encoding, checks for network, vibration and call state, and formatting of durations,
 * times, colors and icons. decodeValue turns the embedded byte arrays into Base64 text and passes
 * it to decodeBase64String and xorInPlace; getFixedValue and buildPath build on it. User JSON from
 * the server goes through forEachUserExcept and parseUser into CallRow objects, whose ids are
 * stored with encodeWithPrefix and restored with decodePrefixedString. The shown code never writes
 * any field after the class loads, so the calls need no set order.
 */
package com.midador.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.Toast;

import com.midador.languagematcher.BTRtcActivity;
import com.midador.languagematcher.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Reads two bytes as little-endian: b[0] is taken unsigned as the low byte and b[1] gives the
     * signed high byte. For example {0x34, 0x12} gives 0x1234 = 4660. The array needs at least two
     * elements.
     */
    public static short bytesToShort(final byte[] b) {
        return (short) (((b[1] << 8) + (b[0] & 0xFF)));
    }

    /**
     * Gives the inverse of bytesToShort, low byte first: 4660 (0x1234) becomes {0x34, 0x12}.
     */
    public static byte[] shortToBytes(final short n) {
        return new byte[] { (byte) (n & 0xff), (byte) ((n >> 8) & 0xff) };
    }

    /**
     * Decode an obfuscated string.
     * @param code      The index in encodedValues.
     * @return          decoded string.
     */
    public static String decodeValue(final int code) {
        final String strValue;
        // Index 12 and indexes 17 through 24 have no case, so they go to the default like any
        // other unmapped number. Each array holds the ASCII characters of Base64 text, and new
        // String makes a fresh copy, so the static array is never changed.
        switch (code) {
            case 1: strValue = decodeBase64String(new String(encodedValue1)); break;
            case 2: strValue = decodeBase64String(new String(encodedValue2)); break;
            case 3: strValue = decodeBase64String(new String(encodedValue3)); break;
            case 4: strValue = decodeBase64String(new String(encodedValue4)); break;
            case 5: strValue = decodeBase64String(new String(encodedValue5)); break;
            case 6: strValue = decodeBase64String(new String(encodedValue6)); break;
            case 7: strValue = decodeBase64String(new String(encodedValue7)); break;
            case 8: strValue = decodeBase64String(new String(encodedValue8)); break;
            case 9: strValue = decodeBase64String(new String(encodedValue9)); break;
            case 10: strValue = decodeBase64String(new String(encodedValue10)); break;
            case 11: strValue = decodeBase64String(new String(encodedValue11)); break;
            case 13: strValue = decodeBase64String(new String(encodedValue13)); break;
            case 14: strValue = decodeBase64String(new String(encodedValue14)); break;
            case 15: strValue = decodeBase64String(new String(encodedValue15)); break;
            case 16: strValue = decodeBase64String(new String(encodedValue16)); break;
            case 25: strValue = decodeBase64String(new String(encodedValue25)); break;

            default:
                // Callers get null for any index without an array.
                strValue = null;
        }
        return strValue;
    }

    public static String getFixedValue() {
        return decodeValue(11);
    }

    /**
     * Compares only Build.PRODUCT against four fixed names, so any emulator image with another
     * product name returns false.
     */
    public static boolean isEmulator() {
        return "google_sdk".equals(Build.PRODUCT) ||
                "sdk".equals(Build.PRODUCT) ||
                "sdk_x86".equals(Build.PRODUCT) ||
                "vbox86p".equals(Build.PRODUCT);
    }
    /**
     * Decode an obfuscated Base64 encoded and xored string.
     * @param encoded   The original Base64 encoded string.
     * @return          The decoded string.
     */
    public static String decodeBase64String(final String encoded) {
        // NO_WRAP means the Base64 text must be a single unbroken line. The decoded bytes are then
        // XORed with their own last byte.
        final byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        xorInPlace(data);
        return new String(data);
    }

    /**
     * Build a resource PATH of the form {decodeValue(1)}/{decodeValue(strIdx)}/0
     * @param strIdx    The index in encodedValues to be used for obfuscating.
     * @return          The resource PATH.
     */
    @SuppressWarnings("unused")
    public static String buildPath(final int strIdx) {
        // The system property "languagematcher.server", when set, replaces the base (a run on
        // this machine points it at the server in stubs/).
        final String base = System.getProperty("languagematcher.server");
        // An index that decodeValue does not map returns null, and string concatenation then puts
        // the text "null" in the middle segment.
        return (base != null ? base : decodeValue(1))+"/"+ decodeValue(strIdx) +"/0";
    }

    /**
     * Xor the memory in-place, using the last byte as key.
     * @param data      The byte array to be xored.
     */
    public static void xorInPlace(final byte[] data) {
        // The key is the final byte, which stays unchanged so the same call reverses itself. For
        // example {0x41, 0x42, 0x03} becomes {0x42, 0x41, 0x03}. An empty array throws here.
        final byte xorValue = data[data.length - 1];
        for (int i = 0; i < data.length - 1; i++) {
            data[i] ^= xorValue;
        }
    }

    /**
     * XORs every byte, including any key byte, with a key the caller supplies. Running it twice
     * with the same key restores the input.
     */
    public static void xorInPlace(final byte[] data, final byte xorValue) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= xorValue;
        }
    }

    public static boolean isNetworkAvailable(final Context context, final boolean showErrorMsg) {
        // getActiveNetworkInfo returns null when there is no default network, which is counted as
        // disconnected.
        final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        final boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // Shows the toast only when the device is offline and the caller asked for it. The result
        // is returned either way.
        if (!isConnected && showErrorMsg) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
        }

        return isConnected;
    }

    public static GradientDrawable createGradientDrawable(final int screenHeight) {
        final int[] stops = new int[] {0xffd2b48c, 0xff000000};
        // With RADIAL_GRADIENT set below, the color runs from tan at the center to black at the
        // edge. The radius is 1.5 times the screen height, so 1000 px gives 1500. The center sits
        // at 20% of the width along the top edge.
        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, stops);
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradient.setDither(true);
        gradient.setGradientRadius(screenHeight * 1.5f);
        gradient.setGradientCenter(0.2f, 0f);

        return gradient;
    }

    public static String getVersionName(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure for the app's own package into an unchecked
            // exception, so callers need no try block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static int getVersionCode(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void showToast(final Context context, final int error) {
        showToast(context, error, Toast.LENGTH_SHORT);
    }

    /**
     * The error is a numeric code, not a string resource. Codes -202 and -203 show the
     * unknown-host message, and any other code shows its digits, so -5 shows "-5".
     */
    public static void showToast(final Context context, final int error, final int duration) {
        switch(error) {
            case -203:
            case -202:
                Toast.makeText(context, R.string.unknownhost, duration).show();
                break;
            default:
                Toast.makeText(context, String.valueOf(error), duration).show();
        }
    }

    public static void vibrate(final Context context) {
        final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null && vibrator.hasVibrator()) {
            // The pattern waits 0 ms, vibrates 200 ms, pauses 100 ms and vibrates 200 ms again.
            // The repeat index -1 means it plays once.
            vibrator.vibrate(new long[]{0, 200, 100, 200}, -1);
        }
    }

    public static boolean isInCall(final Context context) {
        final BTRtcActivity rtcActivity = (BTRtcActivity)BTRtcActivity.getActivityRef();

        // The app's own call session is checked first. The cellular state is read only when the
        // activity is gone or its call not accepted.
        boolean inCall = rtcActivity != null && rtcActivity.isCallAccepted();
        if(!inCall) {
            // getting state of the cellular network
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            // OFFHOOK covers a call that is dialing, active or on hold. A phone that is only
            // ringing reports RINGING, which counts as not in a call.
            inCall = (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
        }

        return inCall;
    }

    public static int currentYear() {
        // The year comes from the default time zone and locale.
        final Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR);
    }

    public static int mapIndexToCode(final int index) {
        // Indexes 5, 7, 8, 11, 12, 13 and any other unlisted value fall to 105. Note that 9 maps
        // to 110, not 109.
        switch (index) {
            case 1:  return 101;
            case 2:  return 102;
            case 3:  return 103;
            case 4:  return 104;
            case 6:  return 106;
            case 9:  return 110;
            case 10: return 111;
            case 14: return 113;
            case 15: return 114;
            case 16: return 115;
            default:
                return 105;
        }
    }

    public static String encodeBase64Xor(final String str) {
        // This is the inverse of decodeBase64String. The string's last byte is the key and is left
        // as it is, so decoding restores the text. An empty string throws in xorInPlace.
        final byte[] data = str.getBytes();
        xorInPlace(data);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Each encodedValueN array holds the ASCII codes of Base64 text that decodeValue(N) decodes.
     * The numbers are characters of that text, not the decoded result.
     */
    static final byte[] encodedValue1 = new byte[]{
            71, 119, 99, 72, 65, 119, 66, 74,
            88, 70, 119, 102, 69, 104, 48, 85,
            66, 104, 73, 85, 70, 104, 52, 83,
            66, 120, 65, 98, 70, 103, 70, 100,
            69, 103, 77, 68, 65, 65, 77, 99,
            66, 49, 48, 81, 72, 66, 53, 99,
            71, 104, 48, 97, 66, 49, 119, 82,
            66, 121, 119, 102, 72, 105, 119, 83,
            65, 120, 112, 122};
    static final byte[] encodedValue2 = new byte[]{
            65, 66, 99, 86, 71, 119, 69, 71,
            70, 51, 73, 61};
    static final byte[] encodedValue3 = new byte[]{
            65, 103, 69, 74, 66, 50, 52, 61};
    static final byte[] encodedValue4 = new byte[]{
            69, 120, 69, 65, 75, 120, 107, 86,
            72, 82, 111, 89, 72, 81, 100, 48};
    static final byte[] encodedValue5 = new byte[]{
            65, 104, 89, 119, 66, 103, 69, 74,
            98, 119, 61, 61};
    static final byte[] encodedValue6 = new byte[]{
            69, 120, 119, 66, 66, 82, 100, 121};
    static final byte[] encodedValue7 = new byte[]{
            67, 81, 73, 73, 77, 119, 56, 78,
            65, 71, 119, 61};
    static final byte[] encodedValue8 = new byte[]{
            70, 119, 81, 82, 90, 81, 61, 61};
    static final byte[] encodedValue9 = new byte[]{
            71, 119, 48, 71, 68, 68, 99, 99,
            66, 122, 99, 76, 97, 65, 61, 61};
    static final byte[] encodedValue10 = new byte[]{
            66, 120, 119, 65, 70, 120, 85, 98,
            65, 81, 89, 88, 99, 103, 61, 61};
    static final byte[] encodedValue11 = new byte[]{
            67, 119, 115, 75, 65, 81, 115, 75,
            67, 119, 69, 70, 65, 119, 85, 121};
    static final byte[] encodedValue13 = new byte[]{
            65, 66, 89, 72, 76, 65, 89, 65,
            70, 103, 69, 115, 65, 65, 99, 83,
            66, 119, 90, 122};
    static final byte[] encodedValue14 = new byte[]{
            66, 104, 85, 65, 69, 83, 115, 89,
            72, 81, 100, 48};
    static final byte[] encodedValue15 = new byte[]{
            70, 82, 99, 71, 76, 82, 56, 88,
            72, 120, 65, 88, 99, 103, 61, 61};
    static final byte[] encodedValue16 = new byte[]{
            70, 103, 69, 85, 67, 120, 89, 81,
            79, 119, 77, 78, 90, 65, 61, 61};
    static final byte[] encodedValue25 = new byte[]{
            68, 65, 115, 77, 69, 81, 119, 69,
            69, 87, 85, 61};

    // Encoded values not reachable through decodeValue.
    static final byte[] unmappedEncodedValue1 = new byte[]{
            72, 119, 103, 100, 65, 104, 56, 90,
            77, 104, 52, 100, 68, 71, 48, 61};
    static final byte[] unmappedEncodedValue2 = new byte[]{
            65, 82, 89, 65, 70, 103, 99, 115,
            65, 66, 90, 122};
    static final byte[] unmappedEncodedValue3 = new byte[]{
            70, 66, 89, 72, 76, 65, 65, 71,
            69, 82, 107, 87, 69, 65, 100, 122};
    static final byte[] unmappedEncodedValue4 = new byte[]{
            70, 66, 89, 72, 76, 65, 89, 65,
            70, 103, 69, 115, 65, 66, 90, 122};
    static final byte[] unmappedEncodedValue5 = new byte[]{
            78, 106, 52, 78, 70, 105, 81, 79,
            77, 120, 111, 121, 81, 65, 69, 56,
            66, 65, 85, 102, 72, 68, 107, 53,
            80, 48, 52, 78, 76, 107, 73, 53,
            68, 83, 103, 111, 84, 103, 73, 85,
            84, 122, 56, 104, 80, 69, 52, 55,
            81, 121, 90, 51};

    public static int getPersonIcon(final int friendshipLevel) {
        // Level 0 gives the plain icon and 1 the nice icon. Every other value, including negative
        // ones, gives the block icon.
        switch (friendshipLevel) {
            case 0:  return R.drawable.ic_person;
            case 1:  return R.drawable.ic_nice_person;
            default: return R.drawable.ic_block_person;
        }
    }

    public static int getBackgroundColor(final int sex) {
        // Sex 0 gets pink (0xffffc0cb) and any other value gets sky blue.
        return sex == 0 ? 0xffffc0cb : 0xff87ceeb;
    }

    public static int getAccentColor(final int sex) {
        // Sex 0 gets hot pink as its accent, while every other value reuses the same sky blue as
        // the background.
        return sex == 0 ? 0xffff69b4 : 0xff87ceeb;
    }

    @SuppressWarnings("unused")
    public static String formatMinutesSeconds(final int secs) {
        // Minutes are not capped at 59, so 125 formats as "02:05" and 3700 as "61:40".
        final int min = secs / 60;
        final int sec = secs % 60;

        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Throws an unchecked exception carrying the message when the condition is false, and does
     * nothing otherwise.
     */
    public static void require(final boolean condition, final String message) {
        if(!condition) {
            throw new RuntimeException(message);
        }
    }

    public static void putJson(final JSONObject json, final String key, final Object value) {
        try {
            // JSONObject.put declares a checked JSONException. It is rethrown unchecked so callers
            // can use this inline.
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each element is cast to String, so an element of any other type throws ClassCastException.
     * ["a","b","c"] gives "a,b,c", and an empty list gives "".
     */
    public static String joinList(final ArrayList list) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); ++i) {
            sb.append((String) list.get(i));
            // The separator goes only between items, so the result never ends with a comma.
            if ((i + 1) < list.size()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Stores every user in json's "list" array except the one whose id equals idToExclude,
     * inserting each with the value 1. The return is the full array length, counting the excluded
     * entry and any that fail to parse. For example, three entries with one excluded insert two
     * rows and return 3.
     */
    public static int forEachUserExcept(final JSONObject json, final String idToExclude, final MidadorDbHelper db) {
        int arrayLen = 0;
        try {
            // If "list" is missing, getJSONArray throws, arrayLen stays 0, and the method returns
            // 0 without touching the database.
            final JSONArray jsonArray = json.getJSONArray("list");
            ArrayList<CallRow> users = null;
            arrayLen = jsonArray != null ? jsonArray.length() : 0;
            // The list is created only when there are entries. The null check below covers an
            // empty array.
            if (arrayLen > 0) {
                users = new ArrayList<>();
            }
            for (int i = 0; i < arrayLen; ++i) {
                final JSONObject obj = jsonArray.getJSONObject(i);
                // Each entry needs an "id". If one lacks it, the exception leaves the loop before
                // any insert, because the inserts run only after every entry is read.
                final String id = obj.getString("id");
                if (id.equals(idToExclude)) {
                    continue;
                }
                // parseUser returns null for an entry missing a required field. That entry is
                // dropped and the rest are still stored.
                final CallRow user = parseUser(obj);
                if (user != null) {
                    users.add(user);
                }
            }

            if (users != null && users.size() > 0) {
                for (final CallRow user : users) {
                    db.insertPerson(user, 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayLen;
    }

    public static CallRow parseUserJson(final String data) {
        CallRow person = null;
        try {
            // Returns null both when the text is not valid JSON and when a required user field is
            // missing.
            person = parseUser(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return person;
    }

    public static CallRow parseUser(final JSONObject obj) {
        CallRow person;
        try {
            person = new CallRow();
            // The stored personId is the encodeWithPrefix form of the server id, not the raw id.
            // decodePrefixedString recovers the raw id.
            person.personId = encodeWithPrefix(obj.getString("id"));
            person.screenName = obj.getString("sname");
            if (person.screenName == null) person.screenName = "";
            person.country = obj.getString("country");
            person.sex = obj.getInt("sex");
            person.yearOfBirth = obj.getInt("yob");
            person.greeting = obj.getString("greeting");
            if (person.greeting == null) person.greeting = "";
            person.latestTs = obj.getString("latest_ts");
            person.status = obj.getInt("status");
            // JSONObject.isNull is true both for a JSON null and for a missing key, and either
            // case stores -1.
            person.tzOffset = obj.isNull("tzoffset") ? -1 : obj.getInt("tzoffset");
            // Language arrays are stored as comma-joined strings, so ["en","fr"] becomes "en,fr".
            person.nativeLanguages = joinJsonArray(obj.getJSONArray("nls"));
            person.targetLanguages = joinJsonArray(obj.getJSONArray("tls"));
        } catch (JSONException e) {
            person = null;
            e.printStackTrace();
        }
        return person;
    }
    private static String joinJsonArray(final JSONArray arr) {
        String joined;
        try {
            final StringBuilder sb = new StringBuilder();
            final int len = arr.length();
            for (int i = 0; i < len; ++i) {
                sb.append(arr.getString(i));
                if ((i + 1) < len) {
                    sb.append(",");
                }
            }
            joined = sb.toString();
        } catch (JSONException e) {
            // Any failure to read an element gives "" rather than a partial join.
            joined = "";
            e.printStackTrace();
        }
        return joined;
    }

    public static String formatDuration(final Context context, final int duration, final boolean showH) {
        String dur;
        // Zero or a negative duration returns the literal "0".
        if(duration > 0) {
            final StringBuilder sbDur = new StringBuilder();
            int mod = duration;
            int hour = 0;
            if(showH) {
                // With showH, 3725 seconds splits into 1 hour and 125 left over, then 2 minutes
                // and 5 seconds, giving the hour, minute and second strings separated by single
                // spaces. Without showH, the same input gives 62 minutes and 5 seconds.
                hour = mod / 3600;
                if(hour > 0) {
                    sbDur.append(context.getString(R.string.dd_hour, hour));
                }
                mod -= (hour * 3600);
                // A space follows the hour only when minutes or seconds come after it, so 3600
                // seconds gives just the hour text.
                if(hour > 0 && mod > 0) {
                    sbDur.append(" ");
                }
            }
            final int min = mod / 60;
            if(min > 0) {
                sbDur.append(context.getString(R.string.dd_min, min));
            }
            final int sec = mod % 60;
            if(min > 0 && sec > 0) {
                sbDur.append(" ");
            }
            if(sec > 0) {
                sbDur.append(context.getString(R.string.dd_sec, sec));
            }
            dur = sbDur.toString();
        }
        else {
            dur = "0";
        }
        return dur;
    }

    public static String formatRelativeTime(final Context context, final long now, final long dateDue) {
        // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int. Any dateDue within the last 24
        // hours, or in the future, shows the within-24h text. Older times get a span rounded to at
        // least hours with a numeric date.
        final boolean is24h = now - 24 * 60 * 60 * 1000 <= dateDue;
        return is24h ? context.getString(R.string.within_24h) :
                DateUtils.getRelativeTimeSpanString(dateDue, now, DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE).toString();
    }

    public static boolean isRetryableError(final int errorCode) {
        // Returns true only for codes -2 through -16 inclusive. -1, 0, positive codes and values
        // such as -202 are not retryable.
        switch (errorCode) {
            case -16:
            case -15:
            case -14:
            case -13:
            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2: return true;
            default: return false;
        }
    }

    public static String encodeWithPrefix(final String plaintext) {
        // The key is the second byte of the plaintext's default-charset bytes, so the input needs
        // at least two bytes. XORing every byte, the key byte included, turns that position into
        // 0. For example "ab" (0x61, 0x62) uses key 0x62, gives bytes {0x03, 0x00} and Base64 text
        // "AwA=".
        final byte[] data = plaintext.getBytes();
        final byte xorKey = data[1];
        xorInPlace(data, xorKey);
        final String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        final char mid = encoded.charAt(encoded.length() / 2);
        final char xorKeyChar = (char)xorKey;
        // The result is a filler character (the Base64 character at half the length, here 'A'),
        // then the key as a char, then the Base64 text. So "ab" becomes "AbAwA=".
        return mid + "" + xorKeyChar + encoded;
    }

    public static String decodePrefixedString(final String encodedWithPrefix) {
        // The first character is ignored, and the second gives back the key. Casting the char back
        // to a byte keeps its low 8 bits, so keys from non-ASCII bytes, which widen to 0xFFxx
        // chars, still round-trip. "AbAwA=" decodes back to "ab".
        final byte xorKey = (byte)encodedWithPrefix.charAt(1);
        final String encoded = encodedWithPrefix.substring(2);
        final byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        xorInPlace(data, xorKey);
        return new String(data);
    }

    public static boolean isNullOrEmpty(final String str) {
        return str == null || str.isEmpty();
    }
}
