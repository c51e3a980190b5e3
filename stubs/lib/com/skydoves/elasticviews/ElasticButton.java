// Stand-in for the elasticviews library's ElasticButton, which no registry here serves: a plain
// button, since the app uses only View members on it (click listener, background, tint).
package com.skydoves.elasticviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Lacks the library's press scaling animation.
 */
public class ElasticButton extends AppCompatButton {

    public ElasticButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
