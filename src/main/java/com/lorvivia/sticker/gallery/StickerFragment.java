/*
 * An abstract fragment for browsing sticker categories and selecting up to 10 stickers.
 * onCreateView builds the category map from the asset index and wires the drawer list.
 * onActivityCreated, which runs later, builds the grid and shows category 0. Picking a category
 * lazily fills its StickerItem list and swaps it into the grid adapter. Grid clicks toggle
 * item.selected and selectedNames together. OK clears every flag and passes the names to
 * onSelectionConfirmed. Back either opens the drawer or clears everything and calls
 * onSelectionCleared.
 */
package com.lorvivia.sticker.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvivia.asset.AssetIndex;
import com.lorvivia.socphotoeff.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public abstract class StickerFragment extends Fragment  implements AdapterView.OnItemClickListener {

    StickerGridAdapter gridAdapter;
    GridView grid;
    Context context;
    TextView alertText;
    ListView drawerList;
    DrawerLayout drawer;
    /**
     * The lists start empty and are filled on first display, so the StickerItems and their
     * selected flags persist across category switches.
     */
    TreeMap<String, List<StickerItem>> categoryMap;
    int selectedCategory = 0;

    AssetManager assets;
    AssetIndex assetIndex;
    /**
     * Asset paths of the selected items, in selection order. onItemClick caps the list at 10.
     */
    List<String> selectedNames = new LinkedList<String>();


    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.button_top_back) {
                goBack();
            }
            if(id == R.id.imageButtonTextTopOk) {
                // Every category's flags are cleared so the grid shows nothing selected
                // afterwards. The names are copied into a new array before the list is cleared, so
                // the callback gets its own array.
                for (List<StickerItem> items : categoryMap.values()) {
                    for (StickerItem item : items) {
                        item.selected = false;
                    }
                }
                String[] paths = new String[selectedNames.size()];
                for (int i=0;i<paths.length; i++) {
                    paths[i] = selectedNames.get(i);
                }
                selectedNames.clear();
                StickerFragment.this.onSelectionConfirmed(paths);
            }

        }
    };

    /**
     * Replaces any earlier map, dropping loaded items and selection flags. Children ending in
     * ".png" are not treated as categories.
     */
    private void loadCategories() {
        categoryMap = new TreeMap<String, List<StickerItem>>();
        String[] children = assetIndex.listChildren("images/stickers");


        Arrays.sort(children);
        for (String child : children) {
            if (!child.endsWith(".png")) {
                List<StickerItem> data = new LinkedList<StickerItem>();
                categoryMap.put(child, data);
            }
        }
    }

    private void setupGrid() {
        grid = (GridView)getView().findViewById(R.id.sticker_fragment_grid);

        if (categoryMap == null) {
            this.loadCategories();
        }
        // The grid starts with the first sorted key's list, which matches drawer position 0.
        // TreeMap.firstKey throws if no category was found.
        gridAdapter = new StickerGridAdapter(this.context, categoryMap.get(categoryMap.firstKey()), this.grid);
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(this);
    }

    /**
     * When the drawer is closed, the first back opens it. When it is open, back clears every
     * selection flag and selectedNames before notifying the subclass.
     */
    public void goBack() {
        if(drawer.isDrawerOpen(Gravity.LEFT) == false){
            drawer.openDrawer(drawerList);
        }
        else{
            for(List<StickerItem> items : categoryMap.values())
            {
                for(StickerItem item : items)
                {
                    item.selected = false;
                }
            }
            selectedNames.clear();
            this.onSelectionCleared();
        }
    }

    public abstract void onSelectionCleared();

    void captureButtonLocation() {
        int[] loc = new int[2];
        this.drawerButton.getLocationOnScreen(loc);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so categoryMap, drawer and drawerList already exist. setupGrid
        // therefore reuses the loaded map.
        this.setupGrid();
        this.showCategory(0);
        if (this.drawer != null) {
            // After a 500 ms delay, opens the drawer and hides the button that reopens it.
            this.drawer.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    StickerFragment.this.drawer.openDrawer(StickerFragment.this.drawerList);
                    StickerFragment.this.drawerButton.setVisibility(View.GONE);

                }
            }, 500L);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = getActivity();
    }

    View drawerButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sticker_fragment_gallery, container, false);

        assets = this.getActivity().getAssets();
        assetIndex = new AssetIndex(getActivity());

        alertText  = (TextView)root.findViewById(R.id.textViewTextTopAlert);
        alertText.setOnClickListener(clickListener);

        updateSelectedLabel();
        root.findViewById(R.id.imageButtonTextTopOk).setOnClickListener(clickListener);

        drawerButton = root.findViewById(R.id.sticker_fragment_drawer_button);

        root.findViewById(R.id.button_top_back).setOnClickListener(clickListener);
        // Any touch event, not only a click, opens the drawer and hides the button. onDrawerClosed
        // shows the button again.
        drawerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                drawer.openDrawer(drawerList);
                drawerButton.setVisibility(View.GONE);
                return true;
            }
        });
        // Posted so it runs after the button has been laid out.
        drawerButton.post(new Runnable() {
            @Override
            public void run() {
                StickerFragment.this.captureButtonLocation();
            }
        });

        this.loadCategories();



        StickerAdapter adapter = new StickerAdapter(getActivity(), categoryMap);
        drawer = (DrawerLayout)root.findViewById(R.id.sticker_fragment_drawer);
        drawerList = (ListView)root.findViewById(R.id.sticker_fragment_drawer_list);


        drawerList.setAdapter(adapter);

        // Checks row 0 to match the category shown first in onActivityCreated.
        drawerList.setItemChecked(0, true);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView a, View v, int position, long id) {
                drawer.closeDrawer(drawerList);
                // Choosing the already-shown category only closes the drawer.
                if (selectedCategory != position) {
                    StickerFragment.this.showCategory(position);
                }

                selectedCategory = position;
            }
        });

        drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                drawerButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if(newState == DrawerLayout.STATE_SETTLING && drawer.isDrawerOpen(Gravity.LEFT)==false)
                {
                }
            }

        });


        return root;
    }

    private void showCategory(int position) {
        // The key comes from the adapter's getItem, which is the category string. An empty list is
        // filled from the asset index. A category with no children stays empty and is listed again
        // each time it is shown.
        List<StickerItem> items = this.categoryMap.get(drawerList.getAdapter().getItem(position));

        if (items.isEmpty()) { // lazy load items
            String category = (String) drawerList.getAdapter().getItem(position);
            String[] children = assetIndex.listChildren(category);

            for (String path : children) {
                items.add(new StickerItem(path));
            }
        }

        // setItems does not notify, so the notifyDataSetChanged call after it is required for the
        // grid to redraw.
        gridAdapter.setItems(items);
        grid.smoothScrollToPosition(0);
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only refreshes when the fragment becomes visible again with a grid. This redraws the
        // selection marks from the item flags.
        if ((this.grid==null) || hidden==true) return;


        gridAdapter.notifyDataSetChanged();
        grid.invalidateViews();
    }


    private void updateSelectedLabel() {
        // Shows the count followed by the string resource, for example "3" plus that text.
        alertText.setText(selectedNames.size() + this.getString(R.string.sticker_fragment_selected));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        StickerItem item = gridAdapter.items.get(position);

        // An unselected item is refused once 10 names are held. Deselecting is always allowed.
        if(!item.selected && selectedNames.size() >= 10) {
            Toast toast = Toast.makeText(this.context, String.format(this.getString(R.string.sticker_fragment_limit_exceed), 10), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else{
            if(item.selected == false){
                item.selected = true;
            }
            else{
                item.selected = false;
            }
            // The clicked cell's mark is updated in place, without refreshing the whole grid.
            View selectedMark = view.findViewById(R.id.sticker_fragment_cell_selected);

            if(selectedMark.getVisibility()==View.INVISIBLE&&item.selected == true)
            {
                selectedMark.setVisibility(View.VISIBLE);
            }
            if(selectedMark.getVisibility()==View.VISIBLE&&item.selected == false)
            {
                selectedMark.setVisibility(View.INVISIBLE);
            }
            if(gridAdapter.items.get(position).selected == false) {
                for(String name : selectedNames) {
                    if(name.equals(item.name)) {
                        // The break is required: removing inside a for-each and then continuing
                        // would throw ConcurrentModificationException. Only the first matching
                        // name is removed.
                        selectedNames.remove(name);
                        break;
                    }
                }
            } else {
                selectedNames.add(item.name);
            }
        }
        updateSelectedLabel();
    }

    public abstract void onSelectionConfirmed(String[] paths);
}
