/*
 * Walks a string of SVG path data one token at a time. pos is public, so a caller can look at the
 * character there, step past it with advance, then read that command's numbers and flags in order.
 */
package com.lorvivia.collageeditor.utils;

/**
 * Reads numbers and arc flags from SVG path data, starting at pos.
 */
public class PathScanner {
    private static final String DIGITS = "0123456789";
    private final String data;
    public int pos;

    public PathScanner(String data, int pos) {
        this.data = data;
        this.pos = pos;
    }

    public void advance() {
        pos++;
    }

    // Steps over one character of chars, if the next character is one.
    private boolean skip(String chars) {
        if (pos < data.length() && chars.indexOf(data.charAt(pos)) >= 0) {
            pos++;
            return true;
        }
        return false;
    }

    public void skipSeparators() {
        while (skip(" \t\r\n\f,")) ;
    }

    // A number ends where the next one can start, so "10-5" reads as 10, -5 and ".5.5" as .5, .5.
    public float readFloat() {
        skipSeparators();
        int start = pos;
        skip("+-");
        while (skip(DIGITS)) ;
        if (skip(".")) {
            while (skip(DIGITS)) ;
        }
        if (skip("eE")) {
            skip("+-");
            while (skip(DIGITS)) ;
        }
        // With no digits between separators the substring is empty or only a sign, and
        // Float.parseFloat rejects it with NumberFormatException.
        return Float.parseFloat(data.substring(start, pos));
    }

    // An arc flag is a single '0' or '1', so the next number may follow it directly.
    public int readFlag() {
        skipSeparators();
        // Returns the character's offset from '0', so '1' gives 1, and consumes exactly that one
        // character.
        return data.charAt(pos++) - '0';
    }
}
