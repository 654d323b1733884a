/*
 * Stand-in for the CDP agent: the program that runs on the protected machine,
 * listens for the server (port 1167) and reads or writes that machine's
 * devices and files. The agent itself can't be had; this small program speaks
 * the same protocol (MasterMessage framed as a 4-byte big-endian length and its
 * bytes, the handshake with a key pair of its own) and does the work on this
 * machine, with image files in place of devices:
 *
 *   agent.port     the port to listen on (1167)
 *   agent.key      its private key, PKCS#8 PEM, made on first start (agent-key.pem)
 *   agent.volumes  volume images, comma separated, each path[=mount point]
 *                  (ext2/3/4 images are read through dumpe2fs and reported as
 *                  ContentExt3; NTFS and ReiserFS images, told by their boot
 *                  sector and superblock, as ContentNtfs and ContentReiser with
 *                  every block allocated; the first volume's mount point
 *                  defaults to "/")
 *   agent.disks    disk images with an MBR or GPT partition table, comma separated
 *   agent.recovery true to run in recovery mode (bare-metal restore to another host)
 *
 * Only what the server's workers send and read is answered. Not done: file
 * exclusions during a backup, MBR extended partitions, device and FIFO nodes in
 * a file restore, QuickLZ blocks.
 */
package agent;

