package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.IntBuffer;

/**
 * A basic class for creating, managing, and using an OpenGL shader program. 
 * See the public enums for the available parameters which can be set.
 *
 */
public class ShaderProgram {
	
	private static final String LOG_TAG = "OffersShaderProgram";
	private static final boolean ENABLE_SHADER_LOG = false;
	
	private int _program;
	private IntBuffer _vertShader;
	private IntBuffer _fragShader;
	
	/**
	 * Sized to NUM_UNIFORMS (4), so valid indices are the UNIFORMS ordinals before it. Entries
	 * stay 0 until addUniformAtIndex sets them.
	 */
	private int[] _uniforms = new int[UNIFORMS.NUM_UNIFORMS.ordinal()];
	
	/**
	 * Enumeration of attributes for setting locations.
	 */
	public enum ATTRIBUTES {
		ATTRIB_POSITION,
		ATTRIB_COLOR,
		ATTRIB_TEXCOORD,		
		NUM_ATTRIBUTES,
	};
	
	/**
	 * Enumeration of uniforms for setting locations.
	 */
	public enum UNIFORMS {
		UNIFORM_MODELVIEWPROJECTION_MATRIX,
		UNIFORM_MODELVIEW_MATRIX,
		UNIFORM_TEXTURE,
		UNIFORM_ALPHA_MULT,
		NUM_UNIFORMS,
	};
	
	public ShaderProgram(String vertexShader, String fragmentShader) {
		initialise(vertexShader, fragmentShader);
	}
	
	private IntBuffer compileShader(int shader, String filepath) {
		if (0 == 0) {
			OffersLog.e(LOG_TAG, "Failed to load vertex shader");
			return null;
		}
		else {
			return compileShaderWithByteArray(shader, null);
		}
	}
	
	/**
	 * Returns a one-element buffer holding the shader id. On a failed compile it deletes the
	 * shader and returns null. Callers read it with get(0), so the buffer position after put does
	 * not matter.
	 */
	private IntBuffer compileShaderWithByteArray(int shader, String data) {
		int shaderId = GLES20.glCreateShader(shader);
		OffersLog.d(LOG_TAG, "Created shader with Id: " + shaderId, ENABLE_SHADER_LOG);
		
		GLES20.glShaderSource(shaderId, data);
		
		GLES20.glCompileShader(shaderId);
		          
		IntBuffer status = IntBuffer.allocate(1);
		GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, status);
		          
		// 0 is GL_FALSE.
		if (status.get(0) == 0) {
			GLES20.glDeleteShader(shaderId);
			return null;
		}          
		
		IntBuffer buffer = IntBuffer.allocate(1);
		buffer.put(shaderId);
		
