/*
 * Lets the user pick a typeface for the parent TextMenuFragment's text sticker from a pager that
 * shows four fonts per page, in two rows of two. It also adds fonts downloaded from a font site
 * shown in an embedded WebView. fontNames holds the sorted bundled asset fonts followed by the
 * files in the app's private fonts directory. A font's index in that list is the tag on its view
 * and the key that getFontTypeface resolves. The download flow goes in order: the download button
 * opens the site, and injected scripts restyle it. The confirm button then triggers the site's own
 * download, and the DownloadListener enqueues it with DownloadManager. Finally DownloadReceiver
 * opens the finished zip, asks which fonts to keep, extracts them and refreshes the pager.
 */
package com.lorvivia.sticker.textsticker;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvivia.asset.AssetIndex;
import com.lorvivia.collageeditor.BackHandler;
import com.lorvivia.socphotoeff.R;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.viewpagerindicator.PageIndicator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TextFontFragment extends Fragment implements BackHandler {
    /**
     * Only pages on this host are kept: the download button loads it over HTTPS, and
     * onPageFinished goes back from any other host.
     */
    private final String googleFontsHost = "fonts.google.com";
    private TextMenuFragment host;
    private PageIndicator pageIndicator;
    private LinearLayout downloadLayout;
    private WebView webView;
    /**
     * Sorted asset paths. Indices in fontNames below this array's length are bundled fonts loaded
     * from assets; higher indices are files in fontDir.
     */
    private String[] bundledFonts;
    /**
     * Rebuilt by loadBundledFonts. Its size drives the page count, and its order fixes every font
     * index.
     */
    private List<String> fontNames = new ArrayList<String>();
    /**
     * Pulls a display label from a font path. It skips leading lowercase letters, digits and
     * slashes, then captures up to the next dot, so fonts/Roboto-Regular.ttf yields
     * Roboto-Regular.
     */
    Pattern fontNamePattern = Pattern.compile("[0-9a-z/]*\\.*(.*?)\\.");
    private File fontDir;
    private ProgressWheel progressWheel;
    private DownloadReceiver downloadReceiver;
    DownloadManager downloadManager;
    /**
     * Id returned by enqueue. The receiver filters the shared downloadQuery by this id, so only
     * the most recently enqueued download is examined.
     */
    private long downloadId;
    DownloadManager.Query downloadQuery;
    /**
     * Set when the confirm script is sent and cleared when the finished download is found. Page
     * loads in between therefore leave the progress wheel spinning.
     */
    private boolean confirmed;
    /**
     * The one font view shown as selected; fontClickListener deselects it before marking the next
     * one.
     */
    private View selectedFontView;
    private FontPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Downloaded fonts live in the app's private files directory under fonts; loadBundledFonts
        // creates the directory if it is absent.
        fontDir = new File(getContext().getFilesDir(), "fonts");

        View rootView =
                inflater.inflate(R.layout.include_text_menu_font, container, false);

        host = (TextMenuFragment) getParentFragment();
        ViewPager pager =
                (ViewPager) rootView.findViewById(R.id.view_pager_font_selector);
        pageIndicator = (PageIndicator)
                rootView.findViewById(R.id.page_indicator_font_selector);
        downloadLayout =
                (LinearLayout) rootView.findViewById(R.id.layout_fonts_download);
        webView = (WebView) rootView.findViewById(R.id.view_fonts_download);
        webView.setWebViewClient(new FontWebViewClient());
        webView.setWebChromeClient(new FontWebChromeClient());
        // Exposed to page scripts as Android. The confirm script calls downloadFontsStarted and
        // showSelectFontsAlert under that name.
        webView.addJavascriptInterface(
                new FontJsInterface(getActivity()), "Android");

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);

        rootView.findViewById(R.id.button_fonts_download).setOnClickListener(
                controlClickListener);
        rootView.findViewById(R.id.button_fonts_download_confirm).setOnClickListener(
                controlClickListener);
        rootView.findViewById(R.id.button_fonts_exit).setOnClickListener(
                controlClickListener);

        // Must run before the adapter is built, because getCount and instantiateItem read
        // fontNames.
        loadBundledFonts();

        pagerAdapter = new FontPagerAdapter(getActivity());
        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);

        downloadReceiver = new DownloadReceiver();
        // Registered here and unregistered in onDestroyView, so completion broadcasts are handled
        // only while this view exists.
        getActivity().registerReceiver(
                downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Called when the site starts a file download; the URL is handed to DownloadManager
        // instead of being loaded in the WebView.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Builds the query the receiver reuses, matching only downloads that have
                // finished, whether successfully or not.
                downloadManager = (DownloadManager) getActivity()
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                downloadQuery = new DownloadManager.Query();
                downloadQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL
                        | DownloadManager.STATUS_FAILED);
                DownloadManager.Request request =
                        new DownloadManager.Request(Uri.parse(url));
                request.setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setVisibleInDownloadsUi(true);
                // Removes any earlier file at this fixed external-storage path before the new
                // download is written there.
                File destFile = new File(Environment.getExternalStorageDirectory()
                        + "/fonts-selected.zip");
                //noinspection ResultOfMethodCallIgnored
                destFile.delete();
                request.setDestinationUri(Uri.parse("file://" + destFile.getPath()));

                // Only the latest id is kept, and the receiver looks up that download alone.
                downloadId = downloadManager.enqueue(request);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Rebuilds fontNames as the sorted bundled fonts followed by the files in fontDir, in whatever
     * order File.list returns them.
     */
    private void loadBundledFonts() {
        fontNames.clear();
        AssetIndex assetIndex = new AssetIndex(getActivity());
        bundledFonts = assetIndex.listChildren("fonts");
        Arrays.sort(bundledFonts);
        fontNames.addAll(Arrays.asList(bundledFonts));

        // File.list returns null for a missing directory, so the directory is created first.
        if (!fontDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            fontDir.mkdirs();
        }
        fontNames.addAll(Arrays.asList(fontDir.list()));
    }

    @Override
    public boolean handleBack() {
        boolean isHandled = false;
        if (downloadLayout.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                hideDownloadPage();
            }
            isHandled = true;
        }
        return isHandled;
    }

    private void hideDownloadPage() {
        // Shared by the exit button, by handleBack once the history is used up, and by the
        // dialog's OK after extraction. It blanks the page body and hides both the layout and the
        // wheel.
        webView.loadUrl("javascript:document.body.innerHTML = '';");
        downloadLayout.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.GONE);
    }

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_fonts_download:
                    // Clears confirmed so the wheel stops after each page load. It then turns on
                    // JavaScript and DOM storage, which the injected scripts rely on.
                    confirmed = false;
                    downloadLayout.setVisibility(View.VISIBLE);
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setDomStorageEnabled(true);
                    webView.loadUrl("https://" + googleFontsHost);
                    break;
                case R.id.button_fonts_download_confirm:

                    // Walks the page's Angular scope tree. It starts at the next sibling of the
                    // root scope's last grandchild's first child and moves along the siblings
                    // until one has collectionDrawer. If that drawer lists families, the script
                    // calls Android.downloadFontsStarted and then performDownload; otherwise it
                    // calls Android.showSelectFontsAlert. If no such scope is found, nothing
                    // happens.
                    webView.loadUrl("javascript:"
                            + "var scope = angular.element(document.body).injector().get('$rootScope')."
                            + "$$childTail.$$childTail.$$childHead;"
                            + "var sScope = scope.$$nextSibling;"
                            + "while(sScope && !sScope.collectionDrawer"
                            + " && (sScope = sScope.$$nextSibling) != undefined);"
                            + "if(sScope && sScope.collectionDrawer) "
                            + "  if(sScope.collectionDrawer.a.families.length > 0)  "
                            + "     {"
                            + "Android.downloadFontsStarted();"
                            + "sScope.collectionDrawer.performDownload();"
                            + "}"
                            + "   else "
                            + "       Android.showSelectFontsAlert();");
                    // Set right after the script is sent, whether or not a download actually
                    // begins, and held until the receiver sees a download finish.
                    confirmed = true;
                    break;
                case R.id.button_fonts_exit:
                    hideDownloadPage();
                    break;
            }
        }
    };

    /**
     * Handles DownloadManager completion broadcasts. When the tracked download succeeded and is a
     * zip, it offers the zip's fonts in a multi-choice dialog.
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // downloadQuery is null until a download starts in this fragment.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && downloadQuery != null) {
                // Reusing the query keeps the status filter set in the download listener, so a row
                // appears only once the download has succeeded or failed.
                downloadQuery.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(downloadQuery);
                if (cursor.moveToFirst()) {
                    // A row means the download has ended, so the wheel no longer needs to persist
                    // across page loads.
                    confirmed = false;
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        String uri = cursor.getString(
                                cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        String mimeType = cursor.getString(
                                cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                        // Only zip downloads are opened. A failed download, or one of any other
                        // media type, leaves the wheel and the download page as they are.
                        if (mimeType.equals("application/zip")) {
                            final FontZipArchive archive = new FontZipArchive(uri);

                            // The archive's display names in zip entry order; selected collects
                            // the checked names as the user ticks them.
                            final String[] names = archive.getFontNames();
                            final Set<String> selected = new HashSet<>();

                            progressWheel.stopSpinning();
                            progressWheel.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.select_fonts_to_save)
                                    .setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            if (isChecked) {
                                                selected.add(names[which]);
                                            } else {
                                                selected.remove(names[which]);
                                            }
                                        }
                                    })
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Extracts only the checked fonts. With none checked,
                                            // it still reloads the list and closes the download
                                            // page.
                                            archive.extractFonts(selected);
                                            hideDownloadPage();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            builder.create().show();
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    class FontWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page load shows the spinning wheel; onPageFinished hides it unless a confirmed
            // download is pending.
            progressWheel.spin();
            progressWheel.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Specimen pages are left at once by going back, so the finish-time script and the
            // host check do not run for them.
            if (url.contains("/specimen/")) {
                webView.goBack();
            } else {
                // The script retries every 500 ms: if an element is not there yet, the lookup
                // throws before clearInterval, so the next tick tries again. Once all the elements
                // exist, it hides the theme toggle and sheet, picks the black theme, nulls
                // goToSpecimenIfMobile on W's prototype and stops.
                webView.loadUrl("javascript:" +
                        "   var initInterval = setInterval(function() {" +
                        "   document.getElementsByClassName('theme-chooser-toggle')[0].style.visibility='hidden';" +
                        "   " +
                        "   document.getElementsByClassName('theme-chooser-toggle')[0].click();" +
                        " " +
                        "   document.getElementsByClassName('theme-chooser-sheet')[0].style.visibility='hidden';" +
                        "    " +
                        "   document.getElementsByClassName('theme-chooser-color is-shown black')[0].click();" +
                        "   " +
                        "   W.prototype.goToSpecimenIfMobile = null;" +
                        "    " +
                        "   clearInterval(initInterval);" +
                        "    " +
                        "   }, 500);");
                super.onPageFinished(view, url);
                if (!confirmed) {
                    progressWheel.stopSpinning();
                    progressWheel.setVisibility(View.GONE);
                }

                // A page on any other host is undone by going back, so links that leave the font
                // site do not stay loaded.
                if (!googleFontsHost.equals(Uri.parse(url).getHost())) {
                    webView.goBack();
                }
            }
        }
    }

    /**
     * Checks for specimen pages again when their title arrives, in addition to the check in
     * onPageFinished.
     */
    class FontWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (view.getUrl().contains("/specimen/")) {
                webView.goBack();
            }
        }

    }

    View.OnClickListener fontClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the font's index in fontNames, set in instantiateItem.
            int fontIndex = (Integer) v.getTag();
            host.textSticker.setFont(getFontTypeface(fontIndex));
            // Keeps a single highlighted font view by clearing the previous one before marking the
            // tapped one.
            if (selectedFontView != null) {
                selectedFontView.setSelected(false);
            }
            selectedFontView = v;
            selectedFontView.setSelected(true);
        }
    };

    /**
     * Resolves an index in fontNames. Index 0 yields null without loading anything. Indices inside
     * bundledFonts load from assets, and later ones load from fontDir. For example, with 3 bundled
     * fonts, index 4 reads the second file name listed from fontDir. A file that fails to load is
     * logged and also yields null.
     */
    private Typeface getFontTypeface(int fontIndex) {
        Typeface typeface = null;
        if (fontIndex != 0) {
            String fontName;
            if (fontIndex < bundledFonts.length) {
                fontName = bundledFonts[fontIndex];
                typeface = Typeface.createFromAsset(
                        getActivity().getAssets(), fontName);
            } else {
                try {
                    fontName = fontNames.get(fontIndex);
                    typeface = Typeface.createFromFile(new File(fontDir, fontName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return typeface;
    }

    /**
     * Bridge object for page scripts. Calls from page scripts arrive on a WebView background
     * thread, not on the UI thread.
     */
    public class FontJsInterface {
        Context context;

        FontJsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showSelectFontsAlert() {
            Toast.makeText(context,
                    R.string.select_one_font,
                    Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void downloadFontsStarted() {
            // Switches to the UI thread before touching the wheel, since views may only be changed
            // there.
            TextFontFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressWheel.spin();
                    progressWheel.setVisibility(View.VISIBLE);
                    Toast.makeText(context,
                            R.string.font_download_started,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Wraps a downloaded zip. It collects the zip's .ttf and .otf entries under display names and
     * copies the chosen ones into fontDir.
     */
    private class FontZipArchive {
        private Map<String, ZipEntry> entriesByName;
        private ZipFile zipFile;
        final int bufferSize = 2048;

        public FontZipArchive(String path) {
            entriesByName = new LinkedHashMap<String, ZipEntry>();
            try {
                // The local URI from DownloadManager is a file URI, and its path part is what
                // ZipFile opens. If opening fails, the map stays empty and the dialog lists no
                // fonts.
                zipFile = new ZipFile(Uri.parse(path).getPath());
                Enumeration<?> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String name = entry.getName();
                    // The extension test ignores case.
                    if (name.toLowerCase().endsWith(".ttf")
                            || name.toLowerCase().endsWith(".otf")) {
                        // Drops everything up to the first slash, plus the four-character
                        // extension: a/Lobster-Regular.ttf becomes Lobster-Regular. A name without
                        // a slash keeps its start, since indexOf returns -1. A repeated key
                        // replaces the stored entry but keeps its original place in the
                        // LinkedHashMap.
                        entriesByName.put(
                                name.substring(name.indexOf("/") + 1, name.length() - 4), entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Array order follows the map's insertion order, which is the order the dialog's item
         * indices refer to.
         */
        public String[] getFontNames() {
            return entriesByName.keySet().toArray(
                    new String[entriesByName.keySet().size()]);
        }

        /**
         * Copies each named entry in 2048-byte chunks into fontDir under the entry's last path
         * segment, overwriting any existing file of that name. It then reloads fontNames and
         * refreshes the pager. An IOException ends the loop and skips the reload.
         */
        public void extractFonts(Set<String> fontNames) {
            try {
                for (String name : fontNames) {
                    InputStream is = zipFile.getInputStream(entriesByName.get(name));
                    // From here on, name is the full entry path, used only to build the output
                    // file name.
                    name = entriesByName.get(name).getName();
                    byte[] data = new byte[bufferSize];
                    // Write the data to the file
                    FileOutputStream fos = new FileOutputStream(
                            new File(fontDir, name.substring(name.lastIndexOf("/") + 1)));
                    BufferedOutputStream dest = new BufferedOutputStream(
                            fos, bufferSize);
                    int count;
                    while ((count = is.read(data, 0, bufferSize)) != -1) {
                        dest.write(data, 0, count);
                    }
                    // Close the file and stream
                    dest.flush();
                    dest.close();
                    is.close();
                }
                // Rebuilt before pagerAdapter is notified so the new files are in fontNames.
                loadBundledFonts();

                pagerAdapter.notifyDataSetChanged();

            } catch (IOException ex) {
                System.out.println(ex);
            }
        }
    }

    class FontPagerAdapter extends PagerAdapter {
        Context context;

        public FontPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            // Ceiling of size / 4: 9 fonts give 2 full pages plus 1 page for the last font, so 3
            // pages.
            return (fontNames.size() / 4)
                    + (fontNames.size() % 4 == 0 ? 0 : 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View page = inflater.inflate(R.layout.font_one_page, null, false);

            // Each page shows four consecutive indices, such as 8 to 11 on page 2, filled row by
            // row and left to right within a row.
            int firstFontIndex = position * 4;
            View fontsLayout;
            for (int i = 0; i <= 1; i++) {
                if (i == 0) { // first row
                    fontsLayout = page.findViewById(R.id.text_fonts_layout_0);
                } else { // second row
                    fontsLayout = page.findViewById(R.id.text_fonts_layout_1);
                }
                TextView fontView;
                for (int j = 0; j <= 1; j++) {
                    if (j == 0) { // left view
                        fontView = (TextView) fontsLayout.findViewById(R.id.text_font_view_0);
                    } else { // right view
                        fontView = (TextView) fontsLayout.findViewById(R.id.text_font_view_1);
                    }
                    // Slots past the end of fontNames are left as inflated, with no tag or click
                    // listener.
                    if (firstFontIndex == 0 || firstFontIndex < fontNames.size()) {
                        fontView.setTypeface(getFontTypeface(firstFontIndex));
                        fontView.setTag(firstFontIndex);

                        // Labels come from fontNamePattern; when it finds no match, the view keeps
                        // its layout text.
                        Matcher matcher = fontNamePattern.matcher(fontNames.get(firstFontIndex));
                        if (matcher.find()) {
                            fontView.setText(matcher.group(1));
                        }

                        fontView.setOnClickListener(fontClickListener);
                    }
                    // Advances for every slot, filled or not, so each slot stays tied to its own
                    // index.
                    firstFontIndex++;
                }
            }

            container.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on notifyDataSetChanged, so saved fonts show on pages already made.
            return POSITION_NONE;
        }

    }
}
