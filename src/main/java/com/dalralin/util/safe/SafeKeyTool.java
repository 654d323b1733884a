package com.dalralin.util.safe;

/**
 * Tells the product types of a licence archive apart (see SafeArchiveReader.nameOf).
 */
public class SafeKeyTool {

    public static boolean isTypeOneId(long id) {
        return id == 3974885627L || id == 13L;
    }

    public static boolean isTypeTwoId(long id) {
        return id == 3974885629L || id == 131L;
    }

    public static boolean isTypeThreeId(long id) {
        return id == 15873123L || id == 15873124L || id == 132L;
    }

    public static boolean isTypeFourId(long id) {
        return id == 15873120L || id == 15873113L;
    }
}