		return buffer;
	}
	
	private void deleteProgram() {
		OffersLog.d(LOG_TAG, "deleteProgram", ENABLE_SHADER_LOG);
		
		// 0 is never a program name, so zeroing makes repeated deletes do nothing.
		if (_program != 0) {
			OffersLog.d(LOG_TAG, "Deleting program with with Id: " + _program, ENABLE_SHADER_LOG);
		    GLES20.glDeleteProgram(_program);
		    _program = 0;
		}
	}
	
	private void deleteShaders() {
		OffersLog.d(LOG_TAG, "deleteShaders", ENABLE_SHADER_LOG);
		
		// Nulling each buffer after deletion makes repeated calls do nothing.
		if (_vertShader != null) {
			OffersLog.d(LOG_TAG, "Deleting vertex shader with with Id: " + _vertShader.get(0), ENABLE_SHADER_LOG);
		    GLES20.glDeleteShader(_vertShader.get(0));
		    _vertShader = null;
		}
		
		if (_fragShader != null) {
			OffersLog.d(LOG_TAG, "Deleting fragment shader with with Id: " + _fragShader.get(0), ENABLE_SHADER_LOG);
		    GLES20.glDeleteShader(_fragShader.get(0));
		    _fragShader = null;
		}
	}		
	
	/**
	 * Null or empty sources throw. A compile failure is caught, logged and deletes the program, so
	 * the throw inside each try never escapes. The failure shows only as _program being 0, which
	 * turns addAttributeAtIndex and link into no-ops. The constructor ignores the returned flag.
	 */
	private boolean initialise(String vertexSource, String fragmentSource) throws IllegalArgumentException {
		boolean success = false;	
		
		if ((vertexSource == null || vertexSource.length() == 0)) {
			throw new IllegalArgumentException("Trying to create shader program with invalid vertex shader data");
		}
		
		if ((fragmentSource == null || fragmentSource.length() == 0)) {
			throw new IllegalArgumentException("Trying to create shader program with invalid fragment shader data");
		}		
		
		// create the program
		_program = GLES20.glCreateProgram();
		OffersLog.d(LOG_TAG, "Created shader program with Id: " + _program, ENABLE_SHADER_LOG);
		
		// load and compile the vertex shader				
		try {
			_vertShader = compileShaderWithByteArray(GLES20.GL_VERTEX_SHADER, vertexSource);
		
			if (_vertShader == null) {
				throw new IllegalStateException("Failed to compile vertex shader");
			}
			else {
				GLES20.glAttachShader(_program, _vertShader.get(0));
			}					
		}
		catch (Throwable e) {
			OffersLog.e(LOG_TAG, "Failed to compile vertex shader");
			deleteProgram();
		}			
		
		// load and compile the fragment shader		
		try {
			_fragShader = compileShaderWithByteArray(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
			if (_fragShader == null) {
				throw new IllegalStateException("Failed to compile fragment shader");
			}
			else {
				GLES20.glAttachShader(_program, _fragShader.get(0));
			}
		}
		catch (Throwable e) {
			OffersLog.e(LOG_TAG, "Failed to compile fragment shader");
			deleteProgram();
		}
		
		success = _program != 0;
		
		return success;		
	}		
	
	private boolean linkProgram(int program) {
		// link the program
		GLES20.glLinkProgram(program);

		// make sure the program linked successfully
		IntBuffer status = IntBuffer.allocate(1);
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status);

		return (status.get(0) != 0);
	}
	
	@SuppressWarnings("unused")
	private boolean validateProgram(int program) {
		// validate the program
		GLES20.glValidateProgram(program);

		// make sure the program validated
		IntBuffer status = IntBuffer.allocate(1);
		GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, status);

		return (status.get(0) != 0);
	}	
	
	/**
	 * Adds the given attribute name to the shader program at the given index.
	 * @param index The index of the attribute.
	 * @param name The name of the attribute.
	 */
	public void addAttributeAtIndex(int index, String name) {
		// Attribute bindings take effect only at the next link, so call this before link().
		if (_program != 0) {
			GLES20.glBindAttribLocation(_program, index, name);
		}
	}
	
	/**
	 * Adds a uniform for the shader program at the given index.
	 * @param index The index in the local lookup for the uniform.
	 * @param name The name of the uniform to add.
	 */
	public void addUniformAtIndex(int index, String name) {
		// Uniform locations exist only after a successful link. index must be below 4. A name not
		// found in the program stores -1, which GL ignores in glUniform calls.
		_uniforms[index] = GLES20.glGetUniformLocation(_program, name);
	}		
	
	/**
	 * Detaches and deletes the shaders.
	 */
	public void cleanUp() {
		OffersLog.d(LOG_TAG, "cleanUp", ENABLE_SHADER_LOG);
		
		if (_vertShader != null) {
			// Detaching after a link leaves the linked program usable; the shaders are then
			// deleted and their buffers nulled.
			GLES20.glDetachShader(_program, _vertShader.get(0));
		}
		if (_fragShader != null) {
			GLES20.glDetachShader(_program, _fragShader.get(0));
		}		

		deleteShaders();
	}
	
	public int getAttributeLocation(String name) {		
		return GLES20.glGetAttribLocation(_program, name);		      
	}	
	
	/**
	 * Links the shader program and checks the link status for errors.
	 * @return Boolean indicating if the link succeeded or not.
	 */
	public boolean link() {
		boolean success = false;
		
		// A link failure reported by GL only returns false. Shaders and program are deleted only
		// on IllegalArgumentException.
		if (_program != 0) {
			try {
				success = linkProgram(_program);
			}
			catch (IllegalArgumentException e) {
				OffersLog.e(LOG_TAG, "Failed to link program: %d" + _program);
				e.printStackTrace();
				deleteShaders();
				deleteProgram();
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Sets the shader uniform for the alpha multiplier.
	 * @param alpha The alpha value.
	 */
	public void setUniformForAlphaMultiplier(float alpha) {
		// Uses the location stored by addUniformAtIndex; until then the slot holds 0.
		GLES20.glUniform1f(_uniforms[UNIFORMS.UNIFORM_ALPHA_MULT.ordinal()], alpha);
	}		
	
	/**
	 * Sets the shader uniform for the model view matrix.
	 * @param matrix The desired modelview matrix.
	 */
	public void setUniformForModelViewMatrix(float[] matrix) {
		GLES20.glUniformMatrix4fv(_uniforms[UNIFORMS.UNIFORM_MODELVIEW_MATRIX.ordinal()], 1, false, matrix, 0);
	}
	
	/**
	 * Sets the shader uniform for the model view projection matrix.
	 * @param matrix The desired modelview-projection matrix.
	 */
	public void setUniformForModelViewProjectionMatrix(float[] matrix) {
		GLES20.glUniformMatrix4fv(_uniforms[UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal()], 1, false, matrix, 0);
	}
	
	/**
	 * Sets the shader uniform for the desired texture unit.
	 * @param texture An OpenGL texture unit value.
	 */
	public void setUniformForTexture(int texture) {
		GLES20.glUniform1i(_uniforms[UNIFORMS.UNIFORM_TEXTURE.ordinal()], texture);
	}

	/**
	 * Shuts down the shader program by deleting its shaders and the program itself.
	 */
	public void shutdown() {
		OffersLog.d(LOG_TAG, "shutdown", ENABLE_SHADER_LOG);
		
		// Both deletes skip what is already gone, so repeated calls do nothing.
		deleteShaders();
		deleteProgram();		
	}
	
	/**
	 * Use the shader program.
	 * Makes this program the current program for rendering.
	 */
	public void use() {
		GLES20.glUseProgram(_program);
	}
}
