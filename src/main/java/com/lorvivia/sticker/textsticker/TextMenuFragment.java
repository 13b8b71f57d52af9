/*
 * Runs the text sticker's edit menu: it binds or creates the sticker to edit and swaps submenus in
 * and out of a child container. onCreateView takes the editor's selected sticker if it is a
 * TextStickerView; with no sticker selected it creates one and adds it to the canvas. Each menu
 * item shares one ItemClickListener, which tracks the highlighted item and the shown submenu;
 * submenus reach back through textSticker and getClickListener. On resume an empty sticker opens
 * the keyboard submenu at once, and on stop an empty sticker is taken off the canvas.
 */
package com.lorvivia.sticker.textsticker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorvivia.collageeditor.BackHandler;
import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.socphotoeff.R;

public class TextMenuFragment extends Fragment implements BackHandler {
    /**
     * The highlighted menu item, or null when no submenu is open.
     */
    private View selectedItem;
    private View keyboardItem;
    View fontItem;
    View colorItem;
    View shadowItem;
    private ItemClickListener clickListener;
    /**
     * The submenu now shown in the container, or null; handleBack and the close path both depend
     * on it.
     */
    private Fragment currentFragment;
    RelativeLayout textLayout;
    /**
     * Package-visible so the submenu fragments can read and change the sticker being edited.
     */
    TextStickerView textSticker;
    View controlPad;

    public ItemClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public boolean handleBack() {
        if (currentFragment instanceof BackHandler) {
            return ((BackHandler) currentFragment).handleBack();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_text, container, false);
        fontItem = ret.findViewById(R.id.text_menu_layout_font);
        colorItem = ret.findViewById(R.id.text_menu_layout_color);
        shadowItem = ret.findViewById(R.id.text_menu_layout_shadow);

        clickListener = new ItemClickListener();
        keyboardItem = ret.findViewById(R.id.text_menu_layout_keyboard);
        keyboardItem.setOnClickListener(clickListener);
        fontItem.setOnClickListener(clickListener);
        colorItem.setOnClickListener(clickListener);
        ret.findViewById(R.id.text_menu_layout_border).setOnClickListener(clickListener);
        shadowItem.setOnClickListener(clickListener);
        textLayout = (RelativeLayout) ret.findViewById(R.id.relativeLayoutMainText);

        if (EditorGlobals.activeConfig.selectedSticker != null && EditorGlobals.activeConfig.selectedSticker instanceof TextStickerView) {
            textSticker = (TextStickerView) EditorGlobals.activeConfig.selectedSticker;
        } else {
            textSticker = new TextStickerView(getContext());
        }
        // Only with no selection at all is the new sticker placed on the canvas, in a responding
        // but inactive state with inline editing off.
        if (EditorGlobals.activeConfig.selectedSticker == null) {
            textSticker.setResponding(true);
            textSticker.setActive(false);
            EditorGlobals.activeConfig.canvasLayout.addView(textSticker);
            textSticker.setTextEditMode(false);
        }
        controlPad = ret.findViewById(R.id.relativeLayoutTextControlPad);
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sticker with no text yet goes straight to the keyboard submenu, as if the keyboard
        // item had been tapped.
        if (textSticker.getText().equals("")) {
            clickListener.onClick(keyboardItem);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the menu ends inline editing, and a sticker still empty is removed so no blank
        // sticker stays on the canvas.
        textSticker.setTextEditMode(false);
        if (textSticker.getText().equals("")) {
            EditorGlobals.activeConfig.canvasLayout.removeView(textSticker);
        }
    }

    /**
     * Every menu item and the keyboard submenu use this one listener, so item highlight and the
     * open submenu change together.
     */
    public class ItemClickListener implements View.OnClickListener {

        // A null view closes the currently shown submenu.
        @Override
        public void onClick(View v) {
            Fragment fragment = null;
            // The old item is unhighlighted first, so at most one item is selected at a time.
            if (selectedItem != null) {
                selectedItem.setSelected(false);
            }
            selectedItem = v;
            if (selectedItem != null) {
                selectedItem.setSelected(true);
            }
            // The keyboard submenu gets its own enter animation; the others use this default.
            int animId = R.anim.slide_in_right2;
            if (v != null) {
                switch (v.getId()) {
                    case R.id.text_menu_layout_keyboard:
                        fragment = new TextKeyboardFragment();
                        animId = R.anim.slide_in_right;
                        break;
                    case R.id.text_menu_layout_font:
                        fragment = new TextFontFragment();
                        break;
                    case R.id.text_menu_layout_color:
                        fragment = new TextColorFragment();
                        break;
                    case R.id.text_menu_layout_border:
                        fragment = new TextBorderFragment();
                        break;
                    case R.id.text_menu_layout_shadow:
                        fragment = new TextShadowFragment();
                        break;
                }
            }
            // With no new submenu and none open, nothing is committed; clicking the current item
            // again builds a fresh submenu and replaces the open one.
            if (fragment != null || currentFragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(animId, 0);
                if (fragment != null) {
                    transaction.replace(R.id.text_fragment_container, fragment);
                } else {
                    transaction.remove(currentFragment);
                }
                transaction.commit();
                // After a close this becomes null, so a later close with nothing open is a no-op.
                currentFragment = fragment;
            }
        }
    }

}
