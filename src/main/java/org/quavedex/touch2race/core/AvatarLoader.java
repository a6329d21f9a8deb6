/*
 * Shows a member's avatar in an ImageView that is held by a weak reference, so the loader never
 * keeps the view alive. If there is no photo URL, a round letter drawable is drawn at once.
 * Otherwise Glide loads the image, crops it to a circle and sizes it to the avatar dimension
 * resources. If that load fails, the same letter drawable replaces it. Racers are first copied
 * into a Member so both kinds share this one path.
 */
package org.quavedex.touch2race.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import app.racetime.R;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;

import org.quavedex.touch2race.model.Member;
import org.quavedex.touch2race.model.Racer;

public class AvatarLoader {

    // letter drawable showing the first character of the member's name
    private static Drawable createPlaceholder(Member member, int height, int width) {
        String displayName = member.getDisplayName();
        if (displayName == null) {
            displayName = member.getName();
        }
        char letter = '?';
        if (!TextUtils.isEmpty(displayName)) {
            letter = displayName.charAt(0);
        }

        TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
        builder.height(height);
        builder.width(width);
        builder.useFont(Typeface.MONOSPACE);

        return builder.endConfig().buildRound(String.valueOf(letter), Color.RED);
    }

    /**
     * Only the name and photo URL are copied into the temporary Member, so the letter drawable is
     * built from those two fields.
     */
    public static void loadMember(final Racer racer, final WeakReference<ImageView> holderRef, final Context context) {
        Member wrapper = new Member();
        wrapper.setName(racer.getName());
        wrapper.setPhotoUrl(racer.getPhotoUrl());
        loadAvatar(wrapper, holderRef, context);
    }

    /**
     * Does nothing if the view has already been collected. Both size values come from dimension
     * resources, so the placeholder and the Glide result share one size.
     */
    public static void loadAvatar(final Member member, final WeakReference<ImageView> imageRef, final Context context) {
        if (imageRef.get() != null) {
            int dimensionHeight = context.getResources().getDimensionPixelSize(R.dimen.avatar_height);
            int dimensionWidth = context.getResources().getDimensionPixelSize(R.dimen.avatar_width);

            String imageUrl = member.getPhotoUrl();
            if (TextUtils.isEmpty(imageUrl)) {
                Drawable drawable = createPlaceholder(member, dimensionHeight, dimensionWidth);
                imageRef.get().setImageDrawable(drawable);
            } else {
                // DATA caches the original downloaded bytes on disk, not the transformed bitmap.
                // override() makes Glide decode at the avatar size, not the view's measured size.
                RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                        .circleCrop()
                        .override(dimensionWidth, dimensionHeight);

                try {
                    Glide.with(context)
                        .load(imageUrl)
                        .apply(options)
                        .listener(new RequestListener<Drawable>() {
                            // Returning true tells Glide the failure is handled, so it sets no
                            // error drawable of its own over the placeholder. This placeholder is
                            // sized from the view's current height and width, not the dimension
                            // resources.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The view may be gone by now; then there is nothing to draw into.
                                ImageView view = imageRef.get();
                                if (view == null) return true;
                                Drawable drawable = createPlaceholder(member, view.getHeight(), view.getWidth());
                                view.setImageDrawable(drawable);

                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide put the loaded drawable into the
                                // target as usual.
                                return false;
                            }
                        })
                        .into(imageRef.get());
                } catch (IllegalArgumentException e) {
                    CrashReporter.reportError(e);
                }
            }
        }
    }

}
