package com.lorvivia.collageeditor.geometry;

public class Layout implements Renderable {
    public Edge topEdge, bottomEdge, leftEdge, rightEdge;
    public float topMargin, bottomMargin, leftMargin, rightMargin;


    /**
     * Tests if an image of the given dimensions would fit
     * @param width the width of the image
     * @param height the height of the image
     * @param overflow margin factor relative to the larger dimension
     * @return Boolean true if the image fits
     */
    public Boolean fits(float width, float height, float overflow) {
        // Example: width 200, height 100, overflow 0.1 gives margin 20, and a top edge of weight
        // 0.5 gives topMargin 60.
        float margin = overflow * Math.max(width, height);
        // Edges are compared by identity, so only the shared constants take the full margin.
        topMargin = topEdge == Edge.ORIGIN ? margin:topEdge.weight * height + margin / 2;
        bottomMargin = bottomEdge == Edge.FULL ? margin: (1 - bottomEdge.weight) * height + margin / 2;
        leftMargin = leftEdge == Edge.START ? margin: leftEdge.weight * width + margin / 2;
        rightMargin = rightEdge == Edge.END ? margin: (1 - rightEdge.weight) * width + margin / 2;

        // The four margin fields are overwritten even when this returns false.
        return width - leftMargin - rightMargin >= 0 && height - topMargin - bottomMargin >= 0;
    }
}
