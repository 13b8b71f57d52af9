/*
 * Stores JPEGs and registers them with the MediaStore, lists image albums, and decodes images at a
 * bounded pixel count. saveImage writes the file and then hands its path to insertImage for the
 * MediaStore row. decodeSampled opens its source through openStream, reads dimensions first,
 * decodes at a reduced sample size, resizes to the pixel budget, and finally applies the EXIF
 * orientation through rotateBitmap. getInstance hands out a single shared instance.
 */
package com.lorvivia.asset;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.lorvivia.collageeditor.geometry.ImageSlot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {

    private static ImageUtils instance = null;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static ImageUtils getInstance() {
        if ( instance == null ) {
            instance = new ImageUtils();
        }
        return instance;
    }

    /**
     * Writes to path/name and creates missing directories first. Bytes are written only when
     * createNewFile reports a new file, so an existing file is left as it is. A non-null source is
     * compressed as JPEG at quality 75; otherwise jpegData is written raw. Any I/O error returns
     * null, and otherwise the result is insertImage's URI.
     */
    public Uri saveImage(ContentResolver cr, String title, long dateTaken, String path,
                         String name, Bitmap source, byte[] jpegData) {

        String dstPath = path + "/" + name;

        OutputStream outputStream = null;
        try {
            File dir = new File( path );
            if ( !dir.exists() ) {
                dir.mkdirs();
            }
            File dstFile = new File( path, name );
            if ( dstFile.createNewFile() ) {
                outputStream = new FileOutputStream( dstFile );
                if ( source != null ) {
                    source.compress( Bitmap.CompressFormat.JPEG, 75, outputStream );
                } else {
                    outputStream.write( jpegData );
                }
            }
        } catch ( FileNotFoundException e ) {
            return null;
        } catch ( IOException e ) {
            return null;
        } finally {
            if ( outputStream != null ) {
                try {
                    outputStream.close();
                } catch ( Throwable t ) {
                }
            }
        }

        return insertImage( cr, title, dateTaken, name, dstPath );
    }

    /**
     * Registers an existing file by its absolute path in DATA, always with MIME type image/jpeg.
     * The URI returned is whatever the resolver's insert gives.
     */
    public Uri insertImage(ContentResolver cr, String title, long dateTaken, String name, String path) {
        ContentValues values = new ContentValues( 7 );
        values.put( MediaStore.Images.Media.TITLE, title );
        values.put( MediaStore.Images.Media.DISPLAY_NAME, name );
        values.put( MediaStore.Images.Media.DATE_TAKEN, dateTaken );
        values.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
        values.put( MediaStore.Images.Media.DATA, path );

        return cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
    }

    /**
     * The selection closes the parenthesized WHERE clause the provider builds around it and
     * appends GROUP BY bucket_id. Each row is then one album with its image count, and the _ID and
     * DATA columns come from one row of that group.
     */
    public List<ImageSlot> listImageBuckets(Context ctx) {
        Cursor cursor = ctx.getContentResolver()
                .query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.MediaColumns._ID,
                                MediaStore.MediaColumns.DATA,
                                MediaStore.Images.ImageColumns.BUCKET_ID,
                                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                "COUNT(1) AS count"
                        },
                        "0==0) GROUP BY (bucket_id",
                        null,
                        MediaStore.Images.ImageColumns.DATE_MODIFIED
                );
        // Returns null when the query gives no cursor, and an empty list when the cursor has no
        // rows.
        List<ImageSlot> buckets = null;
        if ( cursor != null ) {
            buckets = new ArrayList<ImageSlot>( cursor.getCount() );

            if ( cursor.moveToFirst() ) {
                do {
                    buckets.add(
                            new ImageSlot(
                                    cursor.getInt( cursor.getColumnIndex( MediaStore.MediaColumns._ID ) ),
                                    cursor.getString( cursor.getColumnIndex( MediaStore.MediaColumns.DATA ) ),
                                    cursor.getInt( cursor.getColumnIndex( MediaStore.Images.ImageColumns.BUCKET_ID ) ),
                                    cursor.getString( cursor.getColumnIndex( MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME ) ),
                                    cursor.getInt( cursor.getColumnIndex( "count" ) )
                            )
                    );
                } while ( cursor.moveToNext() );
            }

            cursor.close();
        }

        return buckets;
    }

    /**
     * Content URIs go through the resolver; any other scheme is read as a plain file at the URI's
     * path.
     */
    private InputStream openStream(Context ctx, Uri uri) throws FileNotFoundException {
        if ( ContentResolver.SCHEME_CONTENT.equals( uri.getScheme() ) ) {
            return ctx.getContentResolver().openInputStream( uri );
        } else {
            return new FileInputStream( uri.getPath() );
        }
    }

    public Bitmap decodeSampled(Context ctx, Uri uri, int divisor) {
        // The divisor shrinks the budget added on top of 460800 pixels, so divisor 1 allows
        // 921600. A divisor of zero throws ArithmeticException, which is not caught here.
        final int limit = 460800 / divisor;
        Bitmap decodedBitmap;

        try {
            // With divisor 2, limit is 230400 and maxPixels is 691200.
            int maxPixels = 460800 + limit;
            InputStream input = openStream( ctx, uri );

            BitmapFactory.Options option = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight and allocates no pixels. It uses
            // up the stream, so the stream is reopened before the real decode.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeStream( input, null, option );
            input.close();

            int scale = 1;
            double w = option.outWidth;
            double h = option.outHeight;
            // Finds the smallest scale with w*h/scale² <= maxPixels. A 4000x3000 image at
            // maxPixels 691200 gives scale 5.
            for ( double a = w * h * (1.0d / Math.pow( scale, 2 )); a > maxPixels; a = w * h * (1.0d / Math.pow( scale, 2 )) ) {
                scale++;
            }

            input = openStream( ctx, uri );
            if ( scale > 1 ) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // scale - 1 is the last factor still above maxPixels, and BitmapFactory rounds
                // inSampleSize down to a power of two. The sampled bitmap therefore stays above
                // the target, and the resize below only shrinks it. In the example, 4 gives
                // 1000x750.
                options.inSampleSize = scale - 1;
                Bitmap scaledBitmap = BitmapFactory.decodeStream( input, null, options );

                w = scaledBitmap.getWidth();
                h = scaledBitmap.getHeight();
                double aspect = w / h;
                // Fits the area to maxPixels at the same aspect: 1000x750 becomes 960x720 =
                // 691200.
                double newHeight = Math.sqrt( maxPixels / aspect );

                decodedBitmap = Bitmap.createScaledBitmap( scaledBitmap,
                        (int) (newHeight / h * w), (int) newHeight, true );

                // The intermediate bitmap is released at once because only the resized copy is
                // returned.
                scaledBitmap.recycle();
                // 提醒 android 清理内存
                System.gc();
            } else {
                // Images already within maxPixels are decoded at full size with no resize.
                decodedBitmap = BitmapFactory.decodeStream( input );
            }
            input.close();

            int orientation = 0;
            InputStream is = null;
            // Any failure reading orientation leaves the bitmap unrotated rather than failing the
            // decode. The stream is closed either way.
            try {
                is = "file".equals( uri.getScheme() ) ? new FileInputStream( new File( uri.getPath() ) ) :
                        ctx.getContentResolver().openInputStream( uri );
                orientation = ImageMetadataReader.readMetadata( is ).getFirstDirectoryOfType( ExifIFD0Directory.class ).getInt( ExifIFD0Directory.TAG_ORIENTATION );
                decodedBitmap = rotateBitmap( decodedBitmap, orientation );
            } catch ( Exception e ) {
                e.printStackTrace( System.err );
            } finally {
                if ( is != null ) try { is.close(); } catch ( IOException e ) { e.printStackTrace( System.err ); }
            }
        } catch ( IOException e ) {
            // A failure opening or closing the image streams makes the method return null.
            e.printStackTrace( System.err );
            decodedBitmap = null;
        }
        return decodedBitmap;
    }

    /**
     * Maps an EXIF orientation code to a matrix and returns a transformed copy. The normal
     * orientation and any unknown code return the input itself. On success the input is recycled,
     * so callers must use only the result. If memory runs out, the result is null and the input is
     * left intact.
     */
    public Bitmap rotateBitmap(Bitmap input, int orientation) {
        Bitmap result = input;

        Matrix matrix = new Matrix();
        switch ( orientation ) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale( -1, 1 );
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate( 180 );
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate( 180 );
                matrix.postScale( -1, 1 );
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is a 90-degree rotation followed by a horizontal mirror, and
                // transverse below is the same with -90 degrees.
                matrix.setRotate( 90 );
                matrix.postScale( -1, 1 );
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate( 90 );
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate( -90 );
                matrix.postScale( -1, 1 );
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate( -90 );
                break;
            default:
                return result;
        }

        // createBitmap applies the matrix and returns a new bitmap sized to the transformed
        // bounds, so 90-degree turns swap width and height.
        try {
            result = Bitmap.createBitmap( input,
                    0, 0, input.getWidth(), input.getHeight(), matrix, true );
            input.recycle();
        } catch ( OutOfMemoryError e ) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
