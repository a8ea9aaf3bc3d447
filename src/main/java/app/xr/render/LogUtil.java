package app.xr.render;

public final class LogUtil {
    /**
     * Static and public, so any code can flip it; starts true.
     */
    public static boolean enabled = true;

    /**
     * Private constructor keeps the class from being instantiated outside itself.
     */
    private LogUtil() {
    }
}
