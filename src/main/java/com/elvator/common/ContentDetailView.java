/*
 * Builds its view in code, a TextView inside a ScrollView so long text scrolls; without a TextSize
 * extra the text is 14 sp, and a missing ContentDetail extra leaves it empty.
 */
package com.elvator.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the text of the extra "ContentDetail" at the size (sp) of the extra "TextSize".
 */
public class ContentDetailView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("ContentDetail"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, getIntent().getIntExtra("TextSize", 14));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
