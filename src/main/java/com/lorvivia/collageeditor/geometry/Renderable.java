/*
 * Empty marker interface, implemented by Layout and ImageShape.
 */
package com.lorvivia.collageeditor.geometry;

public interface Renderable {
}
