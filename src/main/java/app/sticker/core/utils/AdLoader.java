package app.sticker.core.utils;

/** The same loader as app.core.common.stickers.AdLoader, under the name the editor imports. */
public class AdLoader extends app.core.common.stickers.AdLoader {
}
