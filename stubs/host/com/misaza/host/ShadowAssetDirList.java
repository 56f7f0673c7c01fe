// Host-side stand-in (test side only) for a Robolectric 4.18.1 deviation: its transliterated
// ApkAssets.ForEachFile lists every file below an asset folder ("Circles/blue.png") where Android's
// AssetManager.list gives the folder's direct children ("Circles"). This shadow keeps Robolectric's
// own AssetManager shadow and folds its listing to the direct children, as a device lists them.
package com.misaza.host;

import android.content.res.AssetManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE, isInAndroidSdk = false)
public class ShadowAssetDirList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null) {
            return null;
        }
        // Files sharing a folder fold to that folder once, in the order the full listing first
        // names it.
        LinkedHashSet<String> children = new LinkedHashSet<>();
        for (String name : all) {
            int slash = name.indexOf('/');
            children.add(slash < 0 ? name : name.substring(0, slash));
        }
        return children.toArray(new String[0]);
    }
}
