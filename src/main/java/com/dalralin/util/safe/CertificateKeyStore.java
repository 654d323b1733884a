package com.dalralin.util.safe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V1CertificateGenerator;

import java.util.Base64;

/**
 * The class <code>CertificateKeyStore</code> does a myriad of functions regarding setting up
 * a keystore with a cert/private key combination.  It will also convert and verify the same types.
 */
public class CertificateKeyStore
{

	private static Logger log = Logger.getLogger(CertificateKeyStore.class.getName());

   private static final String defaultPassword;

   public static final String defaultAlias;

   public static final String keyStoreType;

   public static final String defaultFileName;


   public static final String certHeader;

   public static final String certFooter;

   public static int sequence = 0;

    /**
    * Gets the default path where the default certificate will be kept.
    * @return (String) The path to the default certificate
    *
    */
   public static String getDefaultPath()
   {
      return System.getProperty(lookupStrings[2]) +  defaultFileName;
   }

   /**
    * Writes the default certificate to the path as returned
    * by getDefaultPath.
    *
    * @see CertificateKeyStore#getDefaultPath()
    *
    */
   public static void writeDefaultCertificate()
   {
      writeCertificate(defaultAlias,getDefaultPath(),null);
   }

   /**
    * Writes the certificate under the given alias and path to
    * disk.  If the keyPair is null, then a KeyPair generated
    * by RsaKeys is used.
    *
    * @param alias
    * @param path
    * @param keyPair
    * @see CertificateKeyStore#writeCertificateWithPassword(String, String, KeyPair, String)
    */
   public static void writeCertificate(String alias, String path,
         KeyPair keyPair)
   {
      writeCertificateWithPassword(alias,path,keyPair,defaultPassword);
   }

   /**
    * Writes the certificate under the given alias and path to
    * disk.  If the keyPair is null, then a KeyPair generated
    * by RsaKeys is used.
    *
    * This method allows using the keystore as a password protected key store
    * mechanism.
    *
    * @param alias
    * @param path
    * @param keyPair
    * @param password
    * @see CertificateKeyStore#createAndWriteCertificate(String, String, KeyPair, String, String)
    */
   public static void writeCertificateWithPassword(String alias,
         String path, KeyPair keyPair,
         String password)
   {
      createAndWriteCertificate(alias,path,keyPair,password,null);
   }

   /**
    * Writes and Creates a certificate under stored values, but with an optional
    * common name.
    * @param alias (String) The alias under which the certificate will be written
    * @param path (String) The path to the keystore file to save certificate
    * @param keyPair (KeyPair) The keyPair to pack into the keystore
    * @param password (String) The password to the keystore file.
    * @param commonName (String) The common name which will be tacked onto the certificate.
    *
    */
   public static void createAndWriteCertificate(String alias, String path,
         KeyPair keyPair, String password, String commonName)
   {
      // Lets create new RSA keys if none were given.
      log.warn(lookupStrings[14] + alias + ".");
      try
      {
         if (!RsaKeys.isDebug)
         {
            if (keyPair == null)
               keyPair = RsaKeys.generateDefaultKeyPair();
         }
         PrivateKey priv = keyPair.getPrivate();

         X509Certificate cert =
               generateCertificate(keyPair.getPublic(), priv, commonName);

         log.debug(encodeCertificatePem(cert));

         saveKeyToKeyStore(priv, cert, alias, path, password);

      } catch (Exception e)
      {
         log.fatal(lookupStrings[15],e);
      }
   }

   /**
    * Import a certificate file into our default keystore and alias.
    * @param keyFile
    * @param certFile
    * @throws CertificateException
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
     * @throws IOException
    */
   public static void importCertificate(String keyFile, String certFile)
         throws CertificateException, KeyStoreException,
         NoSuchAlgorithmException, ActivationException, IOException
   {
      importKeyAndCertificate(keyFile,certFile,defaultAlias,getDefaultPath());
   }

