package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.Util;
import com.dalralin.util.UtilException;
import com.dalralin.util.key.KeyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ActivationRequest2 implements Activatable {
    private static String publicKeyResource;
    private PublicKey loadedPublicKey;
    private static final Logger logger = LoggerFactory.getLogger(ActivationRequest2.class.getName());
    private static final String[] strings;
    @I18NMessage("Activation Failed.")
    public static final String activationFailedMessage;
    @I18NMessage("Error reading public key.")
    public static final String publicKeyReadErrorMessage;
    @I18NMessage("Error writing activation info to byte[].")
    public static final String activationWriteErrorMessage;
    @I18NMessage("Error creating symmetric key ")
    public static final String symmetricKeyErrorMessage;
    @I18NMessage("Error Creating cipher")
    public static final String cipherErrorMessage;
    @I18NMessage("Internal error encrypting activation info.")
    public static final String encryptErrorMessage;
    @I18NMessage("Configuration dir is null.")
    public static final String configDirNullMessage;
    private UUID uuid;
    private String serialNumber;
    private String hardwareId;
    private PublicKey publicKey;
    protected long featureFlags;
    protected String productName;
    protected long expiry;
    public static int retryCount = 0;

    public ActivationRequest2(UUID uuid, String serial, String hwid, PublicKey pk, long fflags, String product, long expiry) {
        this.uuid = uuid;
        this.serialNumber = serial;
        this.hardwareId = hwid;
        this.publicKey = pk;
        this.featureFlags = fflags;
        this.productName = product;
        this.expiry = expiry;
    }

    public ActivationRequest2() {
     } 

    public static void applyActivation(byte[] activationInfo) throws Exception {
        try {
            writeActivationFile(activationInfo);
        } catch(IOException ioe) {
            logger.error(ioe, activationFailedMessage, new Object[0]);
            throw new LicenseException(strings[11], ioe);
        }
        ActivationManager.getInstance().reloadActivation();
     }

    public String encrypt() throws Exception {
        boolean x = RsaKeys.isDebug;
        try {
            loadPublicKey();
         } catch(Exception e) {
            logger.error(e, publicKeyReadErrorMessage, new Object[0]);
            return null;
         }
        byte[] serializedData;
        try {
            serializedData = serialize();
         } catch(Exception e) {
            logger.error(e, activationWriteErrorMessage, new Object[0]);
            return null;
         }
        byte[] symmetricKey;
        SecretKeySpec symmetricKeySpec;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(strings[5]);
            symmetricKey = keyGen.generateKey().getEncoded();
            symmetricKeySpec = new SecretKeySpec(symmetricKey, strings[5]);
         } catch(Exception e) {
            logger.error(e, symmetricKeyErrorMessage, new Object[0]);
            return null;
         }
        Cipher asymmetricCipher;
        Cipher symmetricCipher;
        byte[] iv;
        try {
            asymmetricCipher = Cipher.getInstance(strings[4]);
            symmetricCipher = Cipher.getInstance(strings[2]);
            asymmetricCipher.init(Cipher.ENCRYPT_MODE, this.loadedPublicKey);
            iv = new byte[8];
            SecureRandom random;
            try {
                random = SecureRandom.getInstance(strings[1]);
            } catch(NoSuchAlgorithmException e) {
                throw new ActivationException(strings[3], e);
            }
            random.nextBytes(iv);
            symmetricCipher.init(Cipher.ENCRYPT_MODE, symmetricKeySpec, new IvParameterSpec(iv));
         } catch(GeneralSecurityException e) {
            logger.error(e, cipherErrorMessage, new Object[0]);
            return null;
         } catch(ActivationException e) {
            logger.error(e, cipherErrorMessage, new Object[0]);
            return null;
         }
        byte[] encryptedSymmetricSecret;
        byte[] encryptedActivationInfo;
        byte[] result;
        try {
            encryptedSymmetricSecret = asymmetricCipher.doFinal(symmetricKey);
            encryptedActivationInfo = symmetricCipher.doFinal(serializedData);
            // layout: encrypted symmetric key, IV, encrypted activation info
            result = new byte[encryptedSymmetricSecret.length + iv.length + encryptedActivationInfo.length];
            int i = 0;
            int j = 0;
            while(true) {
                if(j < encryptedSymmetricSecret.length) {
                    result[i] = encryptedSymmetricSecret[j];
                    j++;
                    i++;
                    if(x) {
                        break;
                    }
                    continue;
                }
                j = 0;
                break;
            }
            while(true) {
                if(j < iv.length) {
                    result[i] = iv[j];
                    j++;
                    i++;
                    if(x) {
                        break;
                    }
                    continue;
                }
                j = 0;
                break;
            }
            while(j < encryptedActivationInfo.length) {
                result[i] = encryptedActivationInfo[j];
                j++;
                i++;
                if(x) {
                    break;
                }
            }
         } catch(GeneralSecurityException e) {
            logger.error(e, encryptErrorMessage, new Object[0]);
            return null;
         }
        return StatusMessage.encodeBase64(result);
     }

    private byte[] serialize() throws IOException, UtilException, ActivationException {
        int len = computeSize();
        byte[] buf = new byte[len];
        int off = 0;
        byte[] bytes = this.uuid.getRawBytes();
        off += Util.writeUnsigned16(buf, off, bytes.length);
        System.arraycopy(bytes, 0, buf, off, bytes.length);
        off += bytes.length;
        bytes = this.hardwareId.getBytes(strings[0]);
        off += Util.writeUnsigned16(buf, off, bytes.length);
        System.arraycopy(bytes, 0, buf, off, bytes.length);
        off += bytes.length;
        bytes = RsaKeys.encodePublicKeyPem(this.publicKey).getBytes(strings[0]);
        off += Util.writeUnsigned16(buf, off, bytes.length);
        System.arraycopy(bytes, 0, buf, off, bytes.length);
        off += bytes.length;
        bytes = this.serialNumber.getBytes(strings[0]);
        off += Util.writeUnsigned16(buf, off, bytes.length);
        System.arraycopy(bytes, 0, buf, off, bytes.length);
        off += bytes.length;
        off += Util.writeUnsigned64(buf, off, this.featureFlags);
        bytes = this.productName.getBytes(strings[0]);
        off += Util.writeUnsigned16(buf, off, bytes.length);
        byte[] result = bytes;
        if(!RsaKeys.isDebug) {
            System.arraycopy(bytes, 0, buf, off, bytes.length);
            off += bytes.length;
            off += Util.writeUnsigned64(buf, off, this.expiry);
            if(off != len) throw new KeyException(strings[14] + len + strings[12] + off + strings[13]);
            result = buf;
        }
        return result;
     }

    private int computeSize() throws IOException, ActivationException {
        int size = 0;
        size += 2;
        size += this.uuid.getRawBytes().length;
        size += 2;
        size += this.hardwareId.getBytes(strings[0]).length;
        size += 2;
        size += RsaKeys.encodePublicKeyPem(this.publicKey).getBytes(strings[0]).length;
        size += 2;
        size += this.serialNumber.getBytes(strings[0]).length;
        size += 8;
        size += 2;
        size += this.productName.getBytes(strings[0]).length;
        size += 8;
        return size;
     }

    private void loadPublicKey() throws ActivationException {
        this.loadedPublicKey = RsaKeys.parsePublicKey(publicKeyResource);
     }

    public static void writeActivationFile(byte[] info) throws IOException {
        boolean exitLoop = RsaKeys.isDebug;
        if(info == null) {
            return;
        }
        File cfgDir;
        try {
            cfgDir = new File(GlobalUtil.configDir);
        } catch(NullPointerException e) {
            logger.error(configDirNullMessage, new Object[0]);
            return;
        }
        File activationFile = new File(cfgDir, strings[15]);
        OutputStream fos = null;
        try {
            LicenseManager.lock.lock();
            fos = new FileOutputStream(activationFile);
            fos.write(info);
         } finally {
            if(!exitLoop) {
                if(fos != null) {
                    try {
                        fos.close();
                     } catch(IOException ignored) {
                     }
                 }
                LicenseManager.lock.unlock();
             }
         }
     }

    public static String generateActivation(String uuid, String serial) throws Exception {
        UUID u = UUID.fromString(uuid);
        String hwId = HardwareId.getId();
        PublicKey pk = RsaKeys.loadKeyPair().getPublic();
        ActivationRequest2 req = new ActivationRequest2(u, serial, hwId, pk, 65792L, strings[6], 3974885627L);
        return req.encrypt();
     }

    public static void main(String[] args) throws Exception {
        System.setProperty(strings[7], GlobalUtil.configDir + strings[10]);
        Security.addProvider(new BouncyCastleProvider());
        String uuid = strings[8];
        String serial = strings[9];
        System.out.println(generateActivation(uuid, serial));
     }

    private static char[] xorChars(String data) {
        char[] c = data.toCharArray();
        if(c.length == 1) {
            c[0] ^= 8;
         }
        return c;
     }

    private static String decodeString(char[] data) {
        char[] c = data;
        int s = c.length;
        for(int l = 0; s > l; l++) {
            c[l] = (char)(c[l] ^ (l % 5 != 0 ? (l % 5 != 1 ? (l % 5 != 2 ? (l % 5 != 3 ? 8 : 19) : 71) : 28) : 109));
         }
        return new String(c).intern();
     }

    // decodes the message constants, the string table and the public key resource
    static {
        encryptErrorMessage = decodeString(xorChars("(n5|z\0362\006p|\004j&ga\002r\025vy\030y4g:Cy)pz\024l3>m\037n(a"));
        activationFailedMessage = decodeString(xorChars("(n5|z\0362\006p|\004j&ga\002r\025vy\030y4g:C}$ga\033}3zg\0031!ra\001y#"));
        symmetricKeyErrorMessage = decodeString(xorChars("(n5|z\0362\006p|\004j&ga\002r\025vy\030y4g:Co>~e\010h5zk@w\"j%\010n5|z"));
        publicKeyReadErrorMessage = decodeString(xorChars("(n5|z\0362\006p|\004j&ga\002r\025vy\030y4g:Cl2qd\004\177jxm\02415vi\0111\"az\002n"));
        activationWriteErrorMessage = decodeString(xorChars("(n5|z\0362\006p|\004j&ga\002r\025vy\030y4g:C}$ga\033}3zg\00310aa\031yjvz\037s5"));
        cipherErrorMessage = decodeString(xorChars("(n5|z\0362\006p|\004j&ga\002r\025vy\030y4g:C\177.c`\010njvz\037s5"));
        configDirNullMessage = decodeString(xorChars("(n5|z\0362\006p|\004j&ga\002r\025vy\030y4g:C\177(}n\004{jwa\0371)fd\001"));
        String[] tmp = {
            decodeString(xorChars("8H\001>0")),
            decodeString(xorChars(">T\006\"X?R\000")),
            decodeString(xorChars("/p(dn\004o/<K/_hCC.OrCi\011x.}o")),
            decodeString(xorChars("(n5|z\0362\006p|\004j&ga\002r\025vy\030y4g:Co\"p}\037yjai\003x(~%\030r&ei\004p&qd\010")),
            decodeString(xorChars("?O\006<M.^hCC.OvCi\011x.}o")),
            decodeString(xorChars("/p(dn\004o/")),
            decodeString(xorChars(".X\0273[\010n1vz")),
            decodeString(xorChars("\036y5em\0372,vqCz.\177m")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("Bo\"a~\010nixm\024")),
            decodeString(xorChars(",\1773z~\014h.|fMz&zd\010x}3|\005ygrk\031u1r|\004s)3n\004p\"3k\002i+w(\003s33j\010<0aa\031h\"}")),
            decodeString(xorChars("M~>gm\036<%f|Mk5||\010<")),
            decodeString(xorChars("M~>gm\036")),
            decodeString(xorChars(",\1773z~\014h.|fMu)ugMo.imMq.`e\014h${2My?cm\016h\"w(")),
            decodeString(xorChars("\014\1773z~\014h.|fCx&g")) };
        strings = tmp;
        publicKeyResource = decodeString(xorChars(""));
    }
}
