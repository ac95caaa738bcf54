/*
 * Static helpers with no shared state except lastClickTime, which isClickable uses to drop
 * repeated taps. The text checks treat null and blank alike through isEmpty, and the assign family
 * builds on it to choose defaults. The form helpers mark a required field and move the focus to
 * it. The rest wrap platform calls: snackbars, keyboard control, battery level, clipboard, file
 * types, and intents that open the dialer, messaging, email, browser or maps apps.
 */
package com.obvalin.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mukesh.countrypicker.Country;
import com.obvalin.R;
import com.obvalin.appdata.Restring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * General helpers for text, views, messages and device state.
 */
public class Utils {

    public static boolean isEmpty(String string) {
        // Whitespace-only text counts as empty: both "  " and null give true.
        return string == null || string.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean hasData(String string) {
        return !isEmpty(string);
    }

    public static boolean hasData(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(EditText editText) {
        // Trims the field's text before the check, so a field holding only spaces is empty.
        return isEmpty(get(editText));
    }

    public static String get(TextView textView) {
        return textView.getText().toString().trim();
    }

    /**
     * True when one of the fields is empty; that field shows that it is required.
     */
    public static boolean areEmpty(EditText... editTexts) {
        // Stops at the first empty field in argument order. Only that field gets the error and the
        // focus; later empty fields stay unmarked until the next call.
        for (EditText editText : editTexts) {
            if (isEmpty(editText)) {
                setErrorOn(editText, Restring.getString(editText.getContext(), R.string.required));
                return true;
            }
        }
        return false;
    }

    public static void setErrorOn(EditText editText, String error) {
        editText.setError(error);
        editText.requestFocus();
    }

    /**
     * Letters, digits, dots and underscores, 3 to 30 of them, beginning with a letter.
     */
    public static boolean isValidUserName(String userName) {
        // For example, "ab" fails as too short, "1ab" fails for its leading digit, and "a.b"
        // passes.
        return userName != null && userName.matches("[A-Za-z][A-Za-z0-9._]{2,29}");
    }

    /**
     * Every region the phone number library knows, with its dial code, by name.
     */
    public static List<Country> getCountryList() {
        List<Country> countries = new ArrayList<>();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        for (String region : phoneNumberUtil.getSupportedRegions())
            countries.add(new Country(region, new Locale("", region).getDisplayCountry(), "+" + phoneNumberUtil.getCountryCodeForRegion(region)));
        // Plain String.compareTo orders by character code, not by language rules, so a name
        // starting with an accented capital such as Å sorts after every name starting with Z.
        countries.sort((first, second) -> first.getName().compareTo(second.getName()));
        return countries;
    }

    /**
     * The value, or the default where it is empty; never null.
     */
    public static String assign(String value, String defaultValue) {
        // Empty here means null or blank, so ("  ", "x") gives "x", and a null default is turned
        // into "".
        return !isEmpty(value) ? value : defaultValue == null ? "" : defaultValue;
    }

    /**
     * The default where the value is empty or is the given empty marker.
     */
    public static String assign(String value, String emptyValue, String defaultValue) {
        // Unlike the two-argument form, this returns null when defaultValue is null. For example,
        // ("N/A", "N/A", "-") gives "-".
        return isEmpty(value) || value.equals(emptyValue) ? defaultValue : value;
    }

    public static String assign(String value) {
        return assign(value, "");
    }

    public static int toInt(Object value) {
        try {
            // Parses through double so decimal text is accepted, then truncates toward zero: "3.9"
            // gives 3 and "-2.7" gives -2. A null value becomes the text null, fails to parse and
            // yields 0. Values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE.
            return (int) Double.parseDouble(String.valueOf(value));
        } catch (Exception e) {
            return 0;
        }
    }

    public static String capitaliseWords(String text) {
        StringBuilder builder = new StringBuilder();
        // Splitting on single spaces keeps the empty pieces between repeated spaces, so "hello
        // world" becomes "Hello  World" with both spaces kept; split drops trailing spaces. A null
        // text throws.
        for (String word : text.split(" ")) {
            if (builder.length() > 0)
                builder.append(' ');
            if (!word.isEmpty())
                builder.append(word.substring(0, 1).toUpperCase(Locale.getDefault())).append(word.substring(1));
        }
        return builder.toString();
    }

    public static void snackBar(Activity activity, int messageId) {
        snackBar(activity, Restring.getString(activity, messageId));
    }

    public static void snackBar(Activity activity, String message) {
        snackBar(activity, message, 0);
    }

    public static void snackBar(Activity activity, String message, int type) {
        // android.R.id.content is the root of the activity's own layout and serves as the
        // snackbar's anchor.
        snackBar(activity, message, activity.findViewById(android.R.id.content), type);
    }

    /**
     * Type 0 shows the message as an error; other types in the default colours.
     */
    public static void snackBar(Activity activity, String message, View view, int type) {
        if (activity == null || view == null || isEmpty(message))
            return;
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        // Callers that pass no type reach this point with 0, so the shorter overloads always show
        // the error colour.
        if (type == 0)
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.snackbar_bg_color_error));
        snackbar.show();
    }

