/*
 * Stand-in for lark_xr's NativeFFR: render draws the OES source texture into a 2D texture of the
 * session's size, which texture returns. No foveation is done.
 */
package larkxr;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.xr.gl.ShaderProgram;
import app.xr.render.FrameData;
import app.xr.render.XrRenderer;

import com.evvirex.cloudlarkxrkit.render.NativeTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvirex.cloudlarkxrkit.render.NativeFFR", isInAndroidSdk = false)
public class ShadowNativeFFR {
    private NativeTexture source;
    private final FrameData.RenderTarget target = new FrameData.RenderTarget();
    private ShaderProgram shader;

    @Implementation
    protected void init(NativeTexture source) {
        this.source = source;
    }

    @Implementation
    protected void initDataNative() {
        target.init(LarkXr.width, LarkXr.height, 1);
        shader = new ShaderProgram(XrRenderer.VERTEX_SHADER, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    @Implementation
    protected void render() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.framebuffers[0]);
        shader.drawTexture(source.texture(), ShaderProgram.FULL_VIEW, FrameData.IDENTITY, 1.0f, LarkXr.width, LarkXr.height,
                0, 0, LarkXr.width, LarkXr.height, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Implementation
    protected int texture() {
        return target.id;
    }

    @Implementation
    protected void release() {
        target.release();
    }
}
