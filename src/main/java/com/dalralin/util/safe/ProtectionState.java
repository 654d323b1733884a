package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

public interface ProtectionState
{
   /**
    * Checks if the state is active.
    * @return boolean
    */
   public boolean isActive();

   /**
    * Gets the CDP3 feature for the given flag.
    * @param flag
    * @return CDP3Feature
    */
   public CDP3Feature getFeature(long flag);

   /**
    * Gets the sequence number.
    * @return long
    */
   public long getSequenceNumber();

   /**
    * Returns the UUID.
    * @return UUID
    */
   public UUID getUuid();

   /**
    * Returns the size.
    * @return long
    */
   public long getSize();

   /**
    * Checks to see if this is ready.
    * @return boolean
    */
   public boolean isReady();

   /**
    * Checks to see if this is locked.
    * @return boolean
    */
   public boolean isLocked();

   /**
    * Returns true if this is dirty.
    * @return boolean
    */
   public boolean isDirty();
}
