// Stands in for the activity manager's note of which screen asked for each activity start:
// Robolectric's instrumentation logs a start without its caller, and Device hands each start to
// the screen that made it (a worker thread may start from a screen that is no longer on top).
// Registered in robolectric.properties.
package com.lge.stubs.device;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(Instrumentation.class)
public class ActivityStarts extends ShadowInstrumentation {
    /** The screen each logged start intent came from, until Device takes the start. */
    static final Map<Intent, Activity> starters = Collections.synchronizedMap(new IdentityHashMap<>());

    @Override
    @Implementation
    protected ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                               Intent intent, int requestCode, Bundle options) {
        if (target != null) starters.put(intent, target);
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }
}
