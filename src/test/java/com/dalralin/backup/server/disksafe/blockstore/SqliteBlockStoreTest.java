package com.dalralin.backup.server.disksafe.blockstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.Extent;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqliteBlockStoreTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private BlockStoreId bsid;
    private BlockStore3 store;

    @Before
    public void create() throws Exception {
        bsid = new BlockStoreId(dir.getRoot(), "dev");
        store = BlockStoreManager.getInstance().createBlockStoreWithDefaults(bsid, EncryptionType.NONE, 0);
    }

    @After
    public void close() throws Exception {
        BlockStoreManager.getInstance().returnBlockStore(bsid, store);
    }

    private static byte[] data(long rp, long block) {
        return new byte[] { (byte) rp, (byte) (block >> 8), (byte) block, 7 };
    }

    /** Writes blocks [from, to) of recovery point rp and its extents (start, length pairs). */
    private long write(int rp, long total, long[][] ranges, long... extents) throws Exception {
        RecoveryPointWriter w = store.createRecoveryPoint(total, null);
        for (long[] r : ranges) {
            for (long b = r[0]; b < r[1]; b++) {
                w.insertChangedBlock(new Block(b, CompressionType.NONE, false, data(rp, b), data(0, b)));
            }
        }
        for (int i = 0; i < extents.length; i += 2) {
            w.insertAllocatedExtent(extents[i], extents[i + 1]);
        }
        w.finishedInsertingBlocks(true);
        return w.getRecoveryPointID();
    }

    private void assertBlock(long rpid, long block, int writtenIn) throws Exception {
        RecoveryPointReader r = store.openRecoveryPoint(rpid, null);
        try {
            IncrementalBlock b = r.readBlock(block);
            if (writtenIn == 0) {
                assertNull("block " + block, b);
            } else {
                assertArrayEquals("block " + block, data(writtenIn, block), b.getBlockData());
            }
        } finally {
            r.close();
        }
    }

    @Test
    public void writesTwoRecoveryPointsAndReadsEachBack() throws Exception {
        long rp1 = write(1, 8, new long[][] { { 0, 8 } }, 0, 8);
        long rp2 = write(2, 8, new long[][] { { 2, 3 }, { 5, 6 } }, 0, 8);
        for (long b = 0; b < 8; b++) {
            assertBlock(rp1, b, 1);
            assertBlock(rp2, b, b == 2 || b == 5 ? 2 : 1);
        }
        assertEquals(10, store.getHeaderStats().getBlocksInStore());
        BlockStoreManager.getInstance().returnBlockStore(bsid, store);
        store = BlockStoreManager.getInstance().getBlockStore(bsid);
        assertBlock(rp2, 5, 2);
        assertEquals(4096, store.getBlockSize());
    }

    @Test
    public void deletingOlderPointKeepsNewerWholeAndDropsBlocksOnlyItUsed() throws Exception {
        // point 1: 1100 blocks, writes 600..1099
        long rp1 = write(1, 1100, new long[][] { { 600, 1100 } }, 0, 1100);
        // point 2: shrunk to 1000 (1000..1099 past its end), 700..799 unallocated,
        // rewrites 900..999 after 500 new blocks, so the first overwritten batch finds nothing in point 1
        long rp2 = write(2, 1000, new long[][] { { 0, 500 }, { 900, 1000 } }, 0, 700, 800, 200);
        DeleteProgressListener progress = new DeleteProgressListener();

        store.deleteRecoveryPoint(rp1, null, new BlockStoreSignal(), progress);

        assertTrue(progress.isFinished());
        assertEquals(300, progress.getDeletedBlocks());
        assertEquals(800, store.getHeaderStats().getBlocksInStore());
        assertEquals(800 * 4, store.getHeaderStats().getBlockBytesInStore());
        for (long b : new long[] { 0, 499, 900, 999 }) {
            assertBlock(rp2, b, 2);
        }
        for (long b : new long[] { 600, 699, 800, 899 }) {
            assertBlock(rp2, b, 1);
        }
        for (long b : new long[] { 700, 799, 950, 1000, 1099 }) {
            assertNull("block " + b, store.readBlock(rp1, b));
        }
        try {
            store.openRecoveryPoint(rp1, null);
            fail();
        } catch (BlockStoreException expected) {
        }
    }

    @Test
    public void newestPointCannotBeDeleted() throws Exception {
        long rp1 = write(1, 4, new long[][] { { 0, 4 } }, 0, 4);
        try {
            store.deleteRecoveryPoint(rp1, null, null, null);
            fail();
        } catch (BlockStoreException expected) {
        }
        assertBlock(rp1, 3, 1);
    }

    @Test
    public void stoppedDeleteRollsBack() throws Exception {
        long rp1 = write(1, 4, new long[][] { { 0, 4 } }, 0, 4);
        write(2, 4, new long[][] { { 0, 4 } }, 0, 4);
        BlockStoreSignal signal = new BlockStoreSignal();
        signal.stop("stopped");
        try {
            store.deleteRecoveryPoint(rp1, null, signal, null);
            fail();
        } catch (InterruptedException expected) {
        }
        assertBlock(rp1, 3, 1);
    }

    @Test
    public void vacuumFreesPages() throws Exception {
        long rp1 = write(1, 2000, new long[][] { { 0, 2000 } }, 0, 2000);
        write(2, 2000, new long[][] { { 0, 2000 } }, 0, 2000);
        store.deleteRecoveryPoint(rp1, null, null, null);
        long free = store.getFreeListCount();
        long pages = store.getPageCount();
        assertTrue(free > 2);
        VacuumHandle2 vacuum = store.startVacuum(2);
        int steps = 0;
        while (vacuum.continueVacuum()) {
            steps++;
        }
        vacuum.close();
        assertEquals(2, steps);
        assertEquals(free - 2, store.getFreeListCount());
        assertEquals(pages - 2, store.getPageCount());
    }

    @Test
    public void checksumsAndExtentsIterateInBlockOrder() throws Exception {
        write(1, 10, new long[][] { { 6, 9 }, { 1, 3 } }, 5, 5, 0, 3);
        long rp2 = write(2, 10, new long[][] { { 4, 5 }, { 2, 3 } }, 6, 2, 0, 5);
        Md5ChecksumReader r = store.openRecoveryPoint(rp2, null);
        try {
            ChecksumIterator sums = new ChecksumIterator(r);
            StringBuilder order = new StringBuilder();
            for (BlockChecksum sum = sums.next(); sum != null; sum = sums.next()) {
                order.append(sum.getBlockNum()).append(' ');
                assertArrayEquals(data(0, sum.getBlockNum()), sum.getCheckSum());
            }
            assertTrue(sums.finished());
            assertEquals("1 2 4 6 7 8 ", order.toString());

            ExtentIterator extents = r.getExtentIterator();
            assertEquals("(0,5)", extents.next().toString());
            Extent e = extents.next();
            assertEquals(6, e.start);
            assertNull(extents.next());
            assertTrue(extents.finished());
        } finally {
            r.close();
        }
    }

    @Test
    public void damagedStoreFileRaisesBlockStoreException() throws Exception {
        BlockStoreId damaged = new BlockStoreId(dir.getRoot(), "damaged");
        FileOutputStream out = new FileOutputStream(damaged.getFile());
        out.write(new byte[8192]);
        out.write("not a block store".getBytes());
        out.close();
        try {
            BlockStoreManager.getInstance().getBlockStore(damaged);
            fail();
        } catch (BlockStoreException expected) {
        }
    }
}