   /**
    * Import a key and it's accompanying certificate into the given key store and alias.
    * @param keyFile
    * @param certFile
    * @param alias
    * @param path
    * @throws ActivationException
    * @throws CertificateException
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
    * @throws IOException
    * @see CertificateKeyStore#saveKeyWithAlias(PrivateKey, X509Certificate, String, String)
    */
   public static void importKeyAndCertificate(String keyFile,
         String certFile, String alias, String path)
         throws ActivationException, CertificateException,
         KeyStoreException, NoSuchAlgorithmException,
         IOException
   {

      saveKeyWithAlias(RsaKeys.parsePrivateKey(keyFile),parseCertificate(certFile),alias,path);

   }

   /**
    * Save a keystore entry with defaults.
    *
    * @throws IOException
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    * @throws KeyStoreException
    * @see CertificateKeyStore#saveKeyWithAlias(PrivateKey, X509Certificate, String, String)
    */
   public static void saveKeyWithDefaults(PrivateKey priv, X509Certificate cert)
         throws KeyStoreException, NoSuchAlgorithmException,
         CertificateException, IOException
   {
      saveKeyWithAlias(priv, cert, defaultAlias, getDefaultPath());
   }

   /**
    * Save a keystore entry with given parameters
    * @param priv
    * @param cert
    * @param alias
    * @param path
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
    * @throws CertificateException
    * @throws IOException
    * @see CertificateKeyStore#saveKeyToKeyStore(PrivateKey, X509Certificate, String, String, String)
    */
   public static void saveKeyWithAlias(PrivateKey priv, X509Certificate cert,
         String alias, String path)
         throws KeyStoreException, NoSuchAlgorithmException,
         CertificateException, IOException
   {
      saveKeyToKeyStore(priv, cert, alias, path, defaultPassword);
   }

   /**
    * Save a keystore entry with given parameters
    * @param priv
    * @param cert
    * @param alias
    * @param path
    * @param password
    * @throws IOException
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    * @throws KeyStoreException
    */
   public static void saveKeyToKeyStore(PrivateKey priv,
         X509Certificate cert, String alias, String path, String password)
         throws KeyStoreException, NoSuchAlgorithmException,
         CertificateException, IOException
   {
      boolean debug = RsaKeys.isDebug;
      try
      {
         checkKeyMatchesCertificate(cert, priv);
      } catch (SignatureException e2)
      {
         log.error(lookupStrings[13]);
         if (!debug)
         {
            if (log.isDebugEnabled())
               log.debug(e2);
         }
         else
            log.debug(e2);
      } catch (ActivationException e)
      {
         log.error(lookupStrings[10],e);
      }
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      keyStore.load(null, null);
      keyStore.setKeyEntry(alias, priv, password.toCharArray(),
            new Certificate[]{cert});
      File f = new File(path);
      FileOutputStream stream = null;
      try
      {
         stream = new FileOutputStream(f);
         keyStore.store(stream,password.toCharArray());
      } finally
      {
         if (!debug || stream != null)
         {
            try
            {stream.close();}catch(Exception e){}
         }
      }
      if (!debug)
      {
         log.warn(lookupStrings[9] + alias + lookupStrings[8] + f.getAbsoluteFile().getAbsolutePath());
         try
         {
            cert.checkValidity();
         } catch (CertificateExpiredException e)
         {
            log.warn(lookupStrings[11]);
         } catch (CertificateNotYetValidException e)
         {
            log.warn(lookupStrings[12]);
         }
      }
   }

   /**
    * Loads a certificate from default file and default alias.  Returns what is left
    * on disk -- this could be broken if another keystore has been installed which matches
    * the default file and default alias.
    * @return java.security.cert.Certificate
    * @throws KeyStoreException
    * @throws IOException
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    */
   public static Certificate loadDefaultCertificate()
         throws NoSuchAlgorithmException,
         CertificateException, KeyStoreException, IOException
   {
      return loadCertificate(defaultAlias,getDefaultPath());
   }

