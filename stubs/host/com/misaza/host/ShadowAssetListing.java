// Host stand-in for the asset folder listing of android.content.res.AssetManager.list(String) on SDK 35.
// Robolectric 4.18.1's binary-resources AssetManager (ShadowArscAssetManager14 -> CppApkAssets.ForEachFile)
// reports every file below the folder with its nested path ("fonts" -> "@Pack 1/Bangers.ttf", ...) when the apk
// has no directory entries (aapt writes none); Android lists the folder's own entries ("@Pack 1", ...). This
// shadow keeps Robolectric's AssetManager and only cuts each listed name at its first '/', without duplicates.
// Used by the tests that list asset folders (@Config(shadows = ...)); it may be registered in robolectric.properties.
package com.misaza.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = AssetManager.class, minSdk = 35, isInAndroidSdk = false)
public class ShadowAssetListing extends ShadowArscAssetManager14 {

    @Implementation(minSdk = 35)
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String name : names) {
            int slash = name.indexOf('/');
            entries.add(slash < 0 ? name : name.substring(0, slash));
        }
        return entries.toArray(new String[0]);
    }
}
