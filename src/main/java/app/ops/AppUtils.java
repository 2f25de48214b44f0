/*
 * Static helpers shared by the app's screens for view styling, keyboard handling, screen
 * measurement, user name checks and per-user colours. Many public methods only forward to another
 * one under a second name, so changing the target changes every alias. The screen size is measured
 * once and cached in a static field that all three screen getters share. User avatars combine
 * getInitials for their text with getUserColor for their outline and text colour.
 */
package app.ops;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.User;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import java.util.List;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.IconicsDrawable;

public class AppUtils {
    /**
     * Filled on the first screen-size call and kept afterwards; nothing here resets it, so every
     * later call returns the first measurement.
     */
    public static Point screenSize;

    /**
     * The activity argument is not used; only the text field is emptied and loses focus.
     */
    public static void clearAutoCompleteText(MainActivity mainActivity, AutoCompleteTextView autoEditText) {
        autoEditText.setText("");
        autoEditText.clearFocus();
    }

    public static void clearAndDismiss(MainActivity mainActivity, AutoCompleteTextView autoEditText) {
        clearAutoCompleteText(mainActivity, autoEditText);
    }

    /**
     * Scales by display density and truncates toward zero: at density 2.75, 10 dp gives 27.5,
     * returned as 27.
     */
    public static int dpToPx(Resources res, int dp) {
        return (int)(dp * res.getDisplayMetrics().density);
    }
    /**
     * The attribute must resolve to a colour resource, because the colour is loaded by the
     * resolved resourceId rather than read from the TypedValue data.
     */
    public static int resolveThemeColor(Context ctx, int colorAttr) {
        TypedValue colorTypedValue = new TypedValue();
        ctx.getTheme()
                .resolveAttribute(colorAttr, colorTypedValue, true);
        return ctx.getResources()
                .getColor(colorTypedValue.resourceId);
    }

    public static int getThemeColor(Context ctx, int colorAttr) {
        return resolveThemeColor(ctx, colorAttr);
    }

    /**
     * Goes through getScreenSize, so the first call measures and caches and later calls read the
     * cached height.
     */
    public static int getScreenHeight(Context context) {
        if (screenSize == null) {
            screenSize = getScreenSize(context);
        }
        return screenSize.y;
    }

