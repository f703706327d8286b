// Stand-in for Firebase Dynamic Links (not served here): the built link handed to the app.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Only getShortLink here; the library's interface also has getPreviewLink and getWarnings.
 */
public interface ShortDynamicLink {
    Uri getShortLink();
}
