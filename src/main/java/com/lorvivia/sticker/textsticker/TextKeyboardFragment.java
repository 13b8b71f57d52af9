/*
 * Hosts the text-entry submenu and copies its text into the selected text sticker. It belongs to a
 * TextMenuFragment, reads that parent's sticker when its view is created, and focuses the field
 * and shows the keyboard on resume. finishEditing is the only exit: OK, Enter or a fresh Back key
 * may apply or discard the edit, and every path hides the keyboard and asks the parent menu to
 * close this submenu.
 */
package com.lorvivia.sticker.textsticker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvivia.collageeditor.EditorGlobals;
import com.lorvivia.socphotoeff.R;
import com.lorvivia.ui.MEditText;

public class TextKeyboardFragment extends Fragment {

    private MEditText editText;
    private TextMenuFragment parentMenu;

    private View.OnClickListener buttonClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_top_back:
                    finishEditing(false);
                    break;
                case R.id.button_top_ok:
                    finishEditing(true);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.include_text_menu_keyboard, container, false);
        // The cast requires this fragment to be a child of a TextMenuFragment, as it is when that
        // menu's child fragment manager adds it.
        parentMenu = (TextMenuFragment)getParentFragment();
        editText = (MEditText)ret.findViewById(R.id.editText);
        editText.setText(parentMenu.textSticker.getText());
        // Puts the caret after the existing text rather than at position 0.
        editText.setSelection(editText.getText().length());
        editText.setOnKeyPreImeListener(new MEditText.OnKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Back is checked before the input method sees it, so the edit is discarded
                // instead of the keyboard just closing, and only on key release.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    finishEditing(false);
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)) {
                    finishEditing(true);
                    return true;
                }
                return false;
            }
        });
        ret.findViewById(R.id.button_top_back).setOnClickListener(buttonClickListener);
        ret.findViewById(R.id.button_top_ok).setOnClickListener(buttonClickListener);
        // Returning true consumes every touch on the panel, so taps don't fall through to the
        // views underneath it.
        ret.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        return ret;
    }

    /**
     * apply=true commits the field's text and false leaves the sticker unchanged; both paths then
     * hide the keyboard and close the submenu.
     */
    private void finishEditing(boolean apply) {
        if (apply) {
            // Writing into the sticker's own EditText fires its text watcher, which copies the
            // text into the sticker and activates it.
            parentMenu.textSticker.getEditText().setText(editText.getText().toString());
        }
        EditorGlobals.activeConfig.setKeyboardVisible(getActivity(), editText, false);
        // A null view makes the parent's listener clear the selected menu item and remove this
        // fragment.
        parentMenu.getClickListener().onClick(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting defers focus and keyboard display until the current UI pass has finished.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                EditorGlobals.activeConfig.setKeyboardVisible(getActivity(), editText, true);
            }
        });
    }
}
