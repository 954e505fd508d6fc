// Stand-in for AndroidX Activity's ActivityResultLauncher: starts what was registered with
// AppCompatActivity.registerForActivityResult.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {

    public abstract void launch(I input);
}