   /**
    * Loads a certificate from the given alias and file specified.
    *
    * @param alias The alias in the keystore.
    * @param file The file to load via the keystore mechanism.
    * @return java.security.cert.Certificate
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    * @throws IOException
    * @throws KeyStoreException
    * @see CertificateKeyStore#loadCertificateFromKeyStore(String, String, String)
    */
   public static Certificate loadCertificate(String alias,String file)
         throws NoSuchAlgorithmException, CertificateException,
         IOException, KeyStoreException
   {
      return loadCertificateFromKeyStore(alias, file, defaultPassword);
   }

   /**
    * Loads a certificate from the given alias and file specified.
    * @param alias The alias in the keystore.
    * @param path The file to load via the keystore mechanism.
    * @param password The password used to secure the file.
    * @return java.security.cert.Certificate
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    * @throws IOException
    * @throws KeyStoreException
    */
   public static Certificate loadCertificateFromKeyStore(String alias,
         String path, String password) throws NoSuchAlgorithmException,
               CertificateException, IOException, KeyStoreException
   {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      File f = new File(path);
      keyStore.load(new FileInputStream(f), password.toCharArray());
      return keyStore.getCertificate(alias);
   }

   /**
    * Verifies the default keystore file.  Checks if the
    * certificate and the key match each other.
    * @throws IOException
    * @throws InvalidKeySpecException
    * @throws NoSuchProviderException
    * @throws SignatureException
    * @throws InvalidKeyException
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    * @throws KeyStoreException
    * @throws UnrecoverableKeyException
    * @throws ActivationException
    */
   public static void verifyDefaultKeyStore()
         throws InvalidKeyException, NoSuchAlgorithmException,
               CertificateException, KeyStoreException,
               UnrecoverableKeyException, SignatureException,
               InvalidKeySpecException, NoSuchProviderException, IOException, ActivationException
   {

         verifyKeyStore(defaultAlias, getDefaultPath());

   }

   /**
    * Verifies a keystore using the given alias against the given key store file.
    * @param alias
    * @param path
    * @throws ActivationException
    * @throws NoSuchProviderException
    * @throws InvalidKeySpecException
    * @throws SignatureException
    * @throws InvalidKeyException
    * @throws IOException
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    * @throws UnrecoverableKeyException
    * @throws KeyStoreException
    * @see CertificateKeyStore#verifyKeyStoreEntry(String, String, String)
    */
   public static void verifyKeyStore(String alias, String path)
         throws NoSuchAlgorithmException, CertificateException,
               IOException, KeyStoreException,
               UnrecoverableKeyException, InvalidKeyException,
               SignatureException, InvalidKeySpecException,
               NoSuchProviderException, ActivationException
   {
      verifyKeyStoreEntry(alias, path, defaultPassword);

   }

   /**
    * Verifies a keystore entry given an alias, password and keystore path.
    * @param alias
    * @param path
    * @param password
    * @throws ActivationException
    * @throws NoSuchProviderException
    * @throws InvalidKeySpecException
    * @throws SignatureException
    * @throws InvalidKeyException
    * @throws IOException
    * @throws CertificateException
    * @throws NoSuchAlgorithmException
    * @throws UnrecoverableKeyException
    * @throws KeyStoreException
    */
   public static void verifyKeyStoreEntry(String alias,
         String path, String password)
         throws NoSuchAlgorithmException, CertificateException,
         IOException, KeyStoreException,
         UnrecoverableKeyException, InvalidKeyException,
         SignatureException, InvalidKeySpecException,
         NoSuchProviderException, ActivationException
   {
      boolean debug = RsaKeys.isDebug;
      KeyStore key = KeyStore.getInstance(keyStoreType);
      File f = new File(path);
      FileInputStream is = new FileInputStream(f);
      try
      {
         if(!debug)
            key.load(is, password.toCharArray());
      } finally
      {
         if (!debug || is != null)
         {
            try
            {is.close();}catch(Exception e){}
         }
      }
      checkKeyMatchesCertificate((X509Certificate) key.getCertificate(alias),
            (PrivateKey) key.getKey(alias, password.toCharArray()));

   }

