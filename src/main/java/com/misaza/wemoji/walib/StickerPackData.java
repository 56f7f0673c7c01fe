/*
 * Holds the fields of a pack's data file. Gson maps the file by field name, so renaming a field
 * changes the file format. The constructor sets the five values every pack needs, the rest start
 * at defaults, and resetMetadata moves the version on.
 */
package com.misaza.wemoji.walib;

/**
 * The data file in each pack folder (written with Gson): its field names are the on-disk and
 * shared-zip format. The stickers themselves are the .webp files beside it.
 */
public class StickerPackData {
    String identifier;
    String name;
    String publisher;
    String trayImageFile;
    /**
     * Optional links default to empty strings rather than null.
     */
    String publisherEmail = "";
    String publisherWebsite = "";
    String privacyPolicyWebsite = "";
    String licenseAgreementWebsite = "";
    int imageDataVersion = 1;
    boolean avoidCache = false;
    boolean animatedStickerPack;

    public StickerPackData(String identifier, String name, String publisher, String trayImageFile, boolean animatedStickerPack) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.animatedStickerPack = animatedStickerPack;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setTrayImageFile(String trayImageFile) {
        this.trayImageFile = trayImageFile;
    }

    /** A new image data version makes WhatsApp read the pack's images again. */
    public void resetMetadata() {
        // Each call raises the version by one, for example from 1 to 2, and clears avoidCache.
        imageDataVersion++;
        avoidCache = false;
    }
}
