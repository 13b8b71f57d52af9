package com.lorvivia.sticker.gallery;

/**
 * Asset path of one sticker plus its grid selection flag.
 */
public class StickerItem {
    boolean selected;
    String name;

    public StickerItem(String name) {
        this.name = name;
    }
}
