// Stand-in for the Adobe Creative SDK's AdobeImageIntent: not served by any registry. Its Builder
// makes the Intent that starts the outside photo editor: the source image as the data, the output
// uri and the options as extras. The editor itself is not part of the stand-in; whoever plays it
// answers with RESULT_OK, Intent.EXTRA_STREAM and the boolean extra "bitmap-changed".
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

public class AdobeImageIntent {

    public static final String ACTION_EDIT = "com.adobe.creativesdk.aviary.EDIT";

    public static class Builder {

        private final Intent intent = new Intent(ACTION_EDIT);

        /**
         * The context is ignored, so the Intent carries only its action, where the SDK's builder
         * aims it at its own editor activity.
         */
        public Builder(Context context) {
        }

        public Builder setData(Uri source) {
            intent.setData(source);
            return this;
        }

        public Builder withOutput(Uri output) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat format) {
            intent.putExtra("output-format", format.name());
            return this;
        }

        public Builder withOutputSize(MegaPixels size) {
            intent.putExtra("output-size", size.name());
            return this;
        }

        public Builder withOutputQuality(int quality) {
            intent.putExtra("output-quality", quality);
            return this;
        }

        public Builder saveWithNoChanges(boolean save) {
            intent.putExtra("save-with-no-changes", save);
            return this;
        }

        public Builder withPreviewSize(int size) {
            intent.putExtra("preview-size", size);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