   /**
    * Checks to see if a key matches a certificate.  If not, then the signature exception
    * will be thrown.
    * @param c
    * @param rsaKey
    * @throws SignatureException
    * @throws ActivationException
    */
   public static void checkKeyMatchesCertificate(X509Certificate c,
         PrivateKey rsaKey) throws SignatureException, ActivationException
   {
      if (!RsaKeys.derivePublicKey(rsaKey).equals(c.getPublicKey()))
         throw new SignatureException(lookupStrings[0]);
   }

   /**
    * Wrapper function for generating a new self-signed certificate.
    *
    * @return java.security.cert.X509Certificate
    * @throws NoSuchProviderException 
    * @throws NoSuchAlgorithmException 
    * @throws InvalidKeyException 
    * @throws SignatureException 
    * @throws InvalidKeySpecException 
    * @see CertificateKeyStore#generateCertificate(PublicKey, PrivateKey, String)
    */
   public static X509Certificate generateSelfSignedCertificate(
         PublicKey keyToUse, PrivateKey selfSigningKey)
         throws Exception
   {
      return generateCertificate(keyToUse, selfSigningKey, null);
   }

   /**
    *
    * Creates a new X.509 Certificate for the given public key, signed with the given private key.
     * @param keyToUse
     * @param selfSigningKey
     * @param commonName (String) Can be null.. this is an optional name added to the issuer and subject names
     * @return java.security.cert.X509Certificate
     * @throws NoSuchProviderException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     * @throws SignatureException 
     * @throws InvalidKeySpecException
     */
   public static X509Certificate generateCertificate(PublicKey keyToUse, PrivateKey selfSigningKey, String commonName)
           throws Exception
   {
      boolean debug = RsaKeys.isDebug;
      String issuer = lookupStrings[7] +
            (!debug ? (commonName != null ? lookupStrings[6] + commonName + lookupStrings[3] : "") : commonName);
      String dn = lookupStrings[4] + (!debug ? (commonName != null?lookupStrings[6] + commonName:""):commonName);

      X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
      BigInteger serial = BigInteger.valueOf((int) Calendar.getInstance()
            .getTimeInMillis()).abs();
      generator.setSerialNumber(serial);
      X509Principal issuerName = new X509Principal(issuer);
      generator.setIssuerDN(issuerName);
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.YEAR, -1);
      generator.setNotBefore(cal.getTime());

      Calendar cal2 = Calendar.getInstance();
      cal2.add(Calendar.YEAR, 100);
      generator.setNotAfter(cal2.getTime());
      X509Principal subjectPrincipal = new X509Principal(dn);
      generator.setSubjectDN(subjectPrincipal);

