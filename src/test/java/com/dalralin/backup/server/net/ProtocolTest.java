/*
 * Checks the generated protocol classes in two ways: that the seven descriptor files load and are
 * linked to one another, and that a master message holding parts from every one of them survives
 * length-prefixed framing. The private write and read helpers frame a message as a 4-byte
 * big-endian size followed by its serialized bytes. The framing test writes two frames into one
 * buffer, then reads them back in order with the same helpers and checks that nothing is left
 * over.
 */
package com.dalralin.backup.server.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class ProtocolTest {

    @Test
    public void allSevenDescriptorsLoad() {
        // The order matters: the first six entries are compared, in this order, with the master
        // file's dependency list.
        FileDescriptor[] all = {CommonProto.getDescriptor(), BackupProto.getDescriptor(), DeviceProto.getDescriptor(),
                AuthProto.getDescriptor(), RestoreProto.getDescriptor(), SectorProto.getDescriptor(), MasterProto.getDescriptor()};
        // getDependencies lists a file's imports in the order they are declared, so the master
        // file must import exactly the other six files in this order.
        assertEquals(Arrays.asList(all).subList(0, 6), MasterProto.getDescriptor().getDependencies());
        for (FileDescriptor d : all)
            assertEquals("com.dalralin.backup.server.net", d.getOptions().getJavaPackage());
        // Every field of the master message must be message-typed; the field name is the failure
        // message if one is not.
        for (FieldDescriptor f : MasterProto.MasterMessage.getDescriptor().getFields())
            assertNotNull(f.getName(), f.getMessageType());
    }

    /** As BaseSocketWorkerChannel.write (not built without the worker package): a 4-byte big-endian size, then the message. */
    private static void write(ByteArrayOutputStream out, MasterProto.MasterMessage msg) throws IOException {
        // The prefix comes from getSerializedSize, so it equals the number of bytes writeTo emits
        // next. ByteBuffer is big-endian by default, which matches DataInputStream.readInt.
        out.write(ByteBuffer.allocate(4).putInt(msg.getSerializedSize()).array());
        msg.writeTo(out);
    }

    /** As BaseSocketWorkerChannel.read. */
    private static MasterProto.MasterMessage read(DataInputStream in) throws IOException {
        // readInt consumes the 4-byte prefix and readFully takes exactly that many bytes, so the
        // stream is left at the next frame's prefix. A stream that ends early makes readFully
        // throw EOFException.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        // Parsing only the frame's bytes keeps one message from running into the next.
        return MasterProto.MasterMessage.newBuilder().mergeFrom(bytes).build();
    }

    @Test
    public void masterMessageSurvivesLengthPrefixedFraming() throws IOException {
        // Values are chosen to stress the encoding: 1L << 40 and 1L << 33 need more than 32 bits,
        // so a truncation to int would change them, and the sector carries 512 zero bytes.
        CommonProto.SystemVersionInfo linux = CommonProto.SystemVersionInfo.newBuilder()
                .setOsFlags(CommonProto.SystemVersionInfo.OsFlags.Linux).build();
        DeviceProto.DeviceInfo disk = DeviceProto.DeviceInfo.newBuilder().setDeviceType(DeviceProto.DeviceType.DeviceTypeDisk)
                .setContentId("41AB2316").setDevicePath("/dev/sda").setDeviceSize(1L << 40)
                .setContentType(DeviceProto.ContentType.ContentMbr).build();
        MasterProto.MasterMessage msg = MasterProto.MasterMessage.newBuilder()
                .setEncryptedMessage(MasterProto.EncryptedMessage.newBuilder().setData(ByteString.copyFromUtf8("x")))
                .setCommandResponse(CommonProto.CommandResponse.newBuilder()
                        .setResponse(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED))
                .setBackupProgress(BackupProto.BackupProgress.newBuilder()
                        .setTotalBlocksProcessed(3).setTotalBlocksToProcess(1L << 33))
                .setDeviceList(DeviceProto.DeviceList.newBuilder().addDevices(disk))
                .setHostStatusInfo(AuthProto.HostStatusInfo.newBuilder().setVersion(linux).setHostInit(true))
                .setFileRestoreStatus(RestoreProto.FileRestoreStatus.newBuilder()
                        .setStatus(RestoreProto.FileRestoreStatusEnum.FI_ERROR).setErrorMsg("denied"))
                .setSectorDataStream(SectorProto.SectorDataStream.newBuilder().setIsEndOfStream(true)
                        .addSectors(SectorProto.SectorData.newBuilder().setSectorNum(0)
                                .setSectorBytes(ByteString.copyFrom(new byte[512]))))
                .build();
        // A second, smaller message that is written first, so the test checks that two frames are
        // split at the right place.
        MasterProto.MasterMessage log = MasterProto.MasterMessage.newBuilder()
                .setLogMessage(CommonProto.LogMessage.newBuilder()
                        .setSeverity(CommonProto.LogMessage.eSeverity.Warn).setMessage("snapshot slow")).build();

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        write(wire, log); // the agent's log lines come between the frames
        write(wire, msg);
        byte[] bytes = wire.toByteArray();
        // The first four bytes must be the log message's size in big-endian order.
        assertArrayEquals(ByteBuffer.allocate(4).putInt(log.getSerializedSize()).array(), Arrays.copyOf(bytes, 4));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(log, read(in));
        assertEquals(msg, read(in));
        // After both frames the stream must be at its end, which shows that neither read overran
        // or left bytes behind.
        assertEquals(-1, in.read());
    }
}
