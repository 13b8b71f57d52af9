/*
 * Models a weighted boundary of a layout cell that can link to neighbouring edges and hold a knob
 * view. The Inset and Outset subclasses mark inner and outer edges.
 */
package com.lorvivia.collageeditor.geometry;

import android.widget.ImageView;

public abstract class Edge {
    /**
     * Shared sentinels that Layout.fits compares by identity: START and ORIGIN weigh 0, while END
     * and FULL weigh 1.
     */
    public static final Edge START = new Inset(0), END = new Inset(1), FULL = new Outset(1), ORIGIN = new  Outset(0);

    public Edge previous, next;
    public float weight;
    public Layout layout;
    public ImageView knob;
    public Edge(float weight) {
        this.weight = weight;
    }

    public static class Inset extends Edge{
        public Inset(float weight) {
            super(weight);
        }
    }

    public static class Outset extends Edge{
        public Outset(float weight) {
            super(weight);
        }
    }

}
