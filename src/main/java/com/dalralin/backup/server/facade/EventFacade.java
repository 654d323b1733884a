/*
 * Publishes change events for disk safes, their cache entries, recovery points and volumes to
 * named event queues, looking the queue up by name with a true flag on every call. Disk safe
 * changes also publish a volume update when the pointer has a volume, and recovery point changes
 * publish a disk safe update. So one recovery point call can publish up to three events, in this
 * order: recovery point, disk safe, volume. Cache entry events and volume events publish one event
 * each and trigger nothing further.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.cache.DiskSafeCacheEntry;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.event.DiskSafeCacheEvent;
import com.dalralin.backup.server.event.DiskSafeEvent;
import com.dalralin.backup.server.event.EventQueues;
import com.dalralin.backup.server.event.RecoveryPointEvent;
import com.dalralin.backup.server.event.VolumeCacheEvent;
import com.dalralin.backup.server.event.VolumeEvent;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.Volume;

public class EventFacade {
   
   /**
    * Publishes to the disk safe queue first and then the volume update; a pointer with no volume
    * produces only the first event.
    */
   public static void fireDiskSafeCreated(DiskSafePointer diskSafePointer) {
      EventQueues.lookup("diskSafeEventQueue", true).publish(new DiskSafeEvent("diskSafeCreated", diskSafePointer));
      if (diskSafePointer.getVolume() != null) {
         fireVolumeUpdated(diskSafePointer.getVolume());
      }
   }

   public static void fireDiskSafeUpdated(DiskSafePointer diskSafePointer) {
      EventQueues.lookup("diskSafeEventQueue", true).publish(new DiskSafeEvent("diskSafeUpdated", diskSafePointer));
      if (diskSafePointer.getVolume() != null) {
         fireVolumeUpdated(diskSafePointer.getVolume());
      }
   }

   public static void fireDiskSafeDeleted(DiskSafePointer diskSafePointer) {
      EventQueues.lookup("diskSafeEventQueue", true).publish(new DiskSafeEvent("diskSafeDeleted", diskSafePointer));
      if (diskSafePointer.getVolume() != null) {
         fireVolumeUpdated(diskSafePointer.getVolume());
      }
   }

   public static void fireDiskSafeRemoved(DiskSafePointer diskSafePointer) {
      EventQueues.lookup("diskSafeEventQueue", true).publish(new DiskSafeEvent("diskSafeRemoved", diskSafePointer));
      if (diskSafePointer.getVolume() != null) {
         fireVolumeUpdated(diskSafePointer.getVolume());
      }
   }

   public static void fireDiskSafeOpened(DiskSafePointer diskSafePointer) {
      EventQueues.lookup("diskSafeEventQueue", true).publish(new DiskSafeEvent("diskSafeOpened", diskSafePointer));
      if (diskSafePointer.getVolume() != null) {
         fireVolumeUpdated(diskSafePointer.getVolume());
      }
   }

   public static void fireDiskSafeClosed(DiskSafePointer diskSafePointer) {
      EventQueues.lookup("diskSafeEventQueue", true).publish(new DiskSafeEvent("diskSafeClosed", diskSafePointer));
      if (diskSafePointer.getVolume() != null) {
         fireVolumeUpdated(diskSafePointer.getVolume());
      }
   }

   /**
    * Cache entry events share the disk safe queue but use the cache event type and do not publish
    * a volume update.
    */
   public static void fireDiskSafeCacheEntryUpdated(DiskSafeCacheEntry entry) {
      EventQueues.lookup("diskSafeEventQueue", true).publish(new DiskSafeCacheEvent("diskSafeCacheEntryUpdated", entry));
   }

   public static void fireDiskSafeCacheEntryRemoved(DiskSafeCacheEntry entry) {
      EventQueues.lookup("diskSafeEventQueue", true).publish(new DiskSafeCacheEvent("diskSafeCacheEntryRemoved", entry));
   }

   /**
    * Publishes the recovery point event first and then a disk safe update for the info's pointer,
    * which may in turn publish a volume update.
    */
   public static void fireRecoveryPointCreated(RecoveryPointInfo info) {
      EventQueues.lookup("recoveryPointEventQueue", true).publish(new RecoveryPointEvent("recoveryPointCreated", info));

      fireDiskSafeUpdated(info.getDiskSafePointer());
   }

   public static void fireRecoveryPointUpdated(RecoveryPointInfo info) {
      EventQueues.lookup("recoveryPointEventQueue", true).publish(new RecoveryPointEvent("recoveryPointUpdated", info));

      fireDiskSafeUpdated(info.getDiskSafePointer());
   }

   /**
    * Volume events go only to the volume queue and trigger no other events.
    */
   public static void fireVolumeCreated(Volume volume) {
      EventQueues.lookup("volumeEventQueue", true).publish(new VolumeEvent("volumeCreated", volume));
   }

   public static void fireVolumeUpdated(Volume volume) {
      EventQueues.lookup("volumeEventQueue", true).publish(new VolumeEvent("volumeUpdated", volume));
   }

   public static void fireVolumeDeleted(Volume volume) {
      EventQueues.lookup("volumeEventQueue", true).publish(new VolumeEvent("volumeDeleted", volume));
   }

   public static void fireVolumeRemoved(Volume volume) {
      EventQueues.lookup("volumeEventQueue", true).publish(new VolumeEvent("volumeRemoved", volume));
   }

   /**
    * Volume cache entry events share the volume queue and use their own event type.
    */
   public static void fireVolumeCacheEntryUpdated(VolumeCacheEntry entry) {
      EventQueues.lookup("volumeEventQueue", true).publish(new VolumeCacheEvent("volumeCacheEntryUpdated", entry));
   }

   public static void fireVolumeCacheEntryRemoved(VolumeCacheEntry entry) {
      EventQueues.lookup("volumeEventQueue", true).publish(new VolumeCacheEvent("volumeCacheEntryRemoved", entry));
   }
}
