package com.lorvivia.collageeditor.geometry;

/**
 * Plain mutable holder: the constructor copies each argument into the field of the same name.
 */
public class ImageSlot {
    public int startIndex;
    public String title;
    public int level;
    public String description;
    public int count;

    public ImageSlot(int startIndex, String title, int level, String description, int count){
        this.startIndex = startIndex;
        this.title = title;
        this.level = level;
        this.description = description;
        this.count = count;
    }
}