import com.dalralin.backup.server.net.AuthProto;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.net.SectorProto;
import com.dalralin.util.Util;
import com.dalralin.util.safe.RsaKeys;
import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class AgentStandIn {
    static final int SECTOR = 512;
    static final int BATCH_BYTES = 64 * 1024;
    static final int MD5_BATCH = 1024;

    final int port;
    final boolean recoveryMode;
    final KeyPair keys;
    final List<String[]> volumes = new ArrayList<String[]>();
    final List<String> disks = new ArrayList<String>();
    /** The mariadbd processes started for database restores, by uuid. */
    static final Map<String, Process> mysqlInstances = new ConcurrentHashMap<String, Process>();

    public AgentStandIn(Properties p) throws Exception {
        port = Integer.parseInt(p.getProperty("agent.port", "1167"));
        recoveryMode = Boolean.parseBoolean(p.getProperty("agent.recovery", "false"));
        keys = loadKeys(new File(p.getProperty("agent.key", "agent-key.pem")));
        for (String v : p.getProperty("agent.volumes", "").split(",")) {
            if (!v.isEmpty()) {
                String[] pm = v.split("=", 2);
                volumes.add(new String[] { pm[0], pm.length > 1 ? pm[1] : volumes.isEmpty() ? "/" : null });
            }
        }
        for (String d : p.getProperty("agent.disks", "").split(",")) {
            if (!d.isEmpty()) {
                disks.add(d);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        AgentStandIn agent = new AgentStandIn(System.getProperties());
        ServerSocket ss = new ServerSocket(agent.port);
        log("listening on port " + agent.port);
        agent.serve(ss);
    }

    /** Accepts connections until the socket is closed, each on its own thread. */
    public void serve(ServerSocket ss) {
        while (!ss.isClosed()) {
            final Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                return;
            }
            new Thread(() -> {
                try (Socket c = s) {
                    new Connection(c).run();
                } catch (Exception e) {
                    log("connection ended: " + e);
                }
            }).start();
        }
    }

    static void log(String s) {
        System.err.println("agent: " + s);
    }

    // ---- keys -------------------------------------------------------------

    static KeyPair loadKeys(File f) throws Exception {
        if (!f.exists()) {
            PrivateKey priv = RsaKeys.generateKeyPair(2048).getPrivate();
            Files.write(f.toPath(), RsaKeys.encodePkcs8Pem(priv).getBytes(StandardCharsets.US_ASCII));
        }
        return RsaKeys.parsePkcs8KeyPair(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII));
    }

    // ---- devices ----------------------------------------------------------

    /** An image file and what the agent reports for it. */
    static class Dev {
        String path;
        DeviceProto.DeviceInfo info;
        int blockSize;
        /** Allocated block ranges [start, end] of an ext file system. */
        List<long[]> extents = new ArrayList<long[]>();
    }

    List<Dev> devices() throws IOException, InterruptedException {
        List<Dev> list = new ArrayList<Dev>();
        for (String[] v : volumes) {
            list.add(volume(v[0], v[1]));
        }
        for (String d : disks) {
            list.add(disk(d));
        }
        return list;
    }

    Dev find(String key) throws IOException, InterruptedException {
        for (Dev d : devices()) {
            if (d.path.equals(key) || d.info.getContentId().equals(key)) {
                return d;
            }
        }
        throw new IOException("no device " + key);
    }

    static String pathId(String path) throws IOException {
        return UUID.nameUUIDFromBytes(new File(path).getCanonicalPath().getBytes(StandardCharsets.UTF_8)).toString();
    }

    static Dev volume(String path, String mountPoint) throws IOException, InterruptedException {
        Dev d = new Dev();
        d.path = path;
        long size = new File(path).length();
        DeviceProto.DeviceInfo.Builder b = DeviceProto.DeviceInfo.newBuilder();
        b.setDeviceType(DeviceProto.DeviceType.DeviceTypeVolume).setDevicePath(path).setDeviceSize(size);
        DeviceProto.FileSystemProperties.Builder fs = DeviceProto.FileSystemProperties.newBuilder();
        if (mountPoint != null) {
            fs.addMountPoints(mountPoint);
        }
        Map<String, String> sb = new HashMap<String, String>();
        Process p = new ProcessBuilder("dumpe2fs", path).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            int colon = line.indexOf(':');
            if (line.startsWith("  Free blocks: ")) {
                sb.merge("free", line.substring(15), (a, c) -> a + "," + c);
            } else if (colon > 0 && !line.startsWith(" ")) {
                sb.putIfAbsent(line.substring(0, colon), line.substring(colon + 1).trim());
            }
        }
        if (p.waitFor() == 0 && sb.containsKey("Block count")) {
            d.blockSize = Integer.parseInt(sb.get("Block size"));
            long count = Long.parseLong(sb.get("Block count"));
            // the allocated extents are the gaps between the free ranges
            long next = 0;
            for (String r : sb.getOrDefault("free", "").split(",")) {
                r = r.trim();
                if (r.isEmpty()) {
                    continue;
                }
                String[] se = r.split("-");
                long s = Long.parseLong(se[0]), e = Long.parseLong(se[se.length - 1]);
                if (s > next) {
                    d.extents.add(new long[] { next, s - 1 });
                }
                next = e + 1;
            }
            if (next < count) {
                d.extents.add(new long[] { next, count - 1 });
            }
            b.setContentId(sb.get("Filesystem UUID")).setContentType(DeviceProto.ContentType.ContentExt3);
            fs.setBlockSize(d.blockSize).setNumBlocks(count)
                    .setNumAllocatedBlocks(count - Long.parseLong(sb.get("Free blocks")));
        } else {
            d.blockSize = 4096;
            long count = size / d.blockSize;
            // NTFS and ReiserFS: every block allocated, as one extent
            byte[] boot = readAt(path, 0, 0x50), reiser = readAt(path, 65536, 100);
            if (new String(boot, 3, 8, StandardCharsets.US_ASCII).equals("NTFS    ")) {
                b.setContentId(Util.toHex(boot, 0x48, 8).replace(" ", "")).setContentType(DeviceProto.ContentType.ContentNtfs);
            } else if (new String(reiser, 52, 6, StandardCharsets.US_ASCII).equals("ReIsEr")) {
                b.setContentId(Util.toHex(reiser, 84, 16).replace(" ", "")).setContentType(DeviceProto.ContentType.ContentReiser);
            } else {
                count = 0;
                b.setContentId(pathId(path)).setContentType(DeviceProto.ContentType.ContentUnknown);
            }
            if (count > 0) {
                d.extents.add(new long[] { 0, count - 1 });
            }
            fs.setBlockSize(d.blockSize).setNumBlocks(size / d.blockSize).setNumAllocatedBlocks(count);
        }
        d.info = b.setFilesystem(fs).build();
        return d;
    }

    static Dev disk(String path) throws IOException {
        Dev d = new Dev();
        d.path = path;
        long size = new File(path).length();
        byte[] mbr = readAt(path, 0, SECTOR);
        DeviceProto.ContentType type = DeviceProto.ContentType.ContentUnknown;
        if ((mbr[510] & 0xff) == 0x55 && (mbr[511] & 0xff) == 0xaa) {
            type = (mbr[446 + 4] & 0xff) == 0xee ? DeviceProto.ContentType.ContentGpt : DeviceProto.ContentType.ContentMbr;
        }
        d.info = DeviceProto.DeviceInfo.newBuilder().setDeviceType(DeviceProto.DeviceType.DeviceTypeDisk)
                .setContentId(pathId(path)).setDevicePath(path).setDeviceSize(size).setContentType(type)
                .setDiskInfo(DeviceProto.DiskInfo.newBuilder().setSerialNumber(pathId(path)).setSectorSize(SECTOR)
                        .setNumSectors(size / SECTOR))
                .build();
        return d;
    }

    /** The sectors that hold a disk's partition table. */
    static List<Long> tableSectors(Dev d) throws IOException {
        List<Long> list = new ArrayList<Long>();
        list.add(0L);
        if (d.info.getContentType() == DeviceProto.ContentType.ContentGpt) {
            long last = d.info.getDiskInfo().getNumSectors() - 1;
            for (long s = 1; s <= 33; s++) {
                list.add(s);
            }
            for (long s = last - 32; s <= last; s++) {
                list.add(s);
            }
        }
        return list;
    }

    static byte[] readAt(String path, long offset, int length) throws IOException {
        byte[] buf = new byte[length];
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(offset);
            int n = 0;
            while (n < length) {
                int r = f.read(buf, n, length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        }
        return buf;
    }

    // ---- one connection ---------------------------------------------------

    class Connection {
        final DataInputStream in;
        final DataOutputStream out;

        Connection(Socket s) throws IOException {
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
        }

        MasterMessage read() throws IOException {
            byte[] buf = new byte[in.readInt()];
            in.readFully(buf);
            return MasterMessage.newBuilder().mergeFrom(buf).build();
        }

        void write(MasterMessage.Builder m) throws IOException {
            byte[] buf = m.build().toByteArray();
            out.writeInt(buf.length);
            out.write(buf);
            out.flush();
        }

        void respond(CommonProto.CommandResponse.eResponse r) throws IOException {
            write(MasterMessage.newBuilder().setCommandResponse(CommonProto.CommandResponse.newBuilder().setResponse(r)));
        }

        void run() throws Exception {
            if (!handshake()) {
                return;
            }
            while (true) {
                MasterMessage m;
                try {
                    m = read();
                } catch (IOException e) {
                    return; // the server closed the channel
                }
                try {
                    dispatch(m);
                } catch (IOException e) {
                    log("request failed: " + e);
                    respond(CommonProto.CommandResponse.eResponse.REQUEST_ERROR);
                }
            }
        }

        /**
         * The server sends its HostStatusInfo, the agent its AgentStatusInfo;
         * the server accepts, refuses, or sends a challenge to sign first.
         */
        boolean handshake() throws Exception {
            if (!read().hasHostStatusInfo()) {
                return false;
            }
            write(MasterMessage.newBuilder().setAgentStatusInfo(AuthProto.AgentStatusInfo.newBuilder()
                    .setVersion(CommonProto.SystemVersionInfo.newBuilder()
                            .setOsFlags(CommonProto.SystemVersionInfo.OsFlags.Linux))
                    .setRecoveryMode(recoveryMode).setPublicKey(RsaKeys.encodePublicKeyPem(keys.getPublic()))));
            AuthProto.AuthResponse r = read().getAuthResponse();
            if (r.getStatus() == AuthProto.AuthResponse.AuthStatus.Success && r.hasChallengeRequest()) {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign(keys.getPrivate());
                sig.update(r.getChallengeRequest().toByteArray());
                write(MasterMessage.newBuilder().setAuthResponse(AuthProto.AuthResponse.newBuilder()
                        .setStatus(AuthProto.AuthResponse.AuthStatus.Success)
                        .setChallengeResponse(ByteString.copyFrom(sig.sign()))));
                r = read().getAuthResponse();
            }
            if (r.getStatus() != AuthProto.AuthResponse.AuthStatus.Success) {
                log("server refused the handshake: " + r.getStatus());
                return false;
            }
            return true;
        }

        void dispatch(MasterMessage m) throws Exception {
            if (m.hasDevicesRequest()) {
                DeviceProto.DeviceList.Builder b = DeviceProto.DeviceList.newBuilder();
                for (Dev d : devices()) {
                    b.addDevices(d.info);
                }
                write(MasterMessage.newBuilder().setDeviceList(b));
            } else if (m.hasFileListRequest()) {
                fileList(m.getFileListRequest().getParentDirectory());
            } else if (m.hasBackupRequest()) {
                backup(m.getBackupRequest());
            } else if (m.hasFileRestoreRequest()) {
                fileRestore(m.getFileRestoreRequest());
            } else if (m.hasBmrRequest()) {
                bareMetalRestore(m.getBmrRequest());
            } else if (m.hasBmrPostRestoreRequest()) {
                RestoreProto.BmrPostRestoreRequest r = m.getBmrPostRestoreRequest();
                if (r.getAction() == RestoreProto.BmrPostRestoreRequest.Action.ACTION_FSCK) {
                    for (DeviceProto.DeviceInfo di : r.getDevicesList()) {
                        Dev d = find(di.getDevicePath());
                        if (d.info.getContentType() == DeviceProto.ContentType.ContentExt3
                                && new ProcessBuilder("e2fsck", "-f", "-y", d.path).inheritIO().start().waitFor() > 1) {
                            throw new IOException("e2fsck failed on " + d.path);
                        }
                    }
                }
                respond(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
            } else if (m.hasSectorBackupRequest()) {
                Dev d = find(m.getSectorBackupRequest().getDeviceContentId());
                SectorProto.SectorDataStream.Builder s = SectorProto.SectorDataStream.newBuilder();
                for (long n : tableSectors(d)) {
                    s.addSectors(SectorProto.SectorData.newBuilder().setSectorNum(n)
                            .setSectorBytes(ByteString.copyFrom(readAt(d.path, n * SECTOR, SECTOR))));
                }
                write(MasterMessage.newBuilder().setSectorDataStream(s.setIsEndOfStream(true)));
                respond(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
            } else if (m.hasSectorRestoreRequest()) {
                Dev d = find(m.getSectorRestoreRequest().getTargetDevicePath());
                write(MasterMessage.newBuilder().setSectorRestoreResponse(SectorProto.SectorRestoreResponse.newBuilder()));
                try (RandomAccessFile f = new RandomAccessFile(d.path, "rw")) {
                    SectorProto.SectorDataStream s;
                    do {
                        s = read().getSectorDataStream();
                        for (SectorProto.SectorData sd : s.getSectorsList()) {
                            f.seek(sd.getSectorNum() * SECTOR);
                            f.write(sd.getSectorBytes().toByteArray());
                        }
                    } while (!s.getIsEndOfStream());
                }
                respond(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
            } else if (m.hasUpdatePartitionsRequest()) {
                // an image file has no kernel partition table to re-read
                find(m.getUpdatePartitionsRequest().getTargetDevicePath());
                respond(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
            } else if (m.hasMysqlStartRestoreRequest()) {
                String uuid = startMysql(m.getMysqlStartRestoreRequest());
                write(MasterMessage.newBuilder()
                        .setCommandResponse(CommonProto.CommandResponse.newBuilder()
                                .setResponse(CommonProto.CommandResponse.eResponse.REQUEST_OK))
                        .setMysqlRestoreIdent(RestoreProto.MySQLRestoreIdentifier.newBuilder().setUuid(uuid)));
            } else if (m.hasMysqlFinishRestoreRequest()) {
                Process p = mysqlInstances.remove(m.getMysqlFinishRestoreRequest().getUuid());
                if (p == null) {
                    throw new IOException("no database instance " + m.getMysqlFinishRestoreRequest().getUuid());
                }
                p.destroy();
                p.waitFor();
                respond(CommonProto.CommandResponse.eResponse.REQUEST_OK);
            } else if (!m.hasCommandResponse()) {
                respond(CommonProto.CommandResponse.eResponse.REFUSED_UNKNOWN);
            }
        }

        void fileList(String dir) throws IOException {
            RestoreProto.FileInfoCollection.Builder c = RestoreProto.FileInfoCollection.newBuilder();
            File[] children = new File(dir).listFiles();
            for (File f : children == null ? new File[0] : children) {
                Path p = f.toPath();
                RestoreProto.FileInfo.Builder fi = RestoreProto.FileInfo.newBuilder().setFilePath(f.getName());
                fi.setFileType(Files.isSymbolicLink(p) ? RestoreProto.FileInfo.FileType.FT_SYMLINK
                        : Files.isDirectory(p) ? RestoreProto.FileInfo.FileType.FT_DIRECTORY
                                : RestoreProto.FileInfo.FileType.FT_FILE);
                Map<String, Object> a = Files.readAttributes(p,
                        "unix:mode,uid,gid,size,lastAccessTime,lastModifiedTime,ctime", LinkOption.NOFOLLOW_LINKS);
                fi.setFileSize(Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) ? 0 : (Long) a.get("size"));
                fi.setLinuxDetails(RestoreProto.LinuxFileDetails.newBuilder().setMode((Integer) a.get("mode"))
                        .setUid((Integer) a.get("uid")).setGid((Integer) a.get("gid"))
                        .setAccessTime(((FileTime) a.get("lastAccessTime")).toMillis() / 1000)
                        .setModifyTime(((FileTime) a.get("lastModifiedTime")).toMillis() / 1000)
                        .setChangeTime(((FileTime) a.get("ctime")).toMillis() / 1000));
                c.addFiles(fi);
            }
            write(MasterMessage.newBuilder().setFileList(c.setIsEnd(true)));
        }

        // ---- backup -------------------------------------------------------

        /**
         * AgentBackupRequestWorker: REQUEST_OK, the snapshot states, the
         * BackupResponse. AgentBackupWorker: the blocks (after asking for the
         * server's MD5s when it has a previous backup), progress, the
         * allocated extents, REQUEST_FINISHED.
         */
        void backup(BackupProto.BackupRequest req) throws Exception {
            Dev d = find(req.getDeviceContentId());
            respond(CommonProto.CommandResponse.eResponse.REQUEST_OK);
            state(BackupProto.BackupStateNotification.BackupState.StartingSnapshot);
            state(BackupProto.BackupStateNotification.BackupState.FinishedSnapshot);
            // without change tracking every backup after the first compares MD5s
            boolean needMd5s = !req.getIsSeed();
            byte[] sessionKey = new byte[16];
            new java.security.SecureRandom().nextBytes(sessionKey);
            write(MasterMessage.newBuilder().setBackupResponse(BackupProto.BackupResponse.newBuilder()
                    .setNewSessionKey(ByteString.copyFrom(sessionKey)).setNeedMd5S(needMd5s).setDevice(d.info)));

            List<Long> blocks = new ArrayList<Long>();
            for (long[] e : d.extents) {
                for (long b = e[0]; b <= e[1]; b++) {
                    blocks.add(b);
                }
            }
            boolean zlib = req.getCompressionType() == 2;
            long processed = 0;
            boolean exhausted = !needMd5s;
            BackupProto.BlockDataStream.Builder stream = BackupProto.BlockDataStream.newBuilder();
            int streamBytes = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (RandomAccessFile f = new RandomAccessFile(d.path, "r")) {
                for (int i = 0; i < blocks.size(); i += MD5_BATCH) {
                    List<Long> batch = blocks.subList(i, Math.min(blocks.size(), i + MD5_BATCH));
                    Map<Long, ByteString> known = new HashMap<Long, ByteString>();
                    if (!exhausted) {
                        write(MasterMessage.newBuilder()
                                .setMd5Request2(BackupProto.Md5Request2.newBuilder().addAllBlockList(batch)));
                        BackupProto.Md5Response2 r = read().getMd5Response2();
                        for (int k = 0; k < r.getBlockNumsCount(); k++) {
                            known.put(r.getBlockNums(k), r.getChecksums(k));
                        }
                        exhausted = r.getExhausted();
                    }
                    for (long b : batch) {
                        byte[] data = new byte[d.blockSize];
                        f.seek(b * d.blockSize);
                        f.readFully(data);
                        ByteString sum = ByteString.copyFrom(md5.digest(data));
                        processed++;
                        if (sum.equals(known.get(b))) {
                            continue;
                        }
                        BackupProto.BlockData.Builder bd = BackupProto.BlockData.newBuilder().setBlockNum(b)
                                .setMd5Bytes(sum);
                        if (zlib) {
                            Deflater def = new Deflater(Math.min(9, req.getCompressionLevel()));
                            def.setInput(data);
                            def.finish();
                            byte[] buf = new byte[d.blockSize * 2 + 64];
                            int n = def.deflate(buf);
                            def.end();
                            bd.setBlockBytes(ByteString.copyFrom(buf, 0, n)).setCompressed(true)
                                    .setCompression(BackupProto.BlockData.BlockCompressionType.ZLIB);
                        } else {
                            bd.setBlockBytes(ByteString.copyFrom(data));
                        }
                        BackupProto.BlockData built = bd.build();
                        stream.addBlocks(built);
                        streamBytes += built.getBlockBytes().size();
                        if (streamBytes >= BATCH_BYTES) {
                            write(MasterMessage.newBuilder().setBlockDataStream(stream.setIsEndOfStream(false)));
                            stream = BackupProto.BlockDataStream.newBuilder();
                            streamBytes = 0;
                        }
                    }
                    write(MasterMessage.newBuilder().setBackupProgress(BackupProto.BackupProgress.newBuilder()
                            .setTotalBlocksProcessed(processed).setTotalBlocksToProcess(blocks.size())));
                }
            }
            write(MasterMessage.newBuilder().setBlockDataStream(stream.setIsEndOfStream(true)));
            BackupProto.ExtentStream.Builder es = BackupProto.ExtentStream.newBuilder();
            for (long[] e : d.extents) {
                es.addExtents(BackupProto.Extent.newBuilder().setStart(e[0]).setLength(e[1] - e[0] + 1));
            }
            write(MasterMessage.newBuilder().setExtentStream(es.setIsEndOfStream(true)));
            respond(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
            log("backed up " + d.path + ": " + blocks.size() + " blocks");
        }

        void state(BackupProto.BackupStateNotification.BackupState s) throws IOException {
            write(MasterMessage.newBuilder()
                    .setBackupStateNotification(BackupProto.BackupStateNotification.newBuilder().setBackupState(s)));
        }

        // ---- restores -----------------------------------------------------

        /**
         * AgentRestoreFilesWorker: REQUEST_OK, then a FileRestoreStatus for
         * each FileInfo (paths relative to the base location; a directory
         * comes after its contents), FileData by file id, until REQUEST_FINISHED.
         */
        void fileRestore(RestoreProto.FileRestoreRequest req) throws Exception {
            Path base = Paths.get(req.getBaseLocation());
            respond(CommonProto.CommandResponse.eResponse.REQUEST_OK);
            Map<Long, Object[]> open = new HashMap<Long, Object[]>();
            while (true) {
                MasterMessage m = read();
                if (m.hasCommandResponse()) {
                    return;
                } else if (m.hasFileData()) {
                    RestoreProto.FileData fd = m.getFileData();
                    Object[] o = open.get(fd.getFileId());
                    ((RandomAccessFile) o[0]).write(fd.getData().toByteArray());
                    if (fd.getIsEnd()) {
                        open.remove(fd.getFileId());
                        ((RandomAccessFile) o[0]).close();
                        details((Path) o[1], (RestoreProto.FileInfo) o[2]);
                    }
                } else if (m.hasFileInfo()) {
                    RestoreProto.FileInfo fi = m.getFileInfo();
                    Path p = base.resolve(fi.getFilePath());
                    String error = null;
                    try {
                        Files.createDirectories(p.getParent());
                        switch (fi.getFileType()) {
                        case FT_DIRECTORY:
                            Files.createDirectories(p);
                            details(p, fi);
                            break;
                        case FT_FILE:
                            if (!req.getOverwriteExisting() && Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                                error = "file exists: " + p;
                                break;
                            }
                            Files.deleteIfExists(p);
                            RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw");
                            open.put(fi.getFileId(), new Object[] { f, p, fi });
                            break;
                        case FT_SYMLINK:
                            if (!req.getOverwriteExisting() && Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                                error = "file exists: " + p;
                                break;
                            }
                            Files.deleteIfExists(p);
                            Files.createSymbolicLink(p, Paths.get(fi.getSymlinkPath()));
                            break;
                        default:
                            error = "not restored (" + fi.getFileType() + "): " + p;
                        }
                    } catch (IOException e) {
                        error = e.toString();
                    }
                    RestoreProto.FileRestoreStatus.Builder st = RestoreProto.FileRestoreStatus.newBuilder()
                            .setStatus(error == null ? RestoreProto.FileRestoreStatusEnum.FI_SUCCESS
                                    : RestoreProto.FileRestoreStatusEnum.FI_ERROR);
                    if (error != null) {
                        st.setErrorMsg(error);
                    }
                    write(MasterMessage.newBuilder().setFileRestoreStatus(st));
                }
            }
        }

        void details(Path p, RestoreProto.FileInfo fi) throws IOException {
            if (!fi.hasLinuxDetails()) {
                return;
            }
            RestoreProto.LinuxFileDetails ld = fi.getLinuxDetails();
            Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
            for (int bit = 0; bit < 9; bit++) {
                if ((ld.getMode() & (0400 >> bit)) != 0) {
                    perms.add(all[bit]);
                }
            }
            Files.setPosixFilePermissions(p, perms);
            if ("root".equals(System.getProperty("user.name"))) {
                Files.setAttribute(p, "unix:uid", ld.getUid());
                Files.setAttribute(p, "unix:gid", ld.getGid());
            }
            Files.setLastModifiedTime(p, FileTime.fromMillis(ld.getModifyTime() * 1000));
        }

        /**
         * BareMetalDeviceRestoreWorker: REQUEST_OK, the blocks of the allocated
         * extents (ZLIB ones inflated) written to the target image, REQUEST_FINISHED.
         */
        void bareMetalRestore(RestoreProto.BmrRequest req) throws Exception {
            Dev d = find(req.getTargetDevice().getDevicePath());
            respond(CommonProto.CommandResponse.eResponse.REQUEST_OK);
            long received = 0;
            try (RandomAccessFile f = new RandomAccessFile(d.path, "rw")) {
                long size = req.getBlockCount() * req.getBlockSize();
                if (f.length() < size) {
                    f.setLength(size);
                }
                boolean end = req.getAllocCount() == 0;
                while (!end) {
                    BackupProto.BlockDataStream s = read().getBlockDataStream();
                    for (BackupProto.BlockData bd : s.getBlocksList()) {
                        byte[] data = bd.getBlockBytes().toByteArray();
                        if (bd.getCompressed()) {
                            if (bd.getCompression() != BackupProto.BlockData.BlockCompressionType.ZLIB) {
                                throw new IOException("block " + bd.getBlockNum() + ": " + bd.getCompression());
                            }
                            Inflater inf = new Inflater();
                            inf.setInput(data);
                            data = new byte[req.getBlockSize()];
                            int n = 0;
                            while (n < data.length && !inf.finished()) {
                                n += inf.inflate(data, n, data.length - n);
                            }
                            inf.end();
                        }
                        f.seek(bd.getBlockNum() * req.getBlockSize());
                        f.write(data);
                        received++;
                    }
                    end = s.getIsEndOfStream() || received >= req.getAllocCount();
                }
            }
            respond(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
            log("restored " + received + " blocks to " + d.path);
        }

        /** Starts a mariadbd on the restored data directory and port. */
        String startMysql(RestoreProto.MySQLStartRestoreRequest req) throws Exception {
            File run = Files.createTempDirectory("agent-mysql").toFile();
            List<String> cmd = new ArrayList<String>(Arrays.asList("mariadbd", "--no-defaults",
                    "--datadir=" + req.getDataDir(), "--port=" + req.getNewPort(),
                    "--socket=" + new File(run, "sock"), "--pid-file=" + new File(run, "pid"),
                    // the restored mysql schema has no privilege or plugin rows (MariaDB keeps them in Aria
                    // tables, of which the server restores only the .frm); the server copies through FEDERATED
                    "--skip-grant-tables", "--plugin-load-add=ha_federatedx"));
            if ("root".equals(System.getProperty("user.name"))) {
                cmd.add("--user=root");
            }
            if (req.hasTmpDir() && new File(req.getTmpDir()).isDirectory()) {
                cmd.add("--tmpdir=" + req.getTmpDir());
            }
            if (req.hasInnodbDataFilePath() && !req.getInnodbDataFilePath().isEmpty()) {
                cmd.add("--innodb-data-file-path=" + req.getInnodbDataFilePath());
            }
            if (req.getInnodbLogFileSize() > 0) {
                cmd.add("--innodb-log-file-size=" + req.getInnodbLogFileSize());
            }
            if (req.hasInnodbFilePerTable()) {
                cmd.add("--innodb-file-per-table=" + req.getInnodbFilePerTable());
            }
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(run, "out.log"))
                    .start();
            for (int i = 0; i < 600; i++) {
                try (Socket s = new Socket("127.0.0.1", req.getNewPort())) {
                    String uuid = UUID.randomUUID().toString();
                    mysqlInstances.put(uuid, p);
                    log("mariadbd " + uuid + " on port " + req.getNewPort() + " for " + req.getDataDir());
                    return uuid;
                } catch (IOException e) {
                    if (!p.isAlive()) {
                        break;
                    }
                    Thread.sleep(100);
                }
            }
            p.destroy();
            throw new IOException("mariadbd did not start, see " + new File(run, "out.log"));
        }
    }
}
