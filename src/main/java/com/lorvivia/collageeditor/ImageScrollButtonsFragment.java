/*
 * Shows a horizontal strip of thumbnail buttons for images stored one folder deep under an asset
 * directory, and generates the thumbnails once in the background. onCreateView wires up the views
 * and button sizing. onStart then either starts one ProcessFileTask per collected asset, each
 * writing into a temp directory, or calls loadThumbnails directly if the result directory already
 * exists. The shared pendingCount reaches zero when the last task finishes; that task renames the
 * temp directory to the result directory and loads the thumbnails. onStop cancels running tasks
 * and discards partial output.
 */
package com.lorvivia.collageeditor;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lorvivia.asset.AssetIndex;
import com.lorvivia.socphotoeff.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ImageScrollButtonsFragment extends Fragment {
    protected String tempDirName;
    protected String sourceDirPath;
    protected String resultDirName;
    /**
     * Ordering for displayed thumbnails; a null value falls back to natural String order in
     * Collections.sort.
     */
    protected Comparator<String> sortOrder;
    /**
     * Used only when loading thumbnails; the processing pass in onStart collects every file
     * unfiltered.
     */
    protected PathFilter filter;
    protected AssetManager assets;
    /**
     * Parallel to sourcePaths: index i holds the result-directory path for sourcePaths[i], so one
     * adapter position maps to both.
     */
    private List<String> thumbnailPaths;
    private List<String> sourcePaths;
    private AssetIndex assetIndex;
    private RecyclerView recyclerView;
    private LinearLayout.LayoutParams buttonLayoutParams;
    private ProgressBar progressBar;
    /**
     * Number of processing tasks not yet finished; it is created in onStart before any task
     * executes and decremented on the main thread in finishTask.
     */
    AtomicInteger pendingCount;
    final List<AsyncTask> pendingTasks = new ArrayList<>();
    private View recyclerContainer;

    public LinearLayout.LayoutParams getButtonLayoutParams() {
        return buttonLayoutParams;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onProcessingFinished() {
    }

    public void onProcessingStarted() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views are looked up in the container passed in, and that container is returned as the
        // fragment's view, so it must already hold these IDs.
        progressBar = (ProgressBar) container.findViewById(R.id.progress_wheel);
        recyclerContainer = container.findViewById(R.id.image_recycler_view);
        assets = getActivity().getAssets();
        assetIndex = new AssetIndex(getActivity());


        recyclerView = (RecyclerView) container.findViewById(R.id.image_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Sizes scale with display width: at 1200 px each thumbnail is 100 px square, with 20 px
        // margins left and right and 10 px top and bottom.
        int margin = EditorGlobals.activeConfig.displayWidth / 120;
        int thumbnailSize = EditorGlobals.activeConfig.displayWidth / 12;
        buttonLayoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
        buttonLayoutParams.setMargins(margin * 2, margin, margin * 2, margin);
        return container;
    }

    protected void loadThumbnails() {
        thumbnailPaths = new LinkedList<>();
        sourcePaths = new LinkedList<>();
        new FileCollector(sortOrder, filter) {
            @Override
            void onFileCollected(String path) {
                addImage(path);
            }
        }.collect();
        // Built after collection, so the adapter gets a fixed array; the click listener looks up
        // the source path at the same position.
        final String[] strings = thumbnailPaths.toArray(new String[thumbnailPaths.size()]);
        ImageListAdapter adapter = new ImageListAdapter(getContext(), strings, new ImageListAdapter.AdapterClickListener() {
            @Override
            public void onItemClick(int position) {
                onItemClicked(position, sourcePaths.get(position));
            }
        }, buttonLayoutParams) {
            @Override
            public String resolveUrl(String path) {
                // Thumbnail paths are absolute files under getFilesDir, hence the file scheme.
                return "file://" + path;
            }
        };

        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

    }

    protected void addImage(String path) {
        thumbnailPaths.add(toResultPath(path));
        sourcePaths.add(path);
    }

    protected abstract void onItemClicked(int position, String clickedImage);

    @Override
    public void onStart() {
        super.onStart();
        // The result directory appears only after a run completes and the temp directory is
        // renamed, so its presence means the thumbnails are ready.
        if (!new File(getContext().getFilesDir(), resultDirName).exists()) {
            onProcessingStarted();
            progressBar.setVisibility(View.VISIBLE);
            recyclerContainer.setVisibility(View.GONE);
            File tempDir = new File(getContext().getFilesDir(), tempDirName);
            // Removes leftovers from a run that stopped early, so stale files are not renamed into
            // the result directory.
            deleteRecursively(tempDir);
            tempDir.mkdirs();
            // Counting finishes during collect, before any execute call, so an early-finishing
            // task cannot drive the count to zero too soon.
            pendingCount = new AtomicInteger(0);
            // tasks from an earlier, cancelled run cannot be executed again
            pendingTasks.clear();

            new FileCollector(null, null) {
                @Override
                void onFileCollected(String path) {
                    pendingCount.incrementAndGet();
                    pendingTasks.add(createProcessTask(path));
                }
            }.collect();

            for (AsyncTask pendingTask : pendingTasks) {
                pendingTask.execute();
            }
        } else {
            loadThumbnails();
        }
    }

    public void onProcessingCancelled() {

    }

    @Override
    public void onStop() {
        super.onStop();
        boolean inProgress = false;
        // Only tasks still RUNNING mark an interrupted run; cancelled AsyncTasks skip
        // onPostExecute, so finishTask never renames the partial temp directory.
        for (AsyncTask pendingTask : pendingTasks) {
            if (pendingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                pendingTask.cancel(true);
                inProgress = true;
            }
        }
        if (inProgress) {
            //stopped before it finished
            File tempDir = new File(getContext().getFilesDir(), tempDirName);
            deleteRecursively(tempDir);
            onProcessingCancelled();
        }
    }

    private static boolean deleteRecursively(File f) {


        // Deletes contents depth-first and then f itself; the return value reflects only the
        // deletion of f.
        if (f.exists()) {
            File[] children = f.listFiles();

            if (children == null) {
                return true;
            }

            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory())
                    deleteRecursively(children[i]);
                else
                    children[i].delete();
            }
        }
        return f.delete();
    }

    protected abstract ProcessFileTask createProcessTask(String path);

    protected abstract String toResultPath(String s);

    protected abstract String toTempPath(String s);

    public interface PathFilter {
        boolean accept(String path);
    }

    private abstract class FileCollector {
        private final PathFilter filter;
        private Comparator<String> comparator;

        public FileCollector(Comparator<String> comparator, PathFilter filter) {
            this.comparator = comparator;
            this.filter = filter;
        }

        void collect() {
            String[] list = assetIndex.listChildren(sourceDirPath);
            // Top-level folders are visited in sorted name order, and their files are gathered
            // into one list before the final sort.
            Arrays.sort(list);
            List<String> matchedTotal = new LinkedList<>();
            for (String s : list) {
                List<String> matched = new LinkedList<>();
                for (String file : assetIndex.listChildren(s)) {
                    if (filter == null) {
                        matched.add(file);
                    } else if (filter != null) {
                        if (filter.accept(file)) {
                            matched.add(file);
                        }
                    }
                }
                matchedTotal.addAll(matched);
            }
            // A null comparator sorts by natural String order, so the processing pass in onStart
            // also gets a fixed order.
            Collections.sort(matchedTotal, comparator);
            for (String path : matchedTotal) {
                onFileCollected(path);
            }

        }

        abstract void onFileCollected(String path);
    }

    protected abstract class ProcessFileTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishTask((Void) o);
        }

        protected Void runInBackground(Object... params) {
            try {
                // An IOException is only logged; the task still completes and counts down
                // pendingCount, so one failed file does not block the rename.
                processFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected abstract Bitmap processFile() throws IOException;

        protected void finishTask(Void aVoid) {
            super.onPostExecute(aVoid);
            // The last task to finish does the hand-off: the temp directory becomes the result
            // directory and the thumbnails are loaded from it.
            if (pendingCount.decrementAndGet() == 0) {
                onProcessingFinished();
                progressBar.setVisibility(View.GONE);
                recyclerContainer.setVisibility(View.VISIBLE);
                new File(getContext().getFilesDir(), tempDirName).renameTo(new File(getContext().getFilesDir(), resultDirName));
                loadThumbnails();
            }
        }
    }

}
