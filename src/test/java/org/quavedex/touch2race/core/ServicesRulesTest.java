/*
 * Checks three service rules under Robolectric: the result quota a fresh Quota starts with, how
 * LocationLiveData hands locations to an observer on the main looper, and which letter
 * AvatarLoader draws for a member without a photo. The avatar check renders each drawable and
 * compares the bitmaps pixel by pixel, so two avatars count as equal only when they draw the same
 * image.
 */
package org.quavedex.touch2race.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

import com.google.android.gms.location.LocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.core.live.LocationLiveData;
import org.quavedex.touch2race.model.Member;
import org.quavedex.touch2race.model.Quota;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesRulesTest {

    /** With no "free_quota" in the remote config, a new Quota allows 0 results. */
    @Test
    public void newQuotaWithoutRemoteValueAllowsNoResults() {
        // Boxing the expected value keeps assertEquals on its Object overload, so a null result
        // fails the assertion instead of throwing while being unboxed.
        assertEquals(Long.valueOf(0L), new Quota().getResultsAllowed());
    }

    /** In latest-only mode each delivery posts its newest location, after the last known one. */
    @Test
    public void locationLiveDataPostsLastKnownThenUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the live data exists or any observer attaches.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // This fix at latitude 46 is simulated before anyone observes, and the assertion expects
        // it first.
        shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 46.0, 1_000L));

        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationLiveData live = new LocationLiveData(app, request, true);
        List<Double> seen = new ArrayList<>();
        Observer<Location> observer = l -> seen.add(l.getLatitude());
        live.observeForever(observer);
        // Delivery runs on the main looper, so nothing reaches seen until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 47.0, 2_000L));
        shadowOf(Looper.getMainLooper()).idle();
        // After removal the looper is idled again with a newer fix at 48, which gives that fix a
        // chance to arrive and so makes its absence meaningful.
        live.removeObserver(observer);
        shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 48.0, 3_000L));
        shadowOf(Looper.getMainLooper()).idle();

        // The expected list holds 46 from the fix seen before observing and 47 from the update
        // while observed, with nothing for 48.
        assertEquals(List.of(46.0, 47.0), seen);
    }

    /**
     * With no photo the avatar is a letter: the display name's first, the name's only when the
     * display name is null, and '?' for an empty display name.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void letterAvatarTakesNameOnlyForNullDisplayName() {
        Bitmap byName = avatar(null, "Zed");
        // A null display name with the name "Zed" must draw Z, the same image as the display name
        // "Zoe", even though that member's name is "Ann".
        assertTrue(byName.sameAs(avatar("Zoe", "Ann")));
        // An empty display name does not fall back to the name, so it draws something other than
        // Z.
        assertFalse(byName.sameAs(avatar("", "Zed")));
        // The empty display name draws the same image as the display name "?".
        assertTrue(avatar("", "Zed").sameAs(avatar("?", "Ann")));
    }

    /**
     * Loads the avatar into a fresh ImageView reached through a WeakReference, then renders its
     * drawable at the drawable's intrinsic size into an ARGB_8888 bitmap. createBitmap throws when
     * that size is zero or negative, so the drawable must report a real size.
     */
    private static Bitmap avatar(String displayName, String name) {
        Application app = RuntimeEnvironment.getApplication();
        Member member = new Member();
        member.setDisplayName(displayName);
        member.setName(name);
        ImageView view = new ImageView(app);
        AvatarLoader.loadAvatar(member, new WeakReference<>(view), app);
        Drawable drawable = view.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // A drawable's bounds start out empty, so they are set to the bitmap's size before
        // drawing.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Every fix uses longitude 7.0, so the fixes differ only in latitude, and the callers give
     * them rising times.
     */
    private static Location location(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(7.0);
        location.setTime(time);
        return location;
    }
}
