/*
 * Exercises StartActivity under Robolectric: the gallery's order and thumbnails, the edit flow
 * that sends an edit intent for result and shows a result fragment, the store links, and the
 * result screen's share, back and home controls. Photos are added to a temporary folder before
 * start builds, shows and settles the activity. Buttons are found by walking the window's view
 * tree for their label, and fragments by type across all of the activity's fragments. Editor
 * answers are given with receiveResult on the intent the activity sent, followed by idling the
 * main looper.
 */
package com.lorvivia.collageeditor;

import static com.lorvivia.TestSupport.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.lorvivia.TestSupport;
import com.lorvivia.collageeditor.picker.CameraHost;
import com.lorvivia.socphotoeff.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.time.Duration;

/** The start screen: the gallery, the photo editor, the store links and the editor's result screen. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * A new folder for each test holds its photos; TemporaryFolder deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    @Test
    public void galleryListsNewestFirstAndTapStartsEditor() throws Exception {
        File dir = tmp.newFolder("photos");
        // Green has the highest order value and red the lowest, so the order in which photos are
        // added differs from the expected gallery order.
        Uri red = TestSupport.addPhoto(dir, "red", Color.RED, 300, 200, 1000);
        Uri green = TestSupport.addPhoto(dir, "green", Color.GREEN, 300, 200, 3000);
        Uri blue = TestSupport.addPhoto(dir, "blue", Color.BLUE, 300, 200, 2000);
        StartActivity activity = start();
        AdapterView<?> gallery = gallery(activity);

        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals(green, gallery.getAdapter().getItem(0));
        assertEquals(blue, gallery.getAdapter().getItem(1));
        assertEquals(red, gallery.getAdapter().getItem(2));
        // The centred first thumbnail shows the newest photo, once its fade-in has run.
        TestSupport.draw(gallery);
        // One second of main-looper time lets the thumbnail's fade-in finish before its pixels are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap shown = TestSupport.draw(gallery.getChildAt(0));
        assertColor(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        TestSupport.tapItem(gallery, 1);
        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AdobeImageIntent.ACTION_EDIT, sent.intent.getAction());
        assertEquals(blue, sent.intent.getData());
        // Tapping item 1, which is blue, starts the editor for result with request code 1.
        assertEquals(1, sent.requestCode);
    }

    @Test
    public void editPhotoButtonPicksEditsAndShowsResult() throws Exception {
        Uri photo = TestSupport.addPhoto(tmp.newFolder("photos"), "red", Color.RED, 300, 200, 1000);
        StartActivity activity = start();
        click(activity, "Edit photo");
        TestSupport.pick(activity, 1);

        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AdobeImageIntent.ACTION_EDIT, sent.intent.getAction());
        assertEquals(photo, sent.intent.getData());
        Uri output = sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File outFile = new File(output.getPath());
        // The output goes in a folder named PhotoEditor, under a .jpg name.
        assertEquals("PhotoEditor", outFile.getParentFile().getName());
        assertTrue(outFile.getName().endsWith(".jpg"));

        // The editor writes the edited photo at the output, registered in the media store, and answers.
        TestSupport.addPhoto(outFile.getParentFile(), outFile.getName().replace(".jpg", ""), Color.BLUE, 300, 200, 1000);
        // Taken before the answer, so a DATE_TAKEN at or after it shows that the saved photo's row
        // was restamped when the result arrived; addPhoto gave it 1000.
        long before = System.currentTimeMillis();
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_STREAM, output).putExtra("bitmap-changed", true));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(find(activity, CameraHost.class));
        StartActivity.EditorResultFragment result = find(activity, StartActivity.EditorResultFragment.class);
        Bitmap shown = TestSupport.draw(result.getView().findViewById(R.id.image_saved_image));
        assertColor(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATE_TAKEN}, "_data = ?", new String[]{outFile.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getLong(0) >= before);
        }
    }

    @Test
    public void rateAndMoreAppsOpenTheStore() throws Exception {
        StartActivity activity = start();
        click(activity, "Rate");
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.lorvivia.socphotoeff"), rate.getData());
        click(activity, "More apps");
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(Uri.parse("market://search?q=pub:Example%20Studio"), more.getData());

        // With no store app, both buttons leave the start screen as it was.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, "Rate");
        click(activity, "More apps");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resultScreenSharesAndBackAndHomeCloseIt() throws Exception {
        File dir = tmp.newFolder("photos");
        TestSupport.addPhoto(dir, "red", Color.RED, 300, 200, 1000);
        StartActivity activity = start();
        // A file URI to the added photo serves as the edited result in every answer below.
        Uri edited = Uri.fromFile(new File(dir, "red.jpg"));
        // An answer without a changed bitmap shows no result screen.
        TestSupport.tapItem(gallery(activity), 0);
        // This answer carries EXTRA_STREAM but no bitmap-changed extra.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_STREAM, edited));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(activity, StartActivity.EditorResultFragment.class));

        View screen = showResult(activity, edited);
        screen.findViewById(R.id.image_saved_share_button).performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND of the JPEG stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(edited, share.getParcelableExtra(Intent.EXTRA_STREAM));

        screen.findViewById(R.id.button_top_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(activity, StartActivity.EditorResultFragment.class));
        assertFalse(activity.isFinishing());

        // A second result screen is opened to test the home button.
        showResult(activity, edited).findViewById(R.id.button_top_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(activity, StartActivity.EditorResultFragment.class));
        assertFalse(activity.isFinishing());
        // With nothing open, back leaves the start screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Taps the gallery's first photo and answers the editor with edited; returns the result screen. */
    private static View showResult(StartActivity activity, Uri edited) {
        TestSupport.tapItem(gallery(activity), 0);
        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_STREAM, edited).putExtra("bitmap-changed", true));
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity, StartActivity.EditorResultFragment.class).getView();
    }

    private static StartActivity start() throws InterruptedException {
        // setup runs the create, start and resume steps, and visible attaches the window so views
        // lay out and draw. TestSupport.settle then runs before the activity is returned.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().visible().get();
        TestSupport.settle();
        return activity;
    }

    private static AdapterView<?> gallery(StartActivity activity) {
        // The gallery is the first child of the container with id start_image_gallery.
        return (AdapterView<?>) ((ViewGroup) activity.findViewById(R.id.start_image_gallery)).getChildAt(0);
    }

    private static <T extends Fragment> T find(StartActivity activity, Class<T> type) {
        // Returns the first fragment of the given type, or null if none is present; tests use null
        // to show a screen has closed.
        for (Fragment fragment : TestSupport.allFragments(activity)) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Clicks the button labelled text, as a user taps it. */
    private static void click(Activity activity, String text) {
        View button = findButton(activity.getWindow().getDecorView(), text);
        // The label is the failure message, so a missing button names itself.
        assertNotNull(text, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findButton(View view, String text) {
        // contentEquals compares the label with getText's CharSequence. The search is depth-first
        // and returns the first match in child order.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ++ii) {
                View found = findButton(((ViewGroup) view).getChildAt(ii), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when neither this view nor any descendant is a Button with the label.
        return null;
    }

}
