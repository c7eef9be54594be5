/*
 * Turns the stored "settings_themetype" preference into theme choices: a style resource for an
 * activity and an icon or accent color. It also supplies fixed padding strings for titles and
 * subtitles and tints menu icons white.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.seldetra.synchronizeultimate.R;

public class ThemeHelper {

    /**
     * setTheme only affects views inflated afterwards, so this must run before the activity sets
     * its content. Any unrecognised value, including the "default" fallback, selects the light
     * default style.
     */
    public static void applyTheme(final AppCompatActivity activity) {
        PreferenceStore pref_def = new PreferenceStore(activity);
        String color = pref_def.getString("settings_themetype", "default");

        if (color.equals("dark_grey_1")) {
            activity.setTheme(R.style.theme_dark_grey_1);
        } else if (color.equals("light_red_1")) {
            activity.setTheme(R.style.theme_light_red_1);
        } else if (color.equals("light_green_1")) {
            activity.setTheme(R.style.theme_light_green_1);
        } else if (color.equals("light_orange_1")) {
            activity.setTheme(R.style.theme_light_orange_1);
        } else if (color.equals("light_bw_1")) {
            activity.setTheme(R.style.theme_light_bw_1);
        } else {
            activity.setTheme(R.style.theme_light_default);
        }
    }

    /**
     * Any theme whose value starts with "dark_" gets white without reading the theme. Otherwise
     * the result is colorPrimary resolved from the context's current theme, and the fixed fallback
     * color is kept only if resolving throws.
     */
    public static int getThemeColor(Context context) {
        PreferenceStore pref_def = new PreferenceStore(context);
        String color = pref_def.getString("settings_themetype", "default");

        if (color.startsWith("dark_")) return Color.WHITE;

        int colorReturn = Color.parseColor("#008AD5"); // fallback colorReturn
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
            colorReturn = typedValue.data;
        } catch (Exception ee) {
        } catch (Error ee) {
        }
        return colorReturn;
    }

    /**
     * Always two spaces, whatever activity is passed; the three methods below do the same.
     */
    public static String getActivityPadding(final AppCompatActivity activity) {
        return "  ";
    }

    public static String getFragmentPadding(final Fragment fragment) {
        return "  ";
    }

    public static String getActivitySubtitlePadding(final AppCompatActivity activity) {
        return "  ";
    }

    public static String getFragmentSubtitlePadding(final Fragment fragment) {
        return "  ";
    }

    /**
     * Wrapping through DrawableCompat lets the white tint be set on the icon the item already has.
     */
    public static void tintMenuIcon(MenuItem item) {
        Drawable normalDrawable = item.getIcon();
        Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
        DrawableCompat.setTint(wrapDrawable, Color.WHITE);
        item.setIcon(wrapDrawable);
    }

}
