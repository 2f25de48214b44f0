/*
 * Static helpers for getting colors and drawables for a context; colors come from ContextCompat,
 * and drawables come from AppCompat's ResourceManagerInternal singleton, whose restricted-API lint
 * warning the annotation silences.
 */
package resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

@SuppressLint("RestrictedAPI")
public final class ResourceHelper {

	public static ColorStateList getColorStateList(Context context, int resourceId) {
		return ContextCompat.getColorStateList(context, resourceId);
	}

	public static Drawable getDrawable(Context context, int resourceId) {
		ResourceManagerInternal vectorDrawable = ResourceManagerInternal.get();
		return vectorDrawable.getDrawable(context, resourceId);
	}
}
