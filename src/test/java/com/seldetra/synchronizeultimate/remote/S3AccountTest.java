/*
 * Writes a properties file for S3Proxy that serves buckets from the s3 folder with fixed access
 * and secret keys, starts its jar with the Java running the tests, and runs an s31 account over
 * plain http against it: the shared round trip in /bucket/, then a rename job on the sub folder.
 */
package com.seldetra.synchronizeultimate.remote;

import static org.junit.Assert.assertEquals;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * An "s31" account (as viewRemoteaccountS3 fills it, endpoint http://127.0.0.1:port) against S3Proxy on a folder (Maven
 * org.gaul:s3proxy:2.1.0:jar-with-dependencies, copied to target/servers by the pom: it runs apart, its libraries clash with the app's).
 */
@RunWith(RobolectricTestRunner.class)
public class S3AccountTest extends LoopbackAccounts {

	@Test
	public void s3AccountSyncsBothWays() throws Exception {
		// The filesystem base dir is the parent of bucket, so the folder named bucket is the
		// bucket the account reaches as /bucket/.
		File bucket = dir("s3/bucket"), conf = new File(root, "s3proxy.conf");
		Files.write(conf.toPath(), ("s3proxy.endpoint=http://127.0.0.1:" + port + "\ns3proxy.authorization=aws-v2-or-v4\ns3proxy.identity=access\n"
				+ "s3proxy.credential=secret\njclouds.provider=filesystem\njclouds.filesystem.basedir=" + bucket.getParent() + "\n").getBytes());
		// java.home picks the same Java runtime that runs the tests.
		start(true, System.getProperty("java.home") + "/bin/java", "-jar", "target/servers/s3proxy.jar", "--properties", conf.getPath());
		DataRemoteaccounts a = account("s31");
		a._amazons3_encryption_keytype = "asym";
		a._connection_protocol1 = "http";
		a._login_key = "access";
		a._login_secret = "secret";
		roundTrip(a, "/bucket/", bucket);
		// Renaming the folder entry sub/ to 'moved' has to carry its contents, so b.txt must turn
		// up at moved/b.txt with its text unchanged.
		job("rename", a, "/bucket/", a, "/bucket/", file("/bucket/sub/", false), "moved");
		assertEquals("sub/b.txt", read(new File(bucket, "moved/b.txt")));
	}
}
