/*
 * Draws a textured quad with OpenGL ES 2.0. Each constructor copies a fixed four-vertex
 * interleaved array and its index list into direct buffers. createOpenGLAssets then uploads them
 * to GPU buffers and fetches or builds the shader program and the texture. Programs and textures
 * are cached in process-wide managers under the sprite identifier, so sprites that share an
 * identifier share both, and only the first image given for that key is used.
 * drawWithProjectionMatrix binds those objects, multiplies the caller's projection by the model
 * matrix and draws a triangle strip. recreate rebuilds the GPU objects, and all GL calls need a
 * current context on the calling thread.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/*
Vertex = Device specific vertex data
Indices = some drawing methods, like triangle strips, are more efficient when specifying vertices. these indices provide the order to draw the selected primative
Point = Single pixel
Single Line = Set of two points
Strip = Effectively a line of adjoining triangles
Fan = Circle of adjoining triangles
Texture = An image that will be applied to primatives
Primative = Triangles, points, lines etc
*/

public class SpriteOpenGLImpl implements Sprite
{
    /**
     * Key under which the shader program and the texture are cached in their managers. The
     * one-argument constructor leaves it null until a subclass sets it.
     */
    protected String identifier;
    /**
     * Texture bound at draw time. It stays null when the image file cannot be read, and drawing
     * then binds texture 0 instead.
     */
    protected Texture texture;

    /**
     * The vertex colour is scaled by alphaMultiplier, so all four channels are multiplied, not
     * only alpha. The Projection uniform receives the combined projection-times-model matrix from
     * drawWithProjectionMatrix, which is why Position is multiplied by that uniform alone.
     */
    private static final String simpleVertexShader =
            "attribute vec4 Position;"
                    + "attribute vec4 SourceColor;"
                    + "varying vec4 DestinationColor;"
                    + "uniform mat4 Projection;"
                    + "uniform mat4 Modelview;"
                    + "uniform float alphaMultiplier;"
                    + "attribute vec2 TexCoordIn;"
                    + "varying vec2 TexCoordOut;"
                    + "void main(void) {"
                    + "   DestinationColor = SourceColor * alphaMultiplier;"
                    + "   gl_Position = Projection * Position;"
                    + "   TexCoordOut = TexCoordIn;"
                    + "}";

    /**
     * Each fragment is the interpolated vertex colour multiplied component-wise by the texture
     * sample. With white vertex colours and a multiplier of 1, the texture shows unchanged.
     */
    private static final String simpleFragmentShader =
            "varying lowp vec4 DestinationColor; "
                    + "varying lowp vec2 TexCoordOut;"
                    + "uniform sampler2D Texture;"
                    + "void main(void) {"
                    + "   gl_FragColor = DestinationColor * texture2D(Texture, TexCoordOut);"
                    + "}";
    // 3 vertex coords ie x,y,z + 4 colour components ie r,g,b,a + 2 uv coords ie u,v
    private static final int VERTEX_COORD_COMPONENT_COUNT = 3;
    private static final int VERTEX_COLOUR_COMPONENT_COUNT = 4;
    private static final int VERTEX_UVCOORD_COMPONENT_COUNT = 2;
    private static final int VERTEX_COMPONENT_COUNT = VERTEX_COORD_COMPONENT_COUNT + VERTEX_COLOUR_COMPONENT_COUNT + VERTEX_UVCOORD_COMPONENT_COUNT;

    /**
     * Distance between consecutive vertices is 9 floats × 4 bytes = 36 bytes, and this is the
     * stride passed for every attribute pointer.
     */
    private static final int VERTEX_SIZE_BYTES = VERTEX_COMPONENT_COUNT * 4;

    /**
     * Float offsets of each attribute within one vertex. They must agree with the counts above,
     * because drawWithProjectionMatrix derives its offsets from the counts: 3 and 7 floats, which
     * are 12 and 28 bytes.
     */
    private static final int VERTEX_COORD_OFFSET = 0;
    private static final int VERTEX_COLOUR_OFFSET = 3;
    private static final int VERTEX_UVCOORD_OFFSET = 7;

