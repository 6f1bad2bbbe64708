/*
 * Resolves this package's launcher intent and checks that it names MainActivity. It then builds
 * and sets up that activity under Robolectric and checks its WebView: the last URL loaded must be
 * HOME and the JalberenAndroid interface must be attached.
 */
package io.jalberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launcherLoadsHomeWithTheBridge() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    // The content frame's first child is the activity's root layout, and the WebView is expected
    // as that layout's first child.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ShadowWebView web = shadowOf((WebView) root.getChildAt(0));
    assertEquals(MainActivity.HOME, web.getLastLoadedUrl());
    assertNotNull(web.getJavascriptInterface("JalberenAndroid"));
  }
}
