/*
 * Applies and reads the user's theme choice from the "settings_themetype" preference, and supplies
 * small styling helpers for menu icons and title text. getPrimaryColor treats every value starting
 * with "dark_" as dark, while applyTheme maps only "dark_grey_1" to a dark style.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.seldetra.synchronizeultimate.R;

public class ThemeUtils {

    public static void tintMenuIconWhite(MenuItem item) {
        // Wraps the icon with DrawableCompat so the tint works on all API levels. It then applies
        // opaque white (ARGB 0xffffffff) and puts the wrapped drawable back on the item.
        Drawable drawable = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(drawable, 0xffffffff);
        item.setIcon(drawable);
    }

    public static void applyTheme(AppCompatActivity activity) {
        // Unknown values and "default" fall back to theme_light_default. Android applies a theme
        // only to views created after setTheme, so this must run before the activity inflates its
        // layout.
        String mystyle = new ActivityHelper(activity).getStringPref("settings_themetype", "default");

        if (mystyle.equals("dark_grey_1"))
            activity.setTheme(R.style.theme_dark_grey_1);
        else if (mystyle.equals("light_red_1"))
            activity.setTheme(R.style.theme_light_red_1);
        else if (mystyle.equals("light_green_1"))
            activity.setTheme(R.style.theme_light_green_1);
        else if (mystyle.equals("light_orange_1"))
            activity.setTheme(R.style.theme_light_orange_1);
        else if (mystyle.equals("light_bw_1"))
            activity.setTheme(R.style.theme_light_bw_1);
        else
            activity.setTheme(R.style.theme_light_default);
    }

    /**
     * Dark themes return white without reading the theme. Otherwise colorPrimary is resolved from
     * the context's current theme, and if that throws, the fallback #008AD5 is returned.
     */
    public static int getPrimaryColor(Context context) {
        int color_final = Color.parseColor("#008AD5");

        String mystyle = new ActivityHelper(context).getStringPref("settings_themetype", "default");
        if (mystyle.startsWith("dark_"))
            return Color.WHITE;

        try {
            // Read the theme's primary color.
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            color_final = typedValue.data;
        } catch (Exception e) {
            // Ignore
        } catch (Error e) {
            // Ignore
        }

        return color_final;
    }



    /**
     * This and the other three spacers return two spaces whatever activity or fragment is passed.
     */
    public static String getActivityTitleSpacer(AppCompatActivity activity) {
        String add = "  ";
        return add;
    }

    public static String getFragmentTitleSpacer(Fragment fragment) {
        String add = "  ";
        return add;
    }

    public static String getActivitySubtitleSpacer(AppCompatActivity activity) {
        String add = "  ";
        return add;
    }

    public static String getFragmentSubtitleSpacer(Fragment fragment) {
        String add = "  ";
        return add;
    }

}