    private static final boolean USE_NEW_DRAW_CODE = false;

    private static final boolean ENABLE_SPRITE_LOG = false;
    private static final String LOG_TAG = "OffersSprite";

    private static final int FLOAT_SIZE_BYTES = 4;
    private static final int INT_SIZE_BYTES = 4;
    private static final int SHORT_SIZE_BYTES = 2;

    private static int TEX_COORD_MAX = 4;
    private static final int VERTEX_COUNT = 4;
    /**
     * A quad spanning -1 to 1 on x and y at z 0, with opaque white colour. The v coordinate is 0
     * on the top edge (y = 1) and 1 on the bottom, so the bitmap's first row, which is uploaded
     * first, appears at the top.
     */
    private static final float Vertices[] = {
             1f, -1f, 0,                    // Position 0
             1f,  1f, 1f,  1f,  1f,  1f,    // Colour (r,g,b,a), UV (u,v)
             1f,  1f, 0,                    // Position 1
             1f,  1f, 1f,  1f,  1f,  0,     // Colour (r,g,b,a), UV (u,v)
             -1f,  1f, 0,                   // Position 2
             1f,  1f, 1f,  1f,  0,   0,     // Colour (r,g,b,a), UV (u,v)
             -1f,  -1f, 0,                  // Position 3
             1f,  1f, 1f,  1f,  0,   1f,    // Colour (r,g,b,a), UV (u,v)
    };

    private static final int INDEX_COUNT = 4;
    /**
     * As a triangle strip, the order 1, 0, 2, 3 yields two triangles. The first is (1,0,2):
     * top-right, bottom-right, top-left. The second is (0,2,3): bottom-right, top-left,
     * bottom-left. Together they cover the square.
     */
    private static final short Indices[] = {1, 0, 2, 3};
	
    /**
     * Native-order copies of Vertices and Indices, filled once in each constructor and uploaded by
     * setupVertexBuffer and setupIndexBuffer.
     */
    private FloatBuffer vertices;
    private ShortBuffer indices;
    /**
     * One-element holders for the buffer names returned by glGenBuffers. They are null until setup
     * runs and null again after deleteBuffers.
     */
    private IntBuffer _indexBuffer;
    private IntBuffer _vertexBuffer;

    // Model matrix, combined with the projection matrix when drawing
    private float matrix[] = new float[16];

    /**
     * Program taken from ShaderProgramManager; every sprite with the same identifier uses this
     * same instance.
     */
    private ShaderProgram shaderProgram;
    /**
     * Multiplies every vertex colour in the shader. The identifier-taking constructors set it to
     * 1, and updateAlpha changes it.
     */
    protected float alphaMultiplier;

    private Context context;

    /**
     * Asset name kept so createOpenGLAssets can reload the image when no bitmap is passed, as from
     * recreate().
     */
    private String sourceImageFileName;

    /**
     * Builds the GPU objects in order: the vertex buffer, then the index buffer (each left bound),
     * then the shader, then the texture. A passed bitmap takes precedence over the stored file
     * name. With neither, only a warning is logged and texture keeps its previous value. Each call
     * generates fresh buffer names and overwrites the fields.
     */
    private void createOpenGLAssets(Bitmap image, boolean shouldRecycleImageAfterTextureCreation)
    {
        // Setup the pipeline
        setupVertexBuffer();
        setupIndexBuffer();
        setupShaderWithId(identifier);
        if(image != null)
        {
            // If the cache already holds a texture under this identifier, the bitmap is ignored
            // and is not recycled, even when recycling was requested.
            setupTextureWithId(identifier, image, shouldRecycleImageAfterTextureCreation);
        }
        else if(sourceImageFileName != null)
        {
            setupTextureWithId(identifier, sourceImageFileName);
        }
        else
        {
            OffersLog.w(LOG_TAG, "No assets with which to recreate sprite");
        }
    }

