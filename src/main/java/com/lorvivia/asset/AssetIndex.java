/*
 * Reads the newline-separated list in the "assets.index" asset once, in the constructor, and keeps
 * it as an immutable in-memory list. listChildren answers directory-style queries by filtering
 * that list and never reads the asset store again. If the asset cannot be opened, the error is
 * printed and the index stays empty.
 */
package com.lorvivia.asset;

import android.content.ContextWrapper;

import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public final class AssetIndex {

    private final ImmutableList<String> entries;

    public AssetIndex(ContextWrapper ctx) {
        Scanner scanner = null;
        InputStream is = null;
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        try {
            is = ctx.getAssets().open( "assets.index" );
            scanner = new Scanner( new BufferedInputStream( is ) );
            while ( scanner.hasNextLine() ) {
                builder.add( scanner.nextLine() );
            }
            // Closing and nulling here stops the finally block from closing the streams a second
            // time.
            scanner.close();
            is.close();
            scanner = null;
            is = null;
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            if ( scanner != null ) {
                scanner.close();
            }
            if ( is != null ) {
                try {
                    is.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
        entries = builder.build();
    }

    public String[] listChildren(String path) {
        List<String> children = new LinkedList<String>();
        // Dropping one trailing separator makes "a/" and "a" return the same children.
        if ( path.endsWith( File.separator ) ) {
            path = path.substring( 0, path.length() - 1 );
        }

        for ( String str : entries ) {
            // With path "a", "a/b" is kept, "a/b/c" is dropped because its remainder "/b/c" holds
            // a second separator, and "ab" is dropped because its remainder does not start with
            // one. Full entries are returned in index order.
            if ( str.startsWith( path ) && !str.equals( path ) ) {
                String left = str.substring( path.length() );
                if ( left.charAt( 0 ) == File.separatorChar ) {
                    if ( left.indexOf( File.separator, 1 ) == -1 ) {
                        children.add( str );
                    }
                }
            }
        }

        return children.toArray( new String[children.size()] );
    }
}
