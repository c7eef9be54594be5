/*
 * Connects the sync engine to Amazon S3 and compatible services. A path's first part is the bucket
 * and the parts from 2 onward form the object key. initialize builds client2 from the account: a
 * plain AmazonS3Client or a client-side encrypting one whose keys come from the static load
 * helpers. It then applies the endpoint, port and connection settings. Every listing, upload,
 * download, copy, move, delete and create call goes through client2, so initialize must run first.
 * Uploads share the progress fields with their listener, and shutdown clears the initialized flag.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3EncryptionClient;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.EncryptionMaterials;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

/**
 * Lint checks for default-locale string calls (such as the toLowerCase on the endpoint) and for
 * random-number use are turned off for the whole class.
 */
@SuppressLint({"TrulyRandom", "DefaultLocale"})
public class S3Remote extends RemoteClient {

    // Stays null until initialize assigns a plain or encrypting client. Every remote method
    // dereferences it, so none of them may be called before initialize.
    AmazonS3Client client2 = null;

    // Time in milliseconds of the last upload progress report. canRefreshFile resets it, and its
    // ProgressListener reads and updates it.
    long progressTime = 0;
    // Length of the local file being uploaded, used as the total in upload progress reports.
    long totalBytes = 0;
    // Bytes sent so far in the current upload, summed from each ProgressEvent.
    long bytesDone = 0;

    // Only stores the context, logger and account in RemoteClient. No network work happens until
    // initialize.
    public S3Remote(Context context, EventLogger ST_Log, DataRemoteaccounts ST_Account) {
        super(context, ST_Log, ST_Account);
    }

    // Reads the public key bytes as X.509 SubjectPublicKeyInfo and the private key bytes as
    // PKCS#8, both through one KeyFactory for the given algorithm. These are the formats
    // saveKeyPair writes. Each path string is first tried as a content URI and, when any resolver
    // step throws, is reopened as a plain file path. A string like "/sdcard/key.pub" therefore
    // fails the resolver route and ends up read as a file.
    public static KeyPair loadKeyPair(
            final Context context,
            final String path_public,
            final String path_private,
            final String algorithm)
            throws Exception {

        FileInputStream fis = null;
        byte[] privateKeyBytes = null;
        byte[] publicKeyBytes = null;
        // Only on Lollipop or newer is the string treated as a possible content URI. Older devices
        // go straight to the file read.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                // if there was a write persistant file permission allowed to the path, read it from there.
                Uri mUri = Uri.parse(path_public);
                // Asks the resolver to keep the read and write grant for this URI across restarts.
                // A plain file path has no such grant, so this step throws and control goes to the
                // file fallback.
                context.getContentResolver().takePersistableUriPermission(mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Confirms that the exact URI now appears among the persisted grants. A URI that
                // differs in any part does not count as a match.
                boolean hasAccess = false;
                List<UriPermission> allPermissonURIs = context.getContentResolver().getPersistedUriPermissions();
                for (UriPermission oneURI : allPermissonURIs) {
                    if (oneURI.getUri().equals(mUri)) {
                        hasAccess = true;
                    }
                }

                // The exception thrown here is caught a few lines down. Its only effect is to
                // route the read to the file-path fallback, so callers never see this message from
                // here.
                if (!hasAccess) {
                    throw new Exception("Didn't find key permission, please reload the key.");
                }

                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(mUri, "r");
                fis = new FileInputStream(pfd.getFileDescriptor());
            } catch (Exception ex) {
                fis = new FileInputStream(path_public);
            }
        } else {
            fis = new FileInputStream(path_public);
        }
        // The byte array is sized from available() and filled by one read call, so the whole key
        // file is expected to come back in that single read.
        publicKeyBytes = new byte[fis.available()];
        fis.read(publicKeyBytes);
        fis.close();

