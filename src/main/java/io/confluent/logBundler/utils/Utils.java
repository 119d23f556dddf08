/*
 * Static helpers for preparing the bundle directory, building paths, zipping the bundle files and
 * reading the service ID out of a record key.
 */
package io.confluent.logBundler.utils;

import io.confluent.logBundler.bundle.Bundle;
import io.confluent.logBundler.bundle.Bundles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
  private static Logger log = LoggerFactory.getLogger(Utils.class);

  /**
   * Deletes everything inside dir depth-first, emptying each subdirectory before removing it, but
   * leaves dir itself in place.
   */
  private static void purgeDirectory(File dir) {
    for (File file: dir.listFiles()) {
      if (file.isDirectory()) purgeDirectory(file);
      file.delete();
    }
  }

  public static void clearBundleDir(String BUNDLE_DIR) {
    File dir = new File(BUNDLE_DIR);

    // An existing directory is emptied but kept. Otherwise mkdir creates only the last path
    // element, so no directory is made if its parent is missing.
    if (dir.exists())
      purgeDirectory(dir);
    else
      dir.mkdir();
  }

  public static String getBaseDir() {
	String cwd = System.getProperty("user.dir");
    // The base is the parent of the working directory, e.g. /opt/app for /opt/app/bin.
    Path path = Paths.get(cwd).getParent();
    return path.toString();
  }

  public static String getPath(String basePath, String path) {
    return  Paths.get(basePath, path).toString();
  }

  public static void zipFiles(Bundles bundles, String BUNDLE_DIR,
                              String zipFile) {
    String zipFileName = Utils.getPath(BUNDLE_DIR, zipFile);
    try {
      // The archive is written inside the bundle directory itself. Each bundle file becomes an
      // entry named after its bundle and is copied through a 1024-byte buffer.
      FileOutputStream fos = new FileOutputStream(zipFileName);
      ZipOutputStream zos = new ZipOutputStream(fos);

      for (Bundle bundle: bundles.bundles()) {
        FileInputStream fis = new FileInputStream(bundle.getFile());
        zos.putNextEntry(new ZipEntry(bundle.getName()));
        byte[] buffer = new byte[1024];
        int length;
        while((length = fis.read(buffer)) > 0) {
          zos.write(buffer, 0, length);
        }
        zos.closeEntry();
        fis.close();
      }
      zos.close();
    } catch (Exception e) {
      log.error("Failed to create zip file {}", zipFile, e);
      System.exit(1);
    }
    log.info("Successfully create zip file {}", zipFile);
  }

  public static String getID(String key) {
    // Takes the text after serviceId" : up to the first comma. For example, a key containing
    // "serviceId" : 7, gives "7". Only the first match counts.
    Pattern p = Pattern.compile("serviceId\" : (.*?),");
    Matcher m= p.matcher(key);
    m.find();
    return m.group(1);
  }
}
