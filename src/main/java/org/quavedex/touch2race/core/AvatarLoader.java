package org.quavedex.touch2race.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import app.racetime.R;

import com.bumptech.glide.b_2;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.j_2;

import f.a.a.a_2;

import java.lang.ref.WeakReference;

import org.quavedex.touch2race.model.Member;
import org.quavedex.touch2race.model.Racer;

/**
 * Shows a member's photo in an ImageView, or a letter placeholder when there is no photo URL or
 * the load fails.
 */
public class AvatarLoader {

    // letter drawable showing the first character of the member's name
    private static Drawable createPlaceholder(Member member, int height, int width) {
        // Only a null display name falls back to the name; an empty one leaves the '?' letter.
        String displayName = member.getDisplayName();
        if (displayName == null) {
            displayName = member.getName();
        }
        char letter = '?';
        if (!TextUtils.isEmpty(displayName)) {
            letter = displayName.charAt(0);
        }

        a_2.d_2 builder = a_2.a().d();
        builder.c(height);
        builder.e(width);
        builder.f(Typeface.MONOSPACE);

        return builder.a().b(String.valueOf(letter), Color.RED);
    }

    /**
     * Only the name and photo URL are carried over from the racer.
     */
    public static void loadMember(final Racer member, final WeakReference<ImageView> holderRef, final Context context) {
        Member wrapper = new Member();
        wrapper.setName(member.getName());
        wrapper.setPhotoUrl(member.getPhotoUrl());
        loadAvatar(wrapper, holderRef, context);
    }

    public static void loadAvatar(final Member member, final WeakReference<ImageView> imageRef, final Context context) {
        // Does nothing once the view has been collected.
        if (imageRef.get() != null) {
            int dimensionHeight = context.getResources().getDimensionPixelSize(R.dimen.avatar_height);
            int dimensionWidth = context.getResources().getDimensionPixelSize(R.dimen.avatar_width);

            String imageUrl = member.getPhotoUrl();
            // A null or empty URL draws the placeholder at once, with no network load.
            if (TextUtils.isEmpty(imageUrl)) {
                Drawable drawable = createPlaceholder(member, dimensionWidth, dimensionHeight);
                imageRef.get().setImageDrawable(drawable);
            } else {
                com.bumptech.glide.p.f_2 options = com.bumptech.glide.p.f_2.t0(j_2.c)
                        .d()
                        .a0(dimensionWidth, dimensionHeight);

                try {
                    b_2.t(context)
                        .s(imageUrl)
                        .a(options)
                        .F0(new com.bumptech.glide.p.e_2<Drawable>() {
                            @Override
                            public boolean b(GlideException e, Object model, com.bumptech.glide.p.j.h_2<Drawable> target, boolean isFirstResource) {
                                Drawable drawable = createPlaceholder(member, imageRef.get().getHeight(), imageRef.get().getHeight());
                                imageRef.get().setImageDrawable(drawable);

                                // Returning true marks the failure as handled here, so the letter
                                // placeholder is what stays in the view.
                                return true;
                            }

                            @Override
                            public boolean a(Drawable resource, Object model, com.bumptech.glide.p.j.h_2<Drawable> target, com.bumptech.glide.load.a_2 dataSource, boolean isFirstResource) {
                                // Returning false leaves it to the library to put the loaded
                                // drawable into the view.
                                return false;
                            }
                        })
                        .D0(imageRef.get());
                } catch (IllegalArgumentException e) {
                    // Reported and swallowed, so a load that cannot start leaves the view as it
                    // was instead of crashing the caller.
                    CrashReporter.reportError(e);
                }
            }
        }
    }

}
