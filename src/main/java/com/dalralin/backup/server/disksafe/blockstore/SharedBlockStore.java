package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A block store whose space is shared by the recovery points in it.
 */
public interface SharedBlockStore {
    public SpaceUsage getHeaderStats() throws BlockStoreException;

    /**
     * The blocks kept in a store and their stored bytes.
     */
    public static class SpaceUsage {
        private final long blocksInStore;
        private final long blockBytesInStore;

        public SpaceUsage(long blocksInStore, long blockBytesInStore) {
            this.blocksInStore = blocksInStore;
            this.blockBytesInStore = blockBytesInStore;
        }

        public long getBlocksInStore() {
            return blocksInStore;
        }

        public long getBlockBytesInStore() {
            return blockBytesInStore;
        }
    }
}
