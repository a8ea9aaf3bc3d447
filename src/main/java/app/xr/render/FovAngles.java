package app.xr.render;

/**
 * Half-angles of one eye's field of view, in degrees.
 */
public class FovAngles {
    public float left, right, up, down;

    @Override
    public String toString() {
        return "FovAngles{left=" + left + ", right=" + right + ", up=" + up + ", down=" + down + '}';
    }
}
