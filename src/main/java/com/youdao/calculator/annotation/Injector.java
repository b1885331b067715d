/*
 * Sets annotated fields by reflection: for each field of the target's class and its superclasses
 * that carries a ViewId, the view with that id is looked up under a root and written into the
 * field. Call it after the layout is in place, or the lookups find nothing.
 */
package com.youdao.calculator.annotation;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Binds the fields marked with {@link ViewId} to the views of an activity or of a fragment's root view.
 */
public class Injector {

    private static final String TAG = "Injector";

    public static void inject(Object target, Activity activity) {
        // The decor view is the root of the whole window, so any view of the activity's layout is
        // found.
        inject(target, activity.getWindow().getDecorView());
    }

    public static void inject(Object target, View root) {
        // Walk up the class chain: a subclass needs the views of its superclasses' private fields too.
        for (Class<?> cls = target.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                ViewId viewId = field.getAnnotation(ViewId.class);
                // A value of -1 means the field has no id, so it is skipped.
                if (viewId == null || viewId.value() == -1) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // A view not found under root stores null in the field. A view of the wrong
                    // type makes set throw; that is logged below, and the remaining fields are
                    // still bound.
                    field.set(target, root.findViewById(viewId.value()));
                } catch (Exception e) {
                    Log.e(TAG, "inject " + field.getName() + " failed", e);
                }
            }
        }
    }
}
