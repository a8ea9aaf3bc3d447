/*
 * Stand-in for lark_xr's NativeTexture: a GL texture, external OES or 2D.
 */
package larkxr;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvirex.cloudlarkxrkit.render.NativeTexture", isInAndroidSdk = false)
public class ShadowNativeTexture {
    private int texture = 0;

    @Implementation
    protected void init(boolean oes) {
        texture = EglUtils.generateTexture(oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D);
    }

    @Implementation
    protected int texture() {
        return texture;
    }

    @Implementation
    protected void release() {
        if (texture != 0) {
            EglUtils.releseTexture(texture);
            texture = 0;
        }
    }
}
