package com.dalralin;

import com.dalralin.backup.server.cache.Cache;
import com.dalralin.backup.server.cache.DiskSafeCache;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * This wrapper takes care of optimizing the native storage caches
 */
public class StorageCacheWrapper implements Wrapper
{
    private static final String NAME = "Storage Cache Service";
    private static StorageCacheWrapper instance;
    
    /**
     * A hash is used to ensure unique values but a LinkedHashSet is used to maintain insertion order
     */
    private static final LinkedHashSet<Cache<?>> CACHES = new LinkedHashSet<Cache<?>>();
    static {
        // Insertion order is the start order: DiskSafeCache, then VolumeCache, then
        // NativeDiskCache. Adding the same instance twice has no effect.
        CACHES.add(DiskSafeCache.getInstance());
        CACHES.add(VolumeCache.getInstance());
        CACHES.add(NativeDiskCache.getInstance());
    }
    private boolean started = false;
    
    private StorageCacheWrapper()
    {
    }

    public static StorageCacheWrapper getInstance()
    {
        if(instance == null)
        {
            instance = new StorageCacheWrapper();
        }
        return instance;
    }
    
    public String getName()
    {
        return NAME;
    }

    public Boolean isStarted()
    {
        return started;
    }

    public synchronized void shutdown() throws ShutdownException
    {
        if(!started)
        {
            return;
        }
        // Shuts down in reverse start order, so NativeDiskCache goes first and DiskSafeCache last.
        // If one cache throws, the ones after it stay running and started remains true.
        ArrayList<Cache<?>> list=new ArrayList<Cache<?>>(CACHES); //We need to shutdown in a specific order
        Collections.reverse(list); //Shut down in the reverse of the start order
        
        for(Cache<?> cache : list)
        {
            cache.shutdown();
        }
        started = false;
    }

    public synchronized void start() throws StartupException
    {
        if(started)
        {
            return;
        }
        
        // If a cache fails to start, the caches already started keep running and started stays
        // false.
        for(Cache<?> cache : CACHES)
        {
            cache.start();
        }
        started = true;
    }

}
