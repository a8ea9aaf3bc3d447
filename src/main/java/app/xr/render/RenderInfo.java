/*
 * Carries the full render target size and each eye's field-of-view angles, which XrRenderer turns
 * into per-eye viewports and projections.
 */
package app.xr.render;

public class RenderInfo {
    public int width = 0, height = 0;
    public FovAngles fovLeft = new FovAngles(), fovRight = new FovAngles();

    @Override
    public String toString() {
        return "RenderInfo{"
                + "width=" + width
                + ", height=" + height
                + ", fovLeft=" + fovLeft
                + ", fovRight=" + fovRight
                + '}';
    }
}
