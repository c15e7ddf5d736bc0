/*
 * Reads the OpenGL ES extension string once, logging each name and recording whether
 * GL_EXT_debug_marker is present.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

public class OpenGLExtensions {
    private static boolean _extensionsCached = false;
    private static boolean _glExtDebugMarkerAvailable = false;

    public static void cacheOpenGLESExtensions() {
        if (!_extensionsCached) {
            String extensionsString = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // glGetString returns null when no context is current. The cache flag then stays
            // false, so the next call tries again.
            if (extensionsString != null) {
                // Splits on single spaces, so each extension name is compared whole.
                String[] extensions = extensionsString.split(" ");
                OffersLog.d("Offers", "Caching OpenGL extensions", false);
                for (String extension : extensions) {
                    OffersLog.d("Offers", "OpenGL extension: " + extension, false);
                    if (extension.equals("GL_EXT_debug_marker")) _glExtDebugMarkerAvailable = true;
                }

                _extensionsCached = true;
            }
        }
    }

    public static void popGroupMarker() {
    }

    public static void pushGroupMarker(String name) {
    }
}
