/*
 * Stand-in for Flutter's view that hosts the app's UI: a plain Android View.
 */
package ui;

import android.content.Context;
import android.view.View;

public class AppView extends View {
    public AppView(Context context) {
        super(context);
    }
}
