package app.xr.render;

public final class LogUtil {
    public static boolean enabled = true;

    private LogUtil() {
    }

    /**
     * A log message built only when it is asked for.
     */
    public interface LazyMessage {
        String get();
    }
}
