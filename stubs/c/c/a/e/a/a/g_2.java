// Stand-in for the app store's in-app update module, which holds the context of the manager.
package c.c.a.e.a.a;

import android.content.Context;

public class g_2 {
    final Context context;

    public g_2(Context context) {
        this.context = context;
    }
}
