/*
 * Plain data holder for one image: id, path, bucket id and name, and a count, all public and set
 * by the constructor.
 */
package com.lorvivia.collageeditor.geometry;

public class ImageSlot {
    public int id;
    public String path;
    public int bucketId;
    public String bucketName;
    public int count;

    public ImageSlot(int id, String path, int bucketId, String bucketName, int count){
        this.id = id;
        this.path = path;
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.count = count;
    }
}