    /**
     * Returns the cached point when present; otherwise reads the display's real size, which
     * includes system bar areas, and caches it.
     */
    public static Point getScreenSize(Context context) {
        if (screenSize != null) {
            return screenSize;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        screenSize = new Point(realSize.x, realSize.y);
        return screenSize;
    }

    public static int getScreenWidth(Context context) {
        if (screenSize == null) {
            screenSize = getScreenSize(context);
        }
        return screenSize.x;
    }

    /**
     * Two or more words give the first letters of the first two words, so "anna maria lee" gives
     * "AM"; one single-character word gives that character upper-cased; otherwise the first two
     * characters of the only word. The name needs at least one character and no leading or doubled
     * spaces, since an empty word makes substring throw; normalizeSpaces output meets this.
     */
    public static String getInitials(String name) {
        String[] fullName = name.split(" ");
        if (fullName.length > 1) {
            return fullName[0].substring(0, 1).toUpperCase() + fullName[1].substring(0, 1).toUpperCase();
        } else if (fullName.length == 1 && fullName[0].length() == 1) {
            return fullName[0].toUpperCase();
        } else {
            return fullName[0].substring(0, 2).toUpperCase();
        }
    }

    /**
     * Cycles a ten-colour palette: j steps through 0, 10, 20 and so on below usersCount, and i
     * matches j plus its last digit, so i = 13 with usersCount 15 hits j = 10 and returns the
     * green colour. A negative i, or one outside every block of ten that starts below usersCount,
     * such as i = 12 with usersCount 5, returns -1.
     */
    public static int getUserColor(int i, int usersCount) {
        for (int j = 0; j < usersCount; j += 10) {
            if (i == j) {
                return R.color.user_blue;
            } else if (i == j + 1) {
                return R.color.user_pink;
            } else if (i == j + 2) {
                return R.color.user_violet;
            } else if (i == j + 3) {
                return R.color.user_green;
            } else if (i == j + 4) {
                return R.color.user_orange_yellow;
            } else if (i == j + 5) {
                return R.color.user_orange;
            } else if (i == j + 6) {
                return R.color.user_yellow_orange;
            } else if (i == j + 7) {
                return R.color.user_yellow_green;
            } else if (i == j + 8) {
                return R.color.user_dark_blue;
            } else if (i == j + 9) {
                return R.color.user_red;
            }
        }
        return -1;
    }

    public static void setImmersiveMode(Window window) {
        // Replaces all system UI visibility flags with fullscreen alone, so any flags set earlier
        // on the decor view are cleared.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(uiOptions);
    }

    public static void applyWindowFlags(Window window) {
        setImmersiveMode(window);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // No focused view means no window token to pass, so the method returns without hiding
        // anything.
        if (view == null) {
            return;
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFromView(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (view == null || imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean hasMultipleChars(String text) {
        return text.length() > 1;
    }

    /** Any non-empty name: one-character names such as the generated "1" are names too. */
    public static boolean isValidName(String text) {
        return !text.isEmpty();
    }

    public static boolean containsUserName(List<User> users, String userName) {
        for (User user : users) {
            // Exact, case-sensitive match through String.equals, so "Ann" and "ann " count as
            // different names; passing names through normalizeSpaces first removes spacing
            // differences.
            if (user.getName().equals(userName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsName(List<User> users, String userName) {
        return containsUserName(users, userName);
    }

    public static void disableView(View view) {
        view.setAlpha(0.5f);
        view.setClickable(false);
        view.setFocusable(false);
        view.setEnabled(false);
    }

    /**
     * Only calls disableView, so the view stays on screen at half alpha and cannot be clicked or
     * focused.
     */
    public static void hideView(View view) {
        disableView(view);
    }

    public static void enableView(View view) {
        view.setAlpha(1f);
        view.setClickable(true);
        view.setFocusable(true);
        view.setEnabled(true);
    }

    public static void showView(View view) {
        enableView(view);
    }

    public static String normalizeSpaces(String text) {
        // Trims both ends, then collapses each run of spaces into one: "  a   b " becomes "a b".
        // Only the space character is collapsed inside the text; tabs are left as they are.
        return text.trim().replaceAll(" +", " ");
    }

    public static String sanitizeName(String text) {
        return normalizeSpaces(text);
    }

    public static String normalizeInput(String text) {
        return normalizeSpaces(text);
    }

    /**
     * Sets the size to 24 dp before the colour, replacing any size set earlier on the drawable.
     */
    public static void setIconColor(IconicsDrawable icon, int color) {
        setIconSize(icon, 24);
        icon.color(color);
    }

    public static void setIconSize(IconicsDrawable icon, int size) {
        icon.sizeDp(size);
    }

    public static void setIconSizeAndColor(IconicsDrawable icon, int size, int color) {
        setIconSize(icon, size);
        icon.color(color);
    }

    public static void setMenuIcon(MenuItem menuItem, IIcon icon, Context c) {
        IconicsDrawable iconDrawable = new IconicsDrawable(c, icon);
        applyDefaultIconStyle(iconDrawable);
        menuItem.setIcon(iconDrawable);
    }

    public static void setWhiteIcon(IconicsDrawable icon) {
        setIconColor(icon, Color.parseColor("#ffffff"));
    }

    public static void styleFabIcon(IconicsDrawable icon) {
        setWhiteIcon(icon);
    }

    /**
     * Passes pixels with COMPLEX_UNIT_PX so the value is not scaled again; getDimensionPixelSize
     * has already converted and rounded it.
     */
    public static void setTextSizeFromDimen(TextView view, Resources r, int resourceId) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(resourceId));
    }

    public static void styleToggleButton(
            ToggleButton button,
            int i,
            int usersCount,
            String userName,
            Context c
    ) {
        int toggleBtnColor;
        // With no users the palette lookup is skipped and a fixed colour is used; otherwise
        // getUserColor picks it from the index.
        if (usersCount == 0) {
            toggleBtnColor = R.color.user_orange_yellow;
        } else {
            toggleBtnColor = AppUtils.getUserColor(i, usersCount);
        }
        button.setTextColor(ContextCompat.getColor(c, toggleBtnColor));
        String initials = getInitials(userName);
        // Setting the off, on and current text to the same initials keeps the label unchanged when
        // the toggle flips.
        button.setTextOff(initials);
        button.setTextOn(initials);
        button.setText(initials);
        button.setBackground(ContextCompat.getDrawable(c, R.drawable.whole_radius_toggle));
        // The cast needs the whole_radius_toggle drawable to be a shape drawable; its 1 px stroke
        // takes the user colour and its fill is made transparent.
        GradientDrawable gradientDrawable = (GradientDrawable) button.getBackground();
        gradientDrawable.setStroke(1, ContextCompat.getColor(c, toggleBtnColor));
        gradientDrawable.setColor(ContextCompat.getColor(c, R.color.transparent));
    }

    public static void setupAvatar(ToggleButton button, int i, int usersCount, String userName, Context c) {
        styleToggleButton(button, i, usersCount, userName, c);
    }

    public static void applyDefaultIconStyle(IconicsDrawable iconDrawable) {
        iconDrawable.sizeDp(24);
        iconDrawable.paddingDp(2);
        iconDrawable.color(Color.parseColor("#FFFFFFFF"));
    }

    public static void styleActionIcon(IconicsDrawable iconDrawable) {
        applyDefaultIconStyle(iconDrawable);
    }

    public static void showAlertDialog(Context c) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);

        // Cancelable, with a positive button and no click listener, so either action only
        // dismisses the dialog.
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder
                .setMessage(c.getString(R.string.msg_user_already_added))
                .setPositiveButton(c.getString(R.string.ok_btn_msg), null);
        Dialog alertDialog = alertDialogBuilder.create();
        // Any exception from show() is swallowed, so the caller gets no signal that no dialog
        // appeared.
        try{
            alertDialog.show();
        }catch(Exception e){
            // failures to show the dialog are ignored
        }
    }

    public static void showSaveError(Context c) {
        showAlertDialog(c);
    }

    public static void showAddUserError(Context c) {
        showAlertDialog(c);
    }
}