    public static int getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without subscribing to updates.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Gives a percentage, so level 45 of scale 50 gives 90. It gives -1 when either extra is
        // missing or scale is not positive, which also keeps the division from being by zero.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public static void redirectUserToUrl(Activity activity, String url) {
        if (activity == null || isEmpty(url))
            return;
        try {
            // Any failure, such as no app able to open the address, shows a generic error snackbar
            // instead of propagating.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            snackBar(activity, R.string.some_error_occurred);
        }
    }

    /**
     * Moves the focus from the first field to the next one when its keyboard action is pressed.
     */
    public static void bindFocusChangeListener(EditText current, EditText next) {
        // The lambda returns the result of requestFocus, so the action counts as handled only when
        // the next field took the focus; otherwise the keyboard's default action runs.
        current.setOnEditorActionListener((v, actionId, event) -> next.requestFocus());
    }

    public static String convertToTwoDecimal(double value, java.util.Locale locale) {
        // The locale decides the decimal mark: 3.14159 with Locale.GERMANY gives "3,14".
        return String.format(locale, "%.2f", value);
    }

    public static int dpToPx(Context context, float dp) {
        // Multiplies by the screen density and rounds: 16 dp at density 2.5 gives 40 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared by every caller of isClickable across the app, since it is static.
     */
    private static long lastClickTime;

    /**
     * False for a tap that comes within 500 ms of the last accepted one.
     */
    public static boolean isClickable() {
        // elapsedRealtime counts from boot and does not jump when the user changes the clock.
        long now = SystemClock.elapsedRealtime();
        // Only an accepted tap moves lastClickTime. Taps at 1000, 1300 and 1600 ms give true,
        // false, true, because the rejected tap at 1300 does not restart the 500 ms window.
        if (now - lastClickTime < 500)
            return false;
        lastClickTime = now;
        return true;
    }

    /**
     * Server text with its escaped line breaks made real ones.
     */
    public static String parseText(String text) {
        // Replaces the two characters backslash and n with a real newline; null becomes "" through
        // assign.
        return assign(text).replace("\\n", "\n");
    }

    public static boolean isContainHtml(String text) {
        // (?s) lets the dot cross line breaks, so a tag on any line counts. A match needs a letter
        // right after <, so "a < b" is not HTML.
        return text != null && text.matches("(?s).*<[a-zA-Z][^>]*>.*");
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The red mark, in HTML, that a required field's hint ends with.
     */
    public static String getAsterisk() {
        return "<font color='#E53935'> *</font>";
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && phone.matches("\\+?[0-9 ()-]{6,20}");
    }

    public static boolean isUrlValid(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    public static String getUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        // The extension is lower-cased because the platform table lists lower-case extensions, so
        // "photo.JPG" still maps to image/jpeg.
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }

    /**
     * The type of the picture at the address, or null when it is no picture.
     */
    public static String checkImageUriExists(Context context, Uri uri) {
        // The content resolver's type wins. When it is null or blank, the type guessed from the
        // address's extension is used, and when both are missing assign yields "", which fails the
        // image/ test.
        String type = uri == null ? null : Utils.assign(context.getContentResolver().getType(uri), getMimeType(uri.toString()));
        return type != null && type.startsWith("image/") ? type : null;
    }

    /**
     * The extension of a file's name or address, without the dot.
     */
    public static String fileExt(String path) {
        // Lower-cased with the English locale so the result does not depend on the device
        // language.
        return MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase(Locale.ENGLISH);
    }

    public static boolean isJSONValid(String text) {
        try {
            // Only an array or an object counts, so a bare number or string parses as JSON yet
            // returns false. Malformed text throws inside the try and gives false.
            return com.google.gson.JsonParser.parseString(text).isJsonArray() || com.google.gson.JsonParser.parseString(text).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The folder of the app's files of the kind, on the shared storage; made when missing.
     */
    public static java.io.File getDirectory(com.obvalin.appdata.Constants.FileType fileType) {
        // Builds the path obvalin/<fileType.directory> under the shared storage root; mkdirs does
        // nothing when the folder already exists.
        java.io.File directory = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "obvalin" + java.io.File.separator + fileType.directory);
        directory.mkdirs();
        return directory;
    }

    public static boolean deleteFile(java.io.File file) {
        return file.delete();
    }

    /**
     * True when the text equals one of the values.
     */
    public static boolean isOrEqualTo(String text, String... values) {
        // An exact, case-sensitive match. A null text gives false even when null is among the
        // values.
        return text != null && java.util.Arrays.asList(values).contains(text);
    }

    public static void logRequestBody(com.google.gson.JsonObject body) {
        Log.i("Request body", String.valueOf(body));
    }

    public static long getFileSizeinKB(java.io.File file) {
        // Integer division rounds down: 1500 bytes gives 1, and any file under 1024 bytes gives 0.
        return file.length() / 1024;
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return;
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        // The toast shows both the label and the copied text.
        Toast.makeText(context, label + ": " + text, Toast.LENGTH_SHORT).show();
    }

    public static void openCallDialer(Context activity, String phoneNumber) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    public static void openMessagingApplication(Activity activity, String phoneNumber) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber)));
    }

    /**
     * Opens a maps app with directions to the point.
     */
    public static void openNavigationApp(Activity activity, LatLng latLng) {
        try {
            // startActivity throws when no app handles the google.navigation scheme, and the catch
            // retries with a generic geo: address; a failure there is not caught.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latLng.latitude + "," + latLng.longitude)));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng.latitude + "," + latLng.longitude)));
        }
    }

    public static boolean isNumeric(String text) {
        try {
            // Accepts anything Double.parseDouble does, including " 12 ", "1e3" and "NaN"; a null
            // text throws inside the try and gives false.
            Double.parseDouble(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Puts the cursor after the text.
     */
    public static void adjustCursor(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /**
     * Hides the keyboard when the field loses the focus.
     */
    public static void bindFocusChangeListener(EditText editText) {
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            // The keyboard is hidden only for a view whose context is itself an Activity; a view
            // with a wrapped context is skipped.
            if (!hasFocus && view.getContext() instanceof Activity)
                hideSoftKeyboard((Activity) view.getContext(), view);
        });
    }

    public static void openEmailApp(Activity activity, String subject, String email, String body) {
        // The address goes into the mailto: URI so that only email apps answer ACTION_SENDTO.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views)
            view.setOnClickListener(listener);
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views)
            view.setVisibility(visibility);
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        // Focus is requested first because the input method attaches to the focused view.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSoftKeyboard(Activity activity) {
        // Does nothing when no view holds the focus.
        View view = activity.getCurrentFocus();
        if (view != null)
            showSoftKeyboard(activity, view);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null)
            hideSoftKeyboard(activity, view);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