      generator.setPublicKey(keyToUse);
      generator.setSignatureAlgorithm(lookupStrings[5]);
      X509Certificate cert = generator.generateX509Certificate(selfSigningKey);
      cert.checkValidity();
      cert.verify(keyToUse);
      return cert;

   }

   /**
    * Parses a X509 certificate.
    * @param cert
    * @return java.security.cert.X509Certificate
    * @throws CertificateException
    */
   public static X509Certificate parseCertificate(String cert)
         throws CertificateException
   {

         return (X509Certificate) parseCertificateOfType(cert,lookupStrings[1]);

   }

   /**
    *
    * Parses a certificate of a certain type.
    * @param cert
    * @param type
    * @return java.security.cert.Certificate
    * @throws CertificateException
    */
   public static Certificate parseCertificateOfType(String cert, String type)
         throws CertificateException
   {
      boolean debug = RsaKeys.isDebug;
      CertificateFactory certFactory = CertificateFactory.getInstance(type);
      ByteArrayInputStream stream = null;
      try
      {
         return certFactory.generateCertificate(stream = 
               new ByteArrayInputStream(cert.getBytes()));
      }finally
      {
         if (!debug || stream != null)
         {
            try{stream.close();}catch(Exception e){}
         }
      }
   }

   /**
    *
    * Encodes a certificate in PEM format.
    * @param cert
    * @return java.lang.String
    * @throws CertificateEncodingException
    */
   public static String encodeCertificatePem(X509Certificate cert)
         throws CertificateEncodingException
   {
      Base64.Encoder b64 = Base64.getMimeEncoder();
      StringBuffer sb = new StringBuffer(certHeader).append("\n");
      sb.append(b64.encodeToString(cert.getEncoded())).append("\n");
      sb.append(certFooter);
      return sb.toString();
   }
   
   private static final String[] lookupStrings;
   static
   {
   // Encoded strings in decoding order: certHeader, defaultPassword,
   // defaultFileName, certFooter, keyStoreType, defaultAlias, then the
   // lookup strings 0 to 15.
   String[] tempList1 = new String[]
   {
      "'\004\031#8HlsG[*jq\\ACo}MT^l\031#8'\004",
      "iAU`ro@@",
      "%\007_kly][|p",
      "'\004\031#8Ogp.VO{`GSCjuZP'\004\031#8",
      "@bg",
      "iMD",
      "ILFz|l@Woao\011U`q*YFgck]Q.~oP\024jz*G[z5gH@m}",
      "R\007\001>,",
      "\177ZQ|;bFYk",
      "",
      "E\024poyxHXg{&\011{[(Imd.Fo[Bkg*jXgpd]",
      "Yau?bc]\\\\FK",
      "&\011w@(",
      "E\024poyxHXg{&\011{[(Imd.Fo[Bkg",
      "(\011C||~]Q`5~F\024",
      "][[zp*JQ|acO]mt~L\024,",
      "IFAbq*G[z5iAQm~*]\\k5aLM.zl\011@fp*JQ|acO]mt~L",
      "ILFz|l@Woao\011]}5oQDggoM",
      "ILFz|l@Woao\011]}5dF@.lo]\024xtf@P",
      "ILFz|l@Woao\011Papy\011Zaa*DUzvb\011]zf*YFgck]Q.~oP",
      "I[QoacGS.vo[@gscJUzp*O[|5kE]of*",
      "IFAbq*G[z5i[Qoao\011Wkg~@Rgvk]Q"
   };
   String[] tempList2 = new String[(tempList1.length)];
   for(int z1 = 0;z1 < tempList1.length; ++z1)
   {
     String tempS1 =  tempList1[z1];
     char[] tempTarget1 = tempS1.toCharArray();
     int tempLength1 = (tempTarget1.length);
     for(int tempY=0; tempLength1 > tempY; ++tempY)
     {
        int tempRef1 = tempTarget1[tempY];
        switch(tempY%5)
        {
           case 0:
              tempTarget1[tempY]=(char)(tempRef1^10);
           break;
           case 1:
              tempTarget1[tempY]=(char)(tempRef1^41);
           break;
           case 2:
              tempTarget1[tempY]=(char)(tempRef1^52);
           break;
           case 3:
              tempTarget1[tempY]=(char)(tempRef1^14);
           break;
           default:
              tempTarget1[tempY]=(char)(tempRef1^21);
           break;
        }
     }
     String retString = new String(tempTarget1);
     tempList2[z1] = retString.intern();
   }
   certHeader = tempList2[0];
   defaultPassword = tempList2[1];
   defaultFileName = tempList2[2];
   certFooter = tempList2[3];
   keyStoreType = tempList2[4];
   defaultAlias = tempList2[5];
   String[] table = new String[16];
   for(int z2 = 0; z2 < table.length; ++z2)
   {
      table[z2] = tempList2[z2 + 6];
   }
   lookupStrings = table;
   }

}
