// Stand-in for libbox, the VPN engine (not served). It keeps the locale and directories it is set
// up with, writes its errors to the redirected stderr file, and makes a BoxService that reads the
// config as JSON and opens the TUN that the config's tun inbound asks for. It forwards no traffic.
package io.nekohasekai.libbox;

import java.io.FileOutputStream;
import java.io.PrintStream;
import org.json.JSONException;
import org.json.JSONObject;

public class Libbox {
    private static String locale;
    private static SetupOptions setupOptions;
    private static PrintStream stderr = System.err;

    public static void setLocale(String locale) {
        Libbox.locale = locale;
    }

    public static String getLocale() {
        return locale;
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static SetupOptions getSetupOptions() {
        return setupOptions;
    }

    public static void redirectStderr(String path) throws Exception {
        // Only this stub's own error messages go to the file; libbox points the whole process's
        // stderr at it.
        stderr = new PrintStream(new FileOutputStream(path, true), true);
    }

    /** Fails, as libbox does, on a config that is not JSON. */
    public static BoxService newService(String configContent, PlatformInterface platformInterface) throws Exception {
        try {
            return new BoxService(new JSONObject(configContent), platformInterface);
        } catch (JSONException e) {
            stderr.println("decode config: " + e.getMessage());
            throw new Exception("decode config: " + e.getMessage(), e);
        }
    }
}
