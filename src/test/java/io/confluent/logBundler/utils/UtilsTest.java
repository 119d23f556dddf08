/*
 * Checks that Utils.getID takes the serviceId number from a JSON key, whether it is pretty-printed
 * or on one line with extra fields.
 */
package io.confluent.logBundler.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.logBundler.bundle.Bundles;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilsTest {
  @Test
  void serviceIdAndBundleNames(@TempDir Path dir) {
    assertEquals("7", Utils.getID("{\n  \"serviceId\" : 7,\n  \"host\" : \"a\"\n}"));
    assertEquals("7", Utils.getID("{\"serviceId\" : 7, \"host\" : \"a\", \"port\" : 9092}"));

    Bundles bundles = new Bundles(dir.toString());
    // A name that steps into the parent directory is not reported as existing after put, while a
    // plain name such as 7.log is.
    bundles.put("../x.log");
    assertFalse(bundles.exists("../x.log"));
    bundles.put("7.log");
    assertTrue(bundles.exists("7.log"));
    bundles.close();
  }
}
