/*
 * Runs AgentBackupPartitionTableWorker over a SocketWorkerChannel against a thread acting as the
 * agent. That thread reads one length-prefixed request, writes back a scripted list of messages in
 * the same framing, and waits until the server side closes. The run helper returns the
 * SectorBackupRequest the agent received and passes the worker out through a one-element array.
 * This lets a test check the worker's state even when run throws. The two tests check that sectors
 * are collected across stream messages until end of stream, and that an error response fails with
 * the worker's message key.
 */
package com.dalralin.backup.server.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.SectorProto;
import com.dalralin.backup.server.om.entity.Agent;
import com.google.protobuf.ByteString;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The partition table backup against a peer this test runs as the agent. */
public class AgentBackupPartitionTableWorkerTest {

    /**
     * Wraps a bare command response code in a MasterMessage.
     */
    private static MasterProto.MasterMessage response(CommonProto.CommandResponse.eResponse r) {
        return MasterProto.MasterMessage.newBuilder().setCommandResponse(CommonProto.CommandResponse.newBuilder().setResponse(r)).build();
    }

    /**
     * Each sector is 512 bytes whose first byte is the sector number cast to byte. Sector 1 starts
     * 1, 0, and sector 2048 starts with 0, because 2048 is 8 × 256.
     */
    private static MasterProto.MasterMessage sectors(boolean end, long... nums) {
        SectorProto.SectorDataStream.Builder b = SectorProto.SectorDataStream.newBuilder().setIsEndOfStream(end);
        for (long n : nums) {
            byte[] bytes = new byte[512];
            bytes[0] = (byte) n;
            b.addSectors(SectorProto.SectorData.newBuilder().setSectorNum(n).setSectorBytes(ByteString.copyFrom(bytes)));
        }
        return MasterProto.MasterMessage.newBuilder().setSectorDataStream(b).build();
    }

    /** runs the worker against an agent that answers with the given messages; returns the request it got */
    private static SectorProto.SectorBackupRequest run(AgentBackupPartitionTableWorker[] worker,
            final MasterProto.MasterMessage... answers) throws Exception {
        // Port 0 gives a free port, and the socket is bound before the worker's channel connects
        // to it.
        final ServerSocket socket = new ServerSocket(0);
        final List<MasterProto.MasterMessage> got = new ArrayList<MasterProto.MasterMessage>();
        Thread agent = new Thread() {
            @Override
            public void run() {
                try (Socket s = socket.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Only the first request is read, so exactly one message ends up in got.
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    got.add(MasterProto.MasterMessage.parseFrom(bytes));
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    for (MasterProto.MasterMessage m : answers) {
                        out.writeInt(m.getSerializedSize());
                        out.write(m.toByteArray());
                    }
                    // This read blocks until the server side closes, keeping the connection open
                    // while the worker consumes the answers, and returns -1 on close.
                    in.read();
                } catch (Exception e) {
                    // the server closed the connection
                }
            }
        };
        agent.start();
        SocketWorkerChannel channel = new SocketWorkerChannel(new Agent("127.0.0.1", socket.getLocalPort()));
        // The worker goes into the array before run, so the caller still has it when run throws.
        // The string is the device content id that the request carries.
        worker[0] = new AgentBackupPartitionTableWorker(channel, "41AB2316");
        try {
            worker[0].run();
        } finally {
            // Closing the channel first ends the agent thread's blocking read, so the join,
            // bounded at 10 seconds, can finish.
            channel.close();
            agent.join(10000);
            socket.close();
        }
        // Reached only when run returned normally. got then holds the single request the agent
        // read.
        return got.get(0).getSectorBackupRequest();
    }

    @Test
    public void sectorsAreCollectedUntilTheEndOfTheStream() throws Exception {
        AgentBackupPartitionTableWorker[] worker = new AgentBackupPartitionTableWorker[1];
        // Two sectors come without end of stream and one with it, followed by REQUEST_FINISHED.
        SectorProto.SectorBackupRequest request = run(worker, sectors(false, 0, 1), sectors(true, 2048),
                response(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED));
        assertEquals("41AB2316", request.getDeviceContentId());
        assertTrue(worker[0].getSuccessful());
        // The key set iterates in sector order across both stream messages: 0, 1, 2048.
        assertEquals(Arrays.asList(0L, 1L, 2048L), new ArrayList<Long>(worker[0].getSectorDataMap().keySet()));
        assertEquals(512, worker[0].getSectorDataMap().get(2048L).length);
        assertArrayEquals(new byte[] { 1, 0 }, Arrays.copyOf(worker[0].getSectorDataMap().get(1L), 2));
    }

    @Test
    public void anAgentErrorFailsTheBackup() throws Exception {
        AgentBackupPartitionTableWorker[] worker = new AgentBackupPartitionTableWorker[1];
        try {
            // run throws before got is read, yet worker[0] has already been set for the check
            // below.
            run(worker, response(CommonProto.CommandResponse.eResponse.REQUEST_ERROR));
            fail("the agent's error was not reported");
        } catch (AgentWorkerException e) {
            assertEquals(AgentBackupPartitionTableWorker.AGENT_COULD_NOT_BACKUP_PARTITION_TABLE, e.getMsgKey());
        }
        assertFalse(worker[0].getSuccessful());
    }
}