    /**
     * Fills only the CPU-side buffers. It creates no GL objects and leaves identifier, texture and
     * alphaMultiplier (0) unset, so a subclass must run the setup methods before drawing.
     */
    public SpriteOpenGLImpl(Context androidContext) throws IllegalArgumentException
    {
        if(androidContext == null)
        {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }
        context = androidContext;
        Matrix.setIdentityM(matrix, 0); // Reset the model matrix to identity

        // Copy the vertex and index data into native-order buffers for upload to OpenGL
        vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(Vertices).position(0);
        indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(Indices).position(0);
    }

    /**
     * All arguments are validated before any field is set. Everything is then uploaded at once, so
     * this must run on a thread with a current GL context.
     */
    public SpriteOpenGLImpl(Context androidContext, String spriteIdentifier, Bitmap image, boolean shouldRecycleImageAfterTextureCreation) throws IllegalArgumentException
    {
        if(androidContext == null)
        {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }
        else if(spriteIdentifier == null || spriteIdentifier.length() == 0)
        {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        else if(image == null)
        {
            throw new IllegalArgumentException("Trying to create sprite with invalid image data");
        }

        context = androidContext;
        identifier = spriteIdentifier;
        alphaMultiplier = 1.0f;
        Matrix.setIdentityM(matrix, 0); // Reset the model matrix to identity

        // Copy the vertex and index data into native-order buffers for upload to OpenGL
        vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(Vertices).position(0);
        indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(Indices).position(0);

        createOpenGLAssets(image, shouldRecycleImageAfterTextureCreation);
    }

    /**
     * Works like the bitmap constructor but records the asset name first. Texture creation, and
     * any later recreate(), then load the image through the active theme.
     */
    public SpriteOpenGLImpl(Context androidContext, String spriteIdentifier, String imageFileName) throws IllegalArgumentException
    {
        if(androidContext == null)
        {
            throw new IllegalArgumentException("Invalid context specified for Sprite");
        }
        else if(spriteIdentifier == null || spriteIdentifier.length() == 0)
        {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        else if(imageFileName == null || imageFileName.length() == 0)
        {
            throw new IllegalArgumentException("Invalid image file specified for Sprite");
        }

        context = androidContext;
        identifier = spriteIdentifier;
        alphaMultiplier = 1.0f;
        Matrix.setIdentityM(matrix, 0); // Reset the model matrix to identity

        // Copy the vertex and index data into native-order buffers for upload to OpenGL
        vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(Vertices).position(0);
        indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(Indices).position(0);

        // Must be set before createOpenGLAssets, which falls back to this name because the bitmap
        // argument is null.
        sourceImageFileName = imageFileName;

        createOpenGLAssets(null, false);
    }

    /**
     * Releases the two GL buffers and nulls their holders, so a second call does nothing. The
     * shader and the texture are left to their managers.
     */
    protected void deleteBuffers()
    {
        OffersLog.d(LOG_TAG, "Deleting vertex and index buffers", ENABLE_SPRITE_LOG);
        if(_vertexBuffer != null)
        {
            OffersLog.d(LOG_TAG, "Deleting vertex buffer with Id: " + _vertexBuffer.get(0), ENABLE_SPRITE_LOG);
            GLES20.glDeleteBuffers(1, _vertexBuffer);
            _vertexBuffer = null;
        }
        if(_indexBuffer != null)
        {
            OffersLog.d(LOG_TAG, "Deleting index buffer with Id: " + _indexBuffer.get(0), ENABLE_SPRITE_LOG);
            GLES20.glDeleteBuffers(1, _indexBuffer);
            _indexBuffer = null;
        }
    }

    /**
     * Requires that setup has produced both buffers and the shader. The GL state this leaves
     * behind (bound buffers, program, enabled attributes, bound texture) is not restored
     * afterwards.
     */
    @Override
    public void drawWithProjectionMatrix(final float[] projectionMatrix)
    {
        OpenGLExtensions.pushGroupMarker("Offers Render - Sprite");

        // Bind the VBO's so R/W of buffers is from the GPU memory
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _vertexBuffer.get(0));
        // Binding the element buffer makes the final offset 0 in glDrawElements an offset into
        // that buffer rather than a client-side pointer.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _indexBuffer.get(0));
        shaderProgram.use(); //Tell OpenGL to use this sprites shader

        // Generate matrix for the vertex shader
        float modelViewProjectionMatrix[] = new float[16];
        // Computes projection × model, so the model matrix acts on the vertices first. The result
        // goes into the uniform the shader calls Projection.
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionMatrix, 0, matrix, 0);
        shaderProgram.setUniformForModelViewProjectionMatrix(modelViewProjectionMatrix);
        shaderProgram.setUniformForAlphaMultiplier(alphaMultiplier);

        // Map the interleaved vertex data in the bound buffer onto the shader attributes using byte offsets and strides
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), VERTEX_COORD_COMPONENT_COUNT, GLES20.GL_FLOAT, false, VERTEX_SIZE_BYTES, 0);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());

        final int firstColourIndex = VERTEX_COORD_OFFSET+VERTEX_COORD_COMPONENT_COUNT;

        // Colour data begins 3 floats (12 bytes) into each 36-byte vertex.
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), VERTEX_COLOUR_COMPONENT_COUNT, GLES20.GL_FLOAT, false, VERTEX_SIZE_BYTES, firstColourIndex * FLOAT_SIZE_BYTES);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());

        final int firstUvCoordIndex = firstColourIndex+VERTEX_COLOUR_COMPONENT_COUNT;

        // UV data begins 7 floats (28 bytes) into each vertex.
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), VERTEX_UVCOORD_COMPONENT_COUNT, GLES20.GL_FLOAT, false, VERTEX_SIZE_BYTES, firstUvCoordIndex * FLOAT_SIZE_BYTES);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

        if(texture != null)
        {
            texture.use();
        }
        else
        {
            // Unbinding ensures that no texture left from an earlier draw is sampled.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
		// The four indices, drawn as a strip, produce the quad's two triangles.
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, INDEX_COUNT, GLES20.GL_UNSIGNED_SHORT, 0);

        OpenGLExtensions.popGroupMarker();
    }

    @Override
    public String getIdentifier()
    {
        return identifier;
    }

    @Override
    public void recreate()
    {
        // Rebuilds the buffers and re-fetches the shader. The texture is reloaded from the stored
        // file name only if the cache no longer holds one under the identifier. For sprites built
        // from a bitmap, only a warning is logged.
        createOpenGLAssets(null, false);
    }

    @Override
    public void recreate(Bitmap newImage, boolean shouldRecycleImageAfterTextureCreation)
    {
        // The new bitmap takes effect only when no texture is cached under the identifier;
        // otherwise the cached texture is reused.
        createOpenGLAssets(newImage, shouldRecycleImageAfterTextureCreation);
    }

    @Override
    public void setFrame(RectF frame)
    {
        // TODO: Not implemented yet
    }

    @Override
    public void setHeight(int height)
    {
        // TODO: Not implemented yet
    }

    /**
     * Copies the first 16 values, so the caller may reuse its array. An array shorter than 16
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void setMatrix(float[] newMatrix)
    {
        for(int index = 0; index < 16; index++)
        {
            matrix[index] = newMatrix[index];
        }
    }

    @Override
    public void setPosition(PointF position)
    {
        // TODO: Not implemented yet
    }

    @Override
    public void setRotation(PointF rotation)
    {
        // TODO: Not implemented yet
    }

    @Override
    public void setScale(float scaleX, float scaleY)
    {
        // TODO: Not implemented yet
    }

    @Override
    public void setWidth(int width)
    {
        // TODO: Not implemented yet
    }

    protected void setupIndexBuffer()
    {
        OffersLog.d(LOG_TAG, "Generating index buffer", ENABLE_SPRITE_LOG);
        // A one-element heap IntBuffer receives the generated buffer name.
        _indexBuffer = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, _indexBuffer); //TODO: Check for errors
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _indexBuffer.get(0));
        // Uploads 4 shorts (8 bytes) with GL_STATIC_DRAW, since the indices never change.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, Indices.length * SHORT_SIZE_BYTES, indices, GLES20.GL_STATIC_DRAW);
        OffersLog.d(LOG_TAG, "Generated index buffer with Id: " + _indexBuffer.get(0), ENABLE_SPRITE_LOG);
    }

    /**
     * Looks up a cached program by key and builds one only on a miss. Attribute locations are
     * registered before link() and uniform names after it. The attribute indices are enum
     * ordinals, the same values drawWithProjectionMatrix passes to glVertexAttribPointer.
     */
    protected void setupShaderWithId(String key)
    {
        ShaderProgram result = ShaderProgramManager.getInstance().programForKey(key);
        if(result == null)
        {
            result = new ShaderProgram(simpleVertexShader, simpleFragmentShader);
            result.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), "Position"); //This value has to match the shader name of the variable
            result.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), "SourceColor");
            result.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), "TexCoordIn");
            result.link();
            result.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal(), "Projection");
            result.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_MODELVIEW_MATRIX.ordinal(), "Modelview");
            result.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_TEXTURE.ordinal(), "Texture");
            result.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_ALPHA_MULT.ordinal(), "alphaMultiplier");
            // Because programs are cached under the sprite identifier, each distinct identifier
            // builds its program once.
            ShaderProgramManager.getInstance().addProgramForKey(result, key);
        }
        shaderProgram = result;
    }

    /**
     * On a cache hit, the bitmap is neither uploaded nor recycled.
     */
    protected void setupTextureWithId(String key, Bitmap image, boolean shouldRecycleImageAfterTextureCreation)
    {
        Texture result = TextureManager.getInstance().textureForKey(key);
        if(result == null)
        {
            result = new Texture(image, shouldRecycleImageAfterTextureCreation);
            TextureManager.getInstance().addTextureForKey(result, key);
        }
        texture = result;
    }

	/**
	 * Loads the named file from the active theme's "images" assets, but only on a cache miss. Read
	 * failures are logged, not thrown. An IOException, or a NullPointerException such as one from
	 * a null theme or stream, leaves image null, so nothing is cached and texture becomes null.
	 */
	protected void setupTextureWithId(String key, String fileName)
    {
        Bitmap image = null;
        Texture result = TextureManager.getInstance().textureForKey(key);
        if(result == null)
        {
            try
            {
                InputStream stream = ThemeManager.getInstance().activeTheme().openAsset(fileName, context, "images");
                try
                {
                    image = BitmapFactory.decodeStream(stream);
                }
                finally
                {
                    try
                    {
                        stream.close();        
                    }
                    catch(IOException exception)
                    {
                        // Ignored, the image has already been read
                    }
                }
            }
            catch(IOException exception)
            {
                OffersLog.e(LOG_TAG, "Failed to create sprite " + fileName);
                OffersLog.e(LOG_TAG, "Error: " + exception.getLocalizedMessage());
            }
            catch(NullPointerException exception)
            {
                OffersLog.e(LOG_TAG, "Failed to create sprite " + fileName);
                OffersLog.e(LOG_TAG, "Error: " + exception.getLocalizedMessage());
            }

            if(image != null)
            {
                // This method decoded the bitmap itself, so it asks for it to be recycled after
                // upload.
                result = new Texture(image, true);
                TextureManager.getInstance().addTextureForKey(result, key);
            }
        }
        texture = result;
    }

    /**
     * Uploads 36 floats (144 bytes) of interleaved vertex data and leaves the buffer bound to
     * GL_ARRAY_BUFFER.
     */
    protected void setupVertexBuffer()
    {
        OffersLog.d(LOG_TAG, "Generating vertex buffer", ENABLE_SPRITE_LOG);
        _vertexBuffer = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, _vertexBuffer); //TODO: Check for errors
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _vertexBuffer.get(0));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, Vertices.length * FLOAT_SIZE_BYTES, vertices, GLES20.GL_STATIC_DRAW);
        OffersLog.d(LOG_TAG, "Generated vertex buffer with Id: " + _vertexBuffer.get(0), ENABLE_SPRITE_LOG);
    }

    @Override
    public void shutdown()
    {
        // Deletes only the buffers. The texture and the shader stay in their managers, because
        // other sprites with the same identifier may share them.
        deleteBuffers();
    }

    @Override
    public void updateAlpha(float newAlpha)
    {
        // The value is not clamped and is applied at the next draw.
        alphaMultiplier = newAlpha;
    }
}