        // Repeats the same URI-then-file resolution for the private key path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                // if there was a write persistant file permission allowed to the path, read it from there.
                Uri mUri2 = Uri.parse(path_private);
                context.getContentResolver().takePersistableUriPermission(mUri2, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                boolean hasAccess2 = false;
                List<UriPermission> allPermissonURIs2 = context.getContentResolver().getPersistedUriPermissions();
                for (UriPermission oneURI : allPermissonURIs2) {
                    if (oneURI.getUri().equals(mUri2)) {
                        hasAccess2 = true;
                    }
                }

                if (!hasAccess2) {
                    throw new Exception("Didn't find key permission, please reload the key.");
                }

                ParcelFileDescriptor pfd2 = context.getContentResolver().openFileDescriptor(mUri2, "r");
                fis = new FileInputStream(pfd2.getFileDescriptor());
            } catch (Exception ex) {
                fis = new FileInputStream(path_private);
            }
        } else {
            fis = new FileInputStream(path_private);
        }
        privateKeyBytes = new byte[fis.available()];
        fis.read(privateKeyBytes);
        fis.close();

        // The algorithm string (for example "RSA") must match how both keys were generated.
        // Otherwise generatePublic or generatePrivate throws and the exception leaves the method.
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
        PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        PrivateKey privateKey = keyFactory.generatePrivate(privKeySpec);
        return new KeyPair(publicKey, privateKey);
    }

    // Same URI-or-file resolution as loadKeyPair, but for a single PKCS#8 private key.
    public static PrivateKey loadPrivateKey(
            final Context context,
            final String path_private,
            final String algorithm)
            throws Exception {

        FileInputStream fis = null;
        byte[] privateKeyBytes = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                // if there was a write persistant file permission allowed to the path, read it from there.
                Uri mUri2 = Uri.parse(path_private);
                context.getContentResolver().takePersistableUriPermission(mUri2, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                boolean hasAccess = false;
                List<UriPermission> allPermissonURIs = context.getContentResolver().getPersistedUriPermissions();
                for (UriPermission oneURI : allPermissonURIs) {
                    if (oneURI.getUri().equals(mUri2)) {
                        hasAccess = true;
                    }
                }

                if (!hasAccess) {
                    throw new Exception("Didn't find key permission, please reload the key.");
                }

                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(mUri2, "r");
                fis = new FileInputStream(pfd.getFileDescriptor());
            } catch (Exception ex) {
                fis = new FileInputStream(path_private);
            }
        } else {
            fis = new FileInputStream(path_private);
        }
        // Sized by available() and read in one call, like the key pair reader.
        privateKeyBytes = new byte[fis.available()];
        fis.read(privateKeyBytes);
        fis.close();

        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        PrivateKey privateKey = keyFactory.generatePrivate(privKeySpec);
        return privateKey;
    }

    // Writes the encoded public key and then the private key to plain file paths through
    // FileOutputStream, with no content-URI handling. Existing files are overwritten. The X.509
    // and PKCS#8 wrappers hand back the same bytes they were given, so each file holds the key's
    // own encoding, which loadKeyPair parses back.
    public static void saveKeyPair(final String path_public, final String path_private,
                                   KeyPair keyPair) throws Exception {
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();

        // Store Public Key.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                publicKey.getEncoded());
        FileOutputStream fos = new FileOutputStream(path_public);
        fos.write(x509EncodedKeySpec.getEncoded());
        fos.close();

        // Store Private Key.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
                privateKey.getEncoded());
        fos = new FileOutputStream(path_private);
        fos.write(pkcs8EncodedKeySpec.getEncoded());
        fos.close();
    }

    // X509EncodedKeySpec is used here only as a byte holder. getEncoded returns the raw secret key
    // bytes unchanged, and loadSecretKey later wraps those same bytes in a SecretKeySpec.
    public static void saveSecretKey(final String path_key, SecretKey secretKey) throws Exception {

        // Store Secret Key.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                secretKey.getEncoded());
        FileOutputStream fos = new FileOutputStream(path_key);
        fos.write(x509EncodedKeySpec.getEncoded());
        fos.close();
    }

    // Same URI-or-file resolution as loadKeyPair, returning only the X.509-decoded public key.
    public static PublicKey loadPublicKey(Context context, final String path, final String algorithm)
            throws Exception {

        FileInputStream fis = null;
        byte[] publicKeyBytes = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                // if there was a write persistant file permission allowed to the path, read it from there.
                Uri mUri2 = Uri.parse(path);
                context.getContentResolver().takePersistableUriPermission(mUri2, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                boolean hasAccess = false;
                List<UriPermission> allPermissonURIs = context.getContentResolver().getPersistedUriPermissions();
                for (UriPermission oneURI : allPermissonURIs) {
                    if (oneURI.getUri().equals(mUri2)) {
                        hasAccess = true;
                    }
                }

                if (!hasAccess) {
                    throw new Exception("Didn't find key permission, please reload the key.");
                }

                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(mUri2, "r");
                fis = new FileInputStream(pfd.getFileDescriptor());
            } catch (Exception ex) {
                fis = new FileInputStream(path);
            }
        } else {
            fis = new FileInputStream(path);
        }

        publicKeyBytes = new byte[fis.available()];
        fis.read(publicKeyBytes);
        fis.close();

        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
        return publicKey;
    }

    // The whole file becomes the key material, and no length check is made here. A 32-byte file
    // with algorithm "AES" yields a 256-bit AES key. The algorithm string only labels the
    // SecretKeySpec.
    public static SecretKey loadSecretKey(Context context, final String path, final String algorithm)
            throws Exception {
        FileInputStream fis = null;
        byte[] secretKeyBytes = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                // if there was a write persistant file permission allowed to the path, read it from there.
                Uri mUri2 = Uri.parse(path);
                context.getContentResolver().takePersistableUriPermission(mUri2, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                boolean hasAccess = false;
                List<UriPermission> allPermissonURIs = context.getContentResolver().getPersistedUriPermissions();
                for (UriPermission oneURI : allPermissonURIs) {
                    if (oneURI.getUri().equals(mUri2)) {
                        hasAccess = true;
                    }
                }

                if (!hasAccess) {
                    throw new Exception("Didn't find key permission, please reload the key.");
                }

                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(mUri2, "r");
                fis = new FileInputStream(pfd.getFileDescriptor());
            } catch (Exception ex) {
                fis = new FileInputStream(path);
            }
        } else {
            fis = new FileInputStream(path);
        }

        secretKeyBytes = new byte[fis.available()];
        fis.read(secretKeyBytes);
        fis.close();

        SecretKey originalKey = new SecretKeySpec(secretKeyBytes, algorithm);
        return originalKey;
    }

    // Copies the object's content stream to the local file file2 in 1024-byte chunks. The total
    // used for progress is path.length(), the length recorded for the remote entry, not a count of
    // the bytes actually read.
    public void writeStreamToFile(DataRemoteaccountsFiles path, S3Object obj2, String file2) throws Exception {

        S3ObjectInputStream input = obj2.getObjectContent();

        FileOutputStream output = new FileOutputStream(file2);

        //Read the input in byte array and write output
        byte[] buffer = new byte[1024];
        int bytesRead = 0;

        // Baseline for the two-second throttle. It is reset after each progress report.
        long time1 = new Date().getTime();
        if (hasListener()) {
            long total_transfer = 0;
            long total_file = path.length();

            // reportFinishTime is called before the copy loop and reportElapsed after it, in both
            // branches.
            reportFinishTime();
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);

                // Running byte count passed to reportProgress. For a 10 MB object copied over 7
                // seconds, reports come at most three times, plus the final one.
                total_transfer = total_transfer + bytesRead;

                // report progress at most every two seconds
                if ((new Date().getTime() - 2000) > time1) {
                    reportProgress(total_transfer, total_file);
                    time1 = new Date().getTime();
                }
            }
            // The last report passes total_file for both arguments, so listeners always finish at
            // the full length even if the stream delivered a different count.
            reportElapsed(total_file);
            reportProgress(total_file, total_file);
        } else {
            reportFinishTime();
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            // Without a listener, no byte count is kept, and the elapsed report uses the entry's
            // recorded length.
            reportElapsed(path.length());
        }

        //Close resources
        output.close();
    }

    // These four capability answers are constants. None of them reads the account, the connection
    // or the client.
    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        return true;
    }

    @Override
    public boolean isAvailable() throws Exception {
        return true;
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

    /*
     * -- BASIC METHODS --
     */

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        // A null target is always accepted.
        if (ST_RemoteFile == null) {
            return true;
        }
        //files can't be placed at the bucket level
        if (currentFile.getPathPartAmount() == 0 && ST_RemoteFile.isFile()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles ST_RemoteFile, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        // Moves the source rather than checking it. Directories go through renameDirectory (copy
        // every key under the prefix, then delete), and files go through canSyncFiles and then
        // moveFile.
        if (ST_RemoteFile.isDirectory()) {
            return renameDirectory(ST_RemoteFile, ST_RemoteFileDest);
        } else {
            return canSyncFiles(ST_RemoteFile, ST_RemoteFileDest);
        }
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles source, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        // Non-files are rejected. A file is moved by a server-side copy followed by deletion of
        // the source.
        if (!source.isFile()) {
            throw new Exception("Rename error: Not a file.");
        }

        return moveFile(source, ST_RemoteFileDest);
    }

    @Override
    public boolean isInitialized() throws Exception {
        try {
            // For non-anonymous accounts this is a live check, not just the flag: it makes a call on client2, and any
            // exception from it, such as bad credentials or no network, reports false.
            if (!initialized) {
                return false;
            }

            // Anonymous accounts skip the live call, so for them only the flag is checked.
            if (!account._login_anonymous) {
                client2.listBuckets();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean initialize() throws Exception {
        // Runs in a fixed order: load the encryption keys, build the client, set the endpoint,
        // apply the ClientConfiguration, set the flag, then do the live check. Key-loading
        // exceptions propagate before client2 is replaced. A failed live check returns false, but
        // initialized stays true and client2 stays built.
        DataRemoteaccounts ST_Account = account;

        EncryptionMaterials encryptionMaterials = null;
        if (account._amazons3_encryption_enabled) {
            // The key type "sym" selects a single secret key. Any other value, including an empty
            // one, selects the public/private key pair branch.
            if (account._amazons3_encryption_keytype.equals("sym")) {
                SecretKey secretKey = null;
                try {
                    secretKey = loadSecretKey(context, account._amazons3_encryption_symmetric_key, account._amazons3_encryption_symmetric_algoritme);
                } catch (Exception ex) {
                    // The caught exception is rethrown unchanged, so a missing or unreadable key
                    // aborts initialize at this point.
                    throw ex;
                }
                encryptionMaterials = new EncryptionMaterials(secretKey);
            } else {
                KeyPair dhKeyPair = null;
                try {
                    dhKeyPair = loadKeyPair(context, account._amazons3_encryption_asymmetric_key_public, account._amazons3_encryption_asymmetric_key_private, account._amazons3_encryption_asymmetric_algoritme);
                } catch (Exception ex) {
                    throw ex;
                }
                encryptionMaterials = new EncryptionMaterials(dhKeyPair);
            }
        }

        // Four client variants come from the encryption and anonymous flags. The encrypting client
        // encrypts on upload and decrypts on download using the loaded materials. Only the
        // anonymous unencrypted client is pinned to the US_WEST_1 region. The authenticated
        // unencrypted client keeps the SDK's default region.
        if (ST_Account._amazons3_encryption_enabled) {
            if (ST_Account._login_anonymous) {
                client2 = new AmazonS3EncryptionClient(new AnonymousAWSCredentials(), encryptionMaterials);
            } else {
                client2 = new AmazonS3EncryptionClient(new BasicAWSCredentials(ST_Account._login_key, ST_Account._login_secret), encryptionMaterials);
            }
        } else {
            if (ST_Account._login_anonymous) {
                client2 = new AmazonS3Client(new AnonymousAWSCredentials(), Region.getRegion(Regions.US_WEST_1));
            } else {
                client2 = new AmazonS3Client(new BasicAWSCredentials(ST_Account._login_key, ST_Account._login_secret));
            }
        }

        // The endpoint is taken from _dest_host if it is set, otherwise from _amazons3_endpoint.
        // If both are empty, the endpoint stays empty.
        String endpoint = "";
        if (ST_Account._dest_host != null && !ST_Account._dest_host.equals("")) {
            endpoint = ST_Account._dest_host;
        } else if (!ST_Account._amazons3_endpoint.equals("")) {
            endpoint = ST_Account._amazons3_endpoint;
        }
        // A blank endpoint leaves the SDK's built-in S3 endpoint in place. setEndpoint is not
        // called.
        if (endpoint.trim().equals("")) {
            //ok
        } else {
            // The startsWith("http") check also matches "https", so an endpoint that already has a
            // scheme is left alone. A bare host gets https only when the protocol setting is
            // exactly "https".
            if (!endpoint.startsWith("http")) {
                if (account._connection_protocol1.equals("https")) {
                    endpoint = "https://" + endpoint;
                } else {
                    endpoint = "http://" + endpoint;
                }
            }
            // The trailing slash guarantees that the port-insertion step below finds a "/" after
            // the host.
            if (!endpoint.endsWith("/")) {
                endpoint = endpoint + "/";
            }

            //insert the configured port when the endpoint has none
            if ((endpoint.indexOf(":", endpoint.indexOf("://") + 4) == -1)) {
                int pos = endpoint.indexOf("/", endpoint.indexOf("://") + 4);
                String temp = endpoint.substring(0, pos);
                String temp2 = endpoint.substring(pos, endpoint.length());
                endpoint = temp + ":" + account._dest_port1 + temp2;

            }

            //Eucalyptus Walrus endpoints need services/Walrus/ appended
            if (account.general_remoteaccounttype.equals("s31_eucalyptuswalrus1") && !endpoint.toLowerCase().contains("services/walrus")) {
                // The suffix is added after the trailing slash, giving ".../services/Walrus/". The
                // lowercase contains check keeps it from being appended twice.
                endpoint = endpoint + "services/Walrus/";
            }

            client2.setEndpoint(endpoint);
        }

        //added some settings

        ClientConfiguration cc = new ClientConfiguration();

        // Each numeric setting is parsed from its string field. Empty strings are skipped, and a
        // value such as "abc" throws NumberFormatException into the empty catch, which leaves the
        // SDK default in place.
        if (!account._connection_timeout1_string.equals("")) {
            try {
                cc.setConnectionTimeout(Integer.parseInt(account._connection_timeout1_string));
            } catch (Exception ex) {
            }
        }
        if (!account._connection_maxconnections1_string.equals("")) {
            try {
                cc.setMaxConnections(Integer.parseInt(account._connection_maxconnections1_string));
            } catch (Exception ex) {
            }
        }
        if (!account._connection_maxerrorretry1_string.equals("")) {
            try {
                cc.setMaxErrorRetry(Integer.parseInt(account._connection_maxerrorretry1_string));
            } catch (Exception ex) {
            }
        }
        if (!account._connection_sockettimeout1_string.equals("")) {
            try {
                cc.setSocketTimeout(Integer.parseInt(account._connection_sockettimeout1_string));
            } catch (Exception ex) {
            }
        }

        if (!account._connection_useragent1.equals("")) {
            try {
                cc.setUserAgent(account._connection_useragent1);
            } catch (Exception ex) {
            }
        }

        // Only the exact values "http" and "https" change the protocol. Any other non-empty value
        // keeps the default. The same field chose the scheme for a bare endpoint above.
        if (!account._connection_protocol1.equals("")) {
            if (account._connection_protocol1.equals("http")) {
                try {
                    cc.setProtocol(Protocol.HTTP);
                } catch (Exception ex) {
                }
            } else if (account._connection_protocol1.equals("https")) {
                try {
                    cc.setProtocol(Protocol.HTTPS);
                } catch (Exception ex) {
                }
            }
        }

        // --- Proxy ---
        if (!account._proxy_type.equals("")) {
            // Any non-empty proxy type turns the proxy on. The type's value is not otherwise used,
            // and host and port are applied as stored, without checks.
            cc.setProxyHost(account._proxy_host);
            cc.setProxyPort(account._proxy_port);
            if (!account._proxy_domain.equals("")) {
                try {
                    cc.setProxyDomain(account._proxy_domain);
                } catch (Exception ex) {
                }
            }
            if (!account._proxy_workstation.equals("")) {
                try {
                    cc.setProxyWorkstation(account._proxy_workstation);
                } catch (Exception ex) {
                }
            }

            // Proxy credentials are set only for a non-anonymous proxy login, and each one only
            // when it is non-empty.
            if (!account._proxy_login_anonymous) {
                if (!account._proxy_username.equals("")) {
                    try {
                        cc.setProxyUsername(account._proxy_username);
                    } catch (Exception ex) {
                    }
                }
                if (!account._proxy_password.equals("")) {
                    try {
                        cc.setProxyPassword(account._proxy_password);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // The client was constructed without this configuration, so the timeouts, protocol, user
        // agent and proxy settings take effect only from this call on.
        client2.setConfiguration(cc);

        // Must be set before isInitialized is called, because that method returns false straight
        // away while the flag is false.
        initialized = true;

        // For credentialed accounts this is a live listBuckets call. Bad keys or no network make
        // initialize return false here instead of throwing.
        if (!isInitialized()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean shutdown() throws Exception {
        // Requires a prior initialize, since client2 is dereferenced. Clearing the flag makes
        // later isInitialized calls report false.
        client2.shutdown();

        initialized = false;
        return true;
    }

    //extended methods

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles ST_RemoteFile, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        // Downloads despite its name. The bucket is path part 1, the key is built from parts 2
        // onward, and the object is streamed into the local file named by the destination's path.
        if (!ST_RemoteFile.isFile()) {
            throw new Exception("Download error: Not a file.");
        }

        writeStreamToFile(ST_RemoteFile, client2.getObject(ST_RemoteFile.getPathPart(1), ST_RemoteFile.getPathPartAndNext(2)), ST_RemoteFileDest.getPath());
        return true;
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        HashMap<String, DataRemoteaccountsFiles> nCC = new HashMap<String, DataRemoteaccountsFiles>();

        // AmazonS3Exception is rethrown as a plain Exception whose message joins the service name,
        // error code and message. Other exceptions leave unchanged.
        try {
            String dialog1 = "1:" + currentFile.getPathPartAmount();
            String dialog2 = "1:" + currentFile.getPath();
            // With zero path parts, the listing is the account's buckets, each returned as a
            // directory.
            if (currentFile.getPathPartAmount() == 0) {

                //list the buckets, one level higher from normally

                List<Bucket> buckets = client2.listBuckets();

                for (Bucket item : buckets) {

                    DataRemoteaccountsFiles ccX = new DataRemoteaccountsFiles();
                    ccX.setName(item.getName());
                    ccX.setReadable(true);
                    ccX.setWritable(true);
                    ccX.setHidden(false);
                    ccX.setIsDir(true);
                    ccX.setOwnerName(item.getOwner().getDisplayName());
                    ccX.setOwnerID(item.getOwner().getId());
                    ccX.setCreatedTime(item.getCreationDate().getTime());

                    ccX.setPath(currentFile.getPath() + ccX.getName());
                    // Results are keyed by path, so a repeated path replaces the earlier entry.
                    nCC.put(ccX.getPath(), ccX);
                }

            } else {
                List<S3ObjectSummary> objectSummary = new ArrayList<S3ObjectSummary>();

                String dialog3 = "getPathPart 1:" + currentFile.getPathPart(1);
                String dialog4 = "getPathPartAndNext 2:" + currentFile.getPathPartAndNext(2);

                ListObjectsRequest listObjectsV2Request = new ListObjectsRequest();
                listObjectsV2Request.setBucketName(currentFile.getPathPart(1));
                // Below bucket level the key prefix restricts the listing. No trailing slash is
                // added, so prefix "docs" also returns "docs2/..." keys. The direct-child filter
                // below drops those.
                if (currentFile.getPathPartAmount() > 1) {
                    listObjectsV2Request.setPrefix(currentFile.getPathPartAndNext(2));

                }

                ObjectListing obj2 = client2.listObjects(listObjectsV2Request);

                // Pages are gathered by calling listNextBatchOfObjects after every listing and
                // looping while the latest one is truncated. The final addAll adds s3's summaries
                // a second time, and since nCC is keyed by path the repeats collapse into one
                // entry each.
                objectSummary.addAll(obj2.getObjectSummaries());
                //fetch the following pages
                ObjectListing s3 = client2.listNextBatchOfObjects(obj2);
                objectSummary.addAll(s3.getObjectSummaries());

                while (s3.isTruncated()) {
                    obj2 = client2.listNextBatchOfObjects(s3);
                    objectSummary.addAll(obj2.getObjectSummaries());

                    s3 = client2.listNextBatchOfObjects(obj2);
                    objectSummary.addAll(s3.getObjectSummaries());
                }
                objectSummary.addAll(s3.getObjectSummaries());

                // The prefix is normalized to "/prefix/" so it can be compared with keys given the
                // same leading slash.
                String searchKey = currentFile.getPathPartAndNext(2);
                if (!searchKey.startsWith("/")) {
                    searchKey = "/" + searchKey;
                }
                if (!searchKey.endsWith("/")) {
                    searchKey = searchKey + "/";
                }

                // Trace with searchKey "/docs/": "docs/a.txt" gives the file "a.txt", and
                // "docs/sub/" gives the directory "sub". "docs/sub/b.txt" still contains "/" after
                // stripping and is skipped. "docs/" strips to empty and is skipped as the folder's
                // own marker.
                for (S3ObjectSummary summary : objectSummary) {
                    String keyname = summary.getKey();
                    if (!keyname.startsWith("/")) {
                        keyname = "/" + keyname;
                    }

                    //only strip the prefix if the key actually starts with the search string
                    if (keyname.startsWith(searchKey)) {
                        keyname = keyname.substring(searchKey.length());
                    }
                    String tempkeyname = keyname;
                    if (keyname.endsWith("/")) {
                        tempkeyname = keyname.substring(0, keyname.length() - 1);
                    }

                    //only direct children of the current folder
                    if (!tempkeyname.contains("/") && !tempkeyname.equals("")) {
                        // Removes the leading slash left over from normalizing, before the name
                        // and the directory flag are taken.
                        if (keyname.startsWith("/")) {
                            keyname = keyname.substring(1);
                        }
                        boolean isdir = false;
                        if (keyname.endsWith("/")) {
                            isdir = true;
                            keyname = keyname.substring(0, keyname.length() - 1);
                        }

                        DataRemoteaccountsFiles ccX = new DataRemoteaccountsFiles();
                        ccX.setName(keyname);
                        ccX.setReadable(true);
                        ccX.setWritable(true);
                        ccX.setHidden(false);
                        // The ID keeps the full, unnormalized key. Later copy and delete calls
                        // work from the path, not from this ID.
                        ccX.setID(summary.getKey());
                        ccX.setLength(summary.getSize());
                        ccX.setLastModified(summary.getLastModified().getTime());
                        ccX.setIsFile(!isdir);
                        ccX.setIsDir(isdir);
                        // The object's ETag is stored as the MD5 value.
                        ccX.setHashMD5(summary.getETag());
                        ccX.setOwnerName(summary.getOwner().getDisplayName());
                        ccX.setOwnerID(summary.getOwner().getId());

                        //now query for more info
                        if (account._connection_retrieveextrainformationfiles1) {
                            ObjectMetadata metadata = client2.getObjectMetadata(summary.getBucketName(), summary.getKey());
                            ccX.setContentDisposition(metadata.getContentDisposition());
                            ccX.setContentEncoding(metadata.getContentEncoding());
                            ccX.setContentType(metadata.getContentType());
                            ccX.setContentLength(metadata.getContentLength());

                            ccX.setVersionID(metadata.getVersionId());
                            ccX.setServersideEncryption(metadata.getSSEAlgorithm());
                        }

                        // The path is built from the bucket plus the full key. Files and
                        // directories use different FileUtils helpers.
                        if (ccX.isFile()) {
                            ccX.setPath(FileUtils.joinPath(currentFile.getPathPart(1), summary.getKey()));
                        } else {
                            ccX.setPath(FileUtils.appendPath(currentFile.getPathPart(1), summary.getKey()));
                        }
                        nCC.put(ccX.getPath(), ccX);
                    }
                }
            }

        } catch (AmazonS3Exception ampe) {
            // The service returned an error response.
            throw new Exception(
                    ampe.getServiceName()
                            + ": " + ampe.getErrorCode()
                            + ": " + ampe.getMessage());
        }
        return nCC;
    }

    // Only the source path is checked, and the destination is ignored. A single part is a bucket,
    // which cannot be moved.
    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles ST_RemoteFile, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        //can't relocate the top folder
        if (ST_RemoteFile != null && ST_RemoteFile.getPathPartAmount() == 1) {
            return false;
        }
        return true;
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        // Deletes the entry rather than creating it. With one path part this deletes the bucket
        // itself; otherwise it deletes the object at the key. moveFile and canDeleteFile both
        // reach deletion through here.
        if (!ST_RemoteFile.isFile()) {
            throw new Exception("Delete error: Not a file.");
        }

        if (ST_RemoteFile.getPathPartAmount() == 1) {
            client2.deleteBucket(ST_RemoteFile.getPathPart(1));
        } else {
            client2.deleteObject(ST_RemoteFile.getPathPart(1), ST_RemoteFile.getPathPartAndNext(2));
        }
        return true;
    }

    // Same rule as canMoveFile: a bucket (one path part) is refused, and anything deeper or null
    // is accepted.
    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles ST_RemoteFile, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        //can't relocate the top folder
        if (ST_RemoteFile != null && ST_RemoteFile.getPathPartAmount() == 1) {
            return false;
        }
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles localFile, DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        if (ST_RemoteFile == null) {
            return true;
        } else if (!localFile.isFile()) {
            return true;
        } else if (currentFile.getPathPartAmount() == 0) {
            return false;
        }

        return true;
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        if (!ST_RemoteFile.isFile()) {
            throw new Exception("Upload error: Not a file.");
        }

        String id = FileUtils.joinPath(currentFile.getPathPartAndNext(2), ST_RemoteFile.getName());
        // Keys are stored without a leading slash, matching how canWrite2 names folder markers.
        if (id.startsWith("/")) {
            id = id.substring(1);
        }

        File temp = new File(ST_RemoteFile.getPath());
        // The shared progress fields are reset before each upload so the listener starts counting
        // from zero with this file's length as the total.
        progressTime = new Date().getTime();
        totalBytes = temp.length();
        bytesDone = 0;

        PutObjectRequest por = new PutObjectRequest(
                currentFile.getPathPart(1),
                id,
                temp);

        // The SDK calls this as bytes go out. Counts accumulate in bytesDone, and a report is made
        // only when more than 2000 ms have passed since the last one, so a 7-second upload reports
        // at most three times.
        por.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progress) {
                bytesDone = bytesDone + progress.getBytesTransferred();
                // report progress at most every two seconds
                if ((new Date().getTime() - 2000) > progressTime) {
                    reportProgress(bytesDone, totalBytes);
                    progressTime = new Date().getTime();
                }
            }
        });
        // Add metadata for the last modified date.
        if (ST_RemoteFile.lastModified() > 1) {
            ObjectMetadata metaData = new ObjectMetadata();
            metaData.setLastModified(new Date(ST_RemoteFile.lastModified()));
            por.setMetadata(metaData);
        }

        // putObject blocks until the upload ends. The closing report uses ST_RemoteFile.length(),
        // not the bytes counted by the listener.
        reportStartTime();
        client2.putObject(por);
        reportEnd(ST_RemoteFile.length());

        return true;

    }

    // With one path part, the bucket is deleted. Otherwise only the single object whose key equals
    // the folder path is deleted, and keys beneath it are left for the caller (moveDirectory
    // deletes them itself).
    public boolean deleteDirectory(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        if (!ST_RemoteFile.isDirectory()) {
            throw new Exception("Delete error: Not a directory.");
        }

        if (ST_RemoteFile.getPathPartAmount() == 1) {
            client2.deleteBucket(ST_RemoteFile.getPathPart(1));
            return true;
        }
        String searchKey = ST_RemoteFile.getPathPartAndNext(2);
        client2.deleteObject(ST_RemoteFile.getPathPart(1), searchKey);
        return true;
    }

    // Copies the folder marker, then every key under the source prefix, and only then deletes the
    // sources. Example: source "docs", destination "archive/docs". The key "docs/sub/a.txt" is
    // copied to "archive/docs/sub/a.txt".
    public boolean moveDirectory(DataRemoteaccountsFiles ST_RemoteFile, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        if (!ST_RemoteFile.isDirectory()) {
            throw new Exception("Move error: Not a directory.");
        }

        // The copies must finish before anything is deleted. If a copy call throws, the source is
        // left in place.
        client2.copyObject(ST_RemoteFile.getPathPart(1), ST_RemoteFile.getPathPartAndNext(2), ST_RemoteFileDest.getPathPart(1), ST_RemoteFileDest.getPathPartAndNext(2));
        // Both prefixes are forced to end in "/" so substring(srcPrefix.length()) yields the path
        // relative to the folder, and so "docs" does not pick up keys under "docs2/".
        String srcPrefix = ST_RemoteFile.getPathPartAndNext(2);
        if (!srcPrefix.endsWith("/")) {
            srcPrefix = srcPrefix + "/";
        }
        String destPrefix = ST_RemoteFileDest.getPathPartAndNext(2);
        if (!destPrefix.endsWith("/")) {
            destPrefix = destPrefix + "/";
        }
        // Collects the keys that were copied. Only these are deleted afterwards, so a key that
        // appears after the listing stays in the source.
        List<String> movedKeys = new ArrayList<String>();
        ObjectListing listing = client2.listObjects(ST_RemoteFile.getPathPart(1), srcPrefix);
        while (true) {
            for (S3ObjectSummary summary : listing.getObjectSummaries()) {
                // The key equal to the prefix is the marker, which was already copied before the
                // loop.
                if (!summary.getKey().equals(srcPrefix)) {
                    client2.copyObject(ST_RemoteFile.getPathPart(1), summary.getKey(), ST_RemoteFileDest.getPathPart(1), destPrefix + summary.getKey().substring(srcPrefix.length()));
                    movedKeys.add(summary.getKey());
                }
            }
            // Continues page by page until a listing is no longer truncated, so folders holding
            // more than one page of keys are fully copied.
            if (!listing.isTruncated()) {
                break;
            }
            listing = client2.listNextBatchOfObjects(listing);
        }
        // Deletion starts only after every copy has returned. An exception during copying leaves
        // all source keys in place.
        for (String movedKey : movedKeys) {
            client2.deleteObject(ST_RemoteFile.getPathPart(1), movedKey);
        }
        // Finally removes the source folder object itself, through the same one-part bucket rule
        // as a direct delete.
        deleteDirectory(ST_RemoteFile);
        return true;
    }

    // A rename is a move under a new key. The type check is repeated before delegating to
    // moveDirectory.
    public boolean renameDirectory(DataRemoteaccountsFiles ST_RemoteFile, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        if (!ST_RemoteFile.isDirectory()) {
            throw new Exception("Rename error: Not a directory.");
        }

        return moveDirectory(ST_RemoteFile, ST_RemoteFileDest);
    }

    // Renaming and moving are the same S3 operation: a server-side copy followed by deletion of
    // the source through canCreateFile. The delete runs only if the copy returned without
    // throwing.
    public boolean moveFile(DataRemoteaccountsFiles ST_RemoteFile, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        if (!ST_RemoteFile.isFile()) {
            throw new Exception("Move error: Not a file.");
        }

        //copy to the destination, then delete the source
        client2.copyObject(ST_RemoteFile.getPathPart(1), ST_RemoteFile.getPathPartAndNext(2), ST_RemoteFileDest.getPathPart(1), ST_RemoteFileDest.getPathPartAndNext(2));
        canCreateFile(ST_RemoteFile);

        return true;
    }

    // The copy happens inside S3. No object data passes through the device.
    @Override
    public boolean copyFile(DataRemoteaccountsFiles ST_RemoteFile, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        if (!ST_RemoteFile.isFile()) {
            throw new Exception("Copy error: Not a file.");
        }
        client2.copyObject(ST_RemoteFile.getPathPart(1), ST_RemoteFile.getPathPartAndNext(2), ST_RemoteFileDest.getPathPart(1), ST_RemoteFileDest.getPathPartAndNext(2));
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        // Dispatches on type: directories go to deleteDirectory, and files go to canCreateFile,
        // which performs the object delete.
        if (ST_RemoteFile.isDirectory()) {
            return deleteDirectory(ST_RemoteFile);
        } else {
            return canCreateFile(ST_RemoteFile);
        }
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        if (!ST_RemoteFile.isDirectory()) {
            throw new Exception("Check error: Not a directory.");
        }

        try {
            if (ST_RemoteFile.getPathPartAmount() == 1) {
                return client2.doesBucketExist(ST_RemoteFile.getPathPart(1));
            } else {
                client2.getObjectMetadata(ST_RemoteFile.getPathPart(1), ST_RemoteFile.getPathPartAndNext(2));
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        if (!ST_RemoteFile.isDirectory()) {
            throw new Exception("Create directory error: Not a directory.");
        }

        if (ST_RemoteFile.getPathPartAmount() == 1) {
            //top level folder is a bucket
            client2.createBucket(ST_RemoteFile.getPathPart(1));
        } else {
            //need to create a new "folder", so just upload an empty 0byte object
            String searchKey = ST_RemoteFile.getPathPartAndNext(2);

            if (searchKey.startsWith("/")) {
                searchKey = searchKey.substring(1);
            }

            // Declares the empty stream's length as 0 up front for the upload request.
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentLength(0L);
            ByteArrayInputStream tIn = new ByteArrayInputStream(new byte[0]);

            PutObjectRequest por = new PutObjectRequest(ST_RemoteFile.getPathPart(1), searchKey, tIn, meta);

            // Add metadata for the last modified date.
            if (ST_RemoteFile.lastModified() > 1) {
                ObjectMetadata metaData = new ObjectMetadata();
                metaData.setLastModified(new Date(ST_RemoteFile.lastModified()));
                por.setMetadata(metaData);
            }

            client2.putObject(por);
        }
        return true;
    }

    // Both of these capability answers are constant true.
    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        return true;
    }

    // Same rule as canMoveFile: only a bucket-level source (one path part) is refused.
    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles ST_RemoteFile, DataRemoteaccountsFiles ST_RemoteFileDest) throws Exception {
        //can't relocate the top folder
        if (ST_RemoteFile != null && ST_RemoteFile.getPathPartAmount() == 1) {
            return false;
        }
        return true;
    }

    // Constant true; the entry is not inspected.
    @Override
    public boolean canGetSize(DataRemoteaccountsFiles ST_RemoteFile) throws Exception {
        return true;
    }

    // Only the first entry is checked. A bucket-level entry is refused, and the second argument is
    // ignored.
    @Override
    public boolean canCompare(DataRemoteaccountsFiles ST_RemoteFile1, DataRemoteaccountsFiles ST_RemoteFile2) throws Exception {
        //can't relocate the top folder
        if (ST_RemoteFile1 != null && ST_RemoteFile1.getPathPartAmount() == 1) {
            return false;
        }
        return true;
    }

    //other

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> newList = new ArrayList<DataOther>();

        newList.add(createTitleInfo("Server data"));
        Owner owner = client2.getS3AccountOwner();
        newList.add(createInfo("Owner display name", owner.getDisplayName()));
        newList.add(createInfo("Owner ID", owner.getId()));
        // The SDK's clock offset for request signing is turned into text by concatenating it with
        // an empty string.
        newList.add(createInfo("Time offset", client2.getTimeOffset() + ""));

        return newList;
    }

}
