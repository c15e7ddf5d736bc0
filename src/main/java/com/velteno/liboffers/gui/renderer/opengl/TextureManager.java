/*
 * Keeps one process-wide, lazily created map from string keys to textures, which sprites use to
 * share one texture per identifier. No locking is done. releaseInstance deletes every stored GL
 * texture and drops the singleton, so the next getInstance starts with an empty map.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class TextureManager
{
    private static TextureManager ourInstance = null;

    private HashMap<String, Texture> textures;

    private static final boolean ENABLE_TEXTUREMANAGER_LOG = false;
    private static final String LOG_TAG = "OffersTextureManager";

    private TextureManager()
    {
        textures = new HashMap<String, Texture>(2);
    }

    private void doRemoveAllTextures()
    {
        for(Texture texture : textures.values())
        {
            texture.shutdown();
        }
        textures.clear();
    }

    /**
     * Created on first use; after releaseInstance, a new, empty instance is made.
     */
    public static TextureManager getInstance()
    {
        if(ourInstance == null)
        {
            ourInstance = new TextureManager();
        }
        return ourInstance;
    }

    public static void releaseInstance()
    {
        if(ourInstance != null)
        {
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    /**
     * A later call with the same key replaces the stored texture without shutting the old one
     * down.
     */
    public void addTextureForKey(Texture newTexture, String key)
    {
        if(newTexture == null)
        {
            throw new IllegalArgumentException("Trying to add invalid texture to texture manager");
        }
        else if(key == null || key.length() == 0)
        {
            throw new IllegalArgumentException("Trying to add texture with invalid key");
        }
        textures.put(key, newTexture);
    }

    public void parseProperties(HashMap<String, String> properties)
    {
    }

    public void removeAllTextures()
    {
        doRemoveAllTextures();
    }

    /**
     * Drops the entry only; the GL texture itself is not deleted here.
     */
    public void removeTextureForKey(String key)
    {
        if(key == null || key.length() == 0)
        {
            throw new IllegalArgumentException("Trying to add texture with invalid key");
        }
        textures.remove(key);
    }

    /**
     * Leaves the map null, so this instance must not be used afterwards; releaseInstance discards
     * it.
     */
    public void shutdown()
    {
        OffersLog.d(LOG_TAG, "ThemeManager shutdown", ENABLE_TEXTUREMANAGER_LOG);
        removeAllTextures();
        textures = null;
    }

    /**
     * Returns null for an unknown key, which callers treat as a cache miss.
     */
    public Texture textureForKey(String key)
    {
        if(key == null || key.length() == 0)
        {
            throw new IllegalArgumentException("Trying to retrieve texture from texture manager with invalid key");
        }

        return textures.get(key);
    }
}
