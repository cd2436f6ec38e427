// Stand-in for gomobile's go.Seq (not served): there is no Go runtime to start, so it only keeps
// the application context that the app hands it.
package go;

import android.content.Context;

public class Seq {
    private static Context context;

    public static void setContext(Context context) {
        Seq.context = context;
    }
}
