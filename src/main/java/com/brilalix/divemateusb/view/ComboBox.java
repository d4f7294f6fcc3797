/*
 * An auto-complete field whose filtering and text replacement follow the bit flags in filterMode,
 * which come from a styled attribute or a masked constructor argument. Because enoughToFilter
 * always returns true, even empty text is filtered, and gaining focus filters the current text and
 * opens the drop-down at once. performFiltering picks the string handed to the inherited filter
 * (the whole text, an empty string or the last word), and replaceText decides whether a chosen
 * suggestion replaces the text, is merged into its end, or is ignored.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.dive.SuggestionCache;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

public class ComboBox
        extends AppCompatAutoCompleteTextView {
    // 0x10: filter on the whole text, 0x20: show all entries, 0x40: complete the last word, 0x80: never replace the text
    public int filterMode;

    public ComboBox(Context context)
    {
        super(context);
    }

    public final void readAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ComboBox);

        // index 0 of the ComboBox styleable: "add" sets 0x40, "no" sets 0x20 and any other string
        // sets 0x10; a missing value leaves the field as it was.
        String str = attributes.getString(0);
        if (str != null) {
            if (str.equals("add")) {
                filterMode = 64;
            } else if (str.equals("no")) {
                filterMode = 32;
            } else {
                filterMode = 16;
            }
        }
        attributes.recycle();
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus)
        {
            // any exception thrown while filtering or opening the list is swallowed, so no
            // drop-down appears and focus handling goes on.
            try
            {
                if ((hasFocus()) && (hasWindowFocus()))
                {
                    performFiltering(getText(), 0);
                    showDropDown();
                }
            }
            catch (Exception e) {}
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

		// narrow location fields get a drop-down twice as wide
		switch (this.getId()) {
			case R.string.diveinfo_hint_site:
			case R.string.diveinfo_hint_country:
			case R.string.diveinfo_hint_archipelago:
				// e.g. a 300 px field on a 1080 px screen is within 540, so its list becomes 600
				// px wide; fields wider than half the screen keep the default list width.
				if (getMeasuredWidth() <= AppSettings.screenWidth/2) {
					this.setDropDownWidth(2*getMeasuredWidth());
				}
			break;
		}
    };

    @Override
    public void performFiltering(CharSequence text, int keyCode) {
        // 0x10 is tested before 0x20, so with both bits set the whole text is filtered; with
        // neither set, only the last word is.
        if ((filterMode & 16) != 0) {
            super.performFiltering(text, keyCode);
        } else if ((filterMode & 32) != 0) {
            super.performFiltering("", keyCode);
        } else {
            String str = text.toString();
            // splits on runs of spaces, commas, semicolons and slashes: "Red Sea, bl" gives "bl",
            // and split drops trailing empty pieces, so "Reef, " gives "Reef".
            String[] arrayOfStr = str.split("[ ,;/]+");

            // text made only of separators splits into an empty array, so the full text is
            // filtered unchanged.
            if (arrayOfStr != null && arrayOfStr.length > 0) {
                str = arrayOfStr[arrayOfStr.length - 1];
            }

            super.performFiltering(str, keyCode);
        }
    }

    @Override
    public void replaceText(CharSequence suggestion)
    {
        if ((filterMode & 0x80) == 0) {
            boolean isDefaultSite = false;
            // a suggestion equal to one of the cached default sites leaves the text untouched; a
            // null array counts as no match.
            for (int i = 0; SuggestionCache.getInstance().defaultSites != null && !isDefaultSite
                    && i < SuggestionCache.getInstance().defaultSites.length; i++) {
                if (suggestion.equals(SuggestionCache.getInstance().defaultSites[i].site)) {
                    isDefaultSite = true;
                }
            }
            if (!isDefaultSite) {
                clearComposingText();
                if ((filterMode & 0x40) != 0) {
                    // replace the end of the typed text that the suggestion starts with
                    String str = suggestion.toString();
                    str = str.toLowerCase();
                    String tString = getText().toString();
                    tString = tString.toLowerCase();
                    int mPos = -1;
                    // scans from the end for the longest suffix of the typed text that the
                    // suggestion starts with, ignoring case, and stops at the first miss after a
                    // hit: typed "Red Sea, bl" with "Blue Hole" misses at "l", hits at "bl" (mPos
                    // 9) and stops at " bl", giving "Red Sea, Blue Hole".
                    for (int i = tString.length() - 1; i >= 0; i--) {
                        if (!str.startsWith(tString.substring(i))) {
                            if (mPos != -1) {
                                break;
                            }

                        } else {
                            mPos = i;
                        }
                    }
                    if (mPos != -1) {
                        suggestion = getText().toString().substring(0, mPos) + suggestion;
                    } else {
                        // when no suffix matches, the suggestion goes after the whole typed text.
                        suggestion = getText().toString() + suggestion;
                    }
                }
                setText(suggestion);
                Editable text = getText();
                Selection.setSelection(text, text.length());
            }
        }
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyleAttr, int filterFlags) {
        super(context, attrs, defStyleAttr);
        // the mask drops the lowest four bits, e.g. 0x4F keeps only 0x40; no styled attribute is
        // read here.
        filterMode = (filterFlags & 0xFF0);
    }
}
