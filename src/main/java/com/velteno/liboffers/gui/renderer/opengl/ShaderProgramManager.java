package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Process-wide registry of shader programs by non-empty string key.
 */
public class ShaderProgramManager {
	private static final String LOG_TAG = "OffersShaderProgramManager"; 
	
	private static final boolean ENABLE_SHADERPROGRAMMANAGER_LOG = false;	
	
	private static ShaderProgramManager ourInstance = new ShaderProgramManager();

	public static ShaderProgramManager getInstance() {
		// Builds a fresh instance after releaseInstance, so callers never get null.
		if(ourInstance == null)
			ourInstance = new ShaderProgramManager();
        return ourInstance;
    }

    /**
     * Completely destroys an existing shader program manager instance, and releases the resources it used.
     */
    public static void releaseInstance()
    {
    	if( ourInstance != null )
    	{
    		ourInstance.shutdown();
    		ourInstance = null;
    	}
    }
	
	private HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>(2);
	
	private ShaderProgramManager() {
		
	}
	
	private void doRemoveAllPrograms() {
		for (ShaderProgram p : programs.values()) {
			p.shutdown();
		}
		
		programs.clear();			
	}
	
	public void addProgramForKey(ShaderProgram program, String key) {
		if (program == null) {
			throw new IllegalArgumentException("Trying to add invalid program to shader program manager");
		}
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("Trying to add program with invalid key from shader program manager");    			
		}
		
		// An existing entry for the key is replaced without shutting down the old program.
		programs.put(key, program);
	}
	
	public ShaderProgram programForKey(String key) {
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("Trying to retrieve program with invalid key from shader program manager");    			
		}		
		// Returns null for an unknown key.
		return programs.get(key);
	}
	
	/**
	 * Removes all programs from the manager, calls shutdown on the programs before releasing the reference
	 */
	public void removeAllPrograms() {
		doRemoveAllPrograms();	
	}
	
	/**
	 * Completely destroys the shader program manager so that it is no longer usable.
	 * It is recommended that the method {@link ShaderProgramManager#removeAllPrograms()} should be called
	 * in order to remove the resources used by programs without completely destroying the shader program manager.
	 */
	void shutdown()
	{
		OffersLog.d(LOG_TAG, "ShaderProgramManager shutdown", ENABLE_SHADERPROGRAMMANAGER_LOG);
		
		removeAllPrograms();
		// Any later use of this instance fails. releaseInstance also drops the instance, so
		// getInstance then builds a new one.
		programs = null;
	}
}
