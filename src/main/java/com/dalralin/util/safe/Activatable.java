package com.dalralin.util.safe;

/**
 * The record, type and feature ids of the licence and activation archives.
 */
public interface Activatable {

    /** The archive types (product ids) SafeArchiveReader accepts. */
    public static final long[] TYPES = { 3974885627L, 3974885629L, 15873123L, 15873124L, 15873120L, 15873113L, 13L,
            131L, 132L };

    /** The record ids an archive's entries may carry. */
    public static final long[] ALGORITHMS = { 3974881762L, 3974881763L, 3974881764L };

    /** The feature ids an archive's features may carry (the CDP3 features). */
    public static final long[] FEATURE_IDS = { 3974883046L, 3974883047L, 3974883048L, 3974883049L, 3974883050L,
            3974883051L, 3974883052L, 3974883053L, 3974883054L, 3974883055L, 3974883056L, 3974883057L, 3974883058L,
            3974883059L };

    /** The status codes StatusMessage has a description for. */
    public static final long[] KEY_ENCODE_INTERNAL_MSG = { 3974881762L, 3974881763L, 3974881764L };
}
