// Stand-in for AndroidX AppCompat's Toolbar: the platform Toolbar under the AppCompat name, so
// layouts can inflate it and AppCompatActivity.setSupportActionBar can take it.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
