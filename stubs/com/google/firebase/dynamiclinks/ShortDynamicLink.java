// Stand-in for Firebase Dynamic Links' ShortDynamicLink. No link service stands behind it, so the
// "short" link is the long link built from the parameters.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();
}
