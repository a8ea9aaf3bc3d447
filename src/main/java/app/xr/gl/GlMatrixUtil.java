package app.xr.gl;

public final class GlMatrixUtil {
    private GlMatrixUtil() {
    }

    /**
     * The column-major 4x4 GL matrix that does to (u, v, 0, 1) what the 3x3 matrix does to
     * (u, v, 1).
     */
    public static float[] convertMatrix(android.graphics.Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8]};
    }
}
