package app.xr.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

public final class TextureUtil {
    private TextureUtil() {
    }

    /**
     * A new texture of the given target holding the bitmap. Needs a current GL context.
     */
    public static int loadTexture(Bitmap bitmap, int target) {
        int texture = EglUtils.generateTexture(target);
        GLES20.glBindTexture(target, texture);
        GLUtils.texImage2D(target, 0, bitmap, 0);
        GLES20.glBindTexture(target, 0);
        return texture;
    }
}
