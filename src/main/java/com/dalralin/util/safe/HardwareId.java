package com.dalralin.util.safe;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.dalralin.util.Util;

/**
 * The id of the machine the server runs on, which licences and activations are bound to.
 */
public class HardwareId {

    private static final String[] machineIdFiles = { "/etc/machine-id", "/var/lib/dbus/machine-id" };

    public static String getId() throws IOException {
        return readHardwareId();
    }

    /** SHA-1 (hex) of the machine id, or of the host name where the system has none. */
    public static String readHardwareId() throws IOException {
        String source = null;
        for (String path : machineIdFiles) {
            File f = new File(path);
            if (f.isFile()) {
                source = new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
                break;
            }
        }
        if (source == null || source.length() == 0) {
            source = InetAddress.getLocalHost().getHostName();
        }
        try {
            return Util.toHex(MessageDigest.getInstance("SHA-1").digest(source.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static boolean matches(String id) throws IOException {
        return getId().equals(id);
    }
}
