/*
 * Keeps one Bundle per name, each a file directly under the bundle directory, and closes them all
 * together.
 */
package io.confluent.logBundler.bundle;

import io.confluent.logBundler.utils.Utils;

import java.io.Closeable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;

public class Bundles implements Closeable {
  private HashMap<String, Bundle> bundlesMap;
  private String BUNDLE_DIR;

  public Bundles(String BUNDLE_DIR) {
    this.BUNDLE_DIR = BUNDLE_DIR;
    this.bundlesMap = new HashMap<>();
  }

  /** Access methods*/
  public void put(String name) {
    Path base = Paths.get(this.BUNDLE_DIR).toAbsolutePath().normalize();
    Path target = base.resolve(name).normalize();
    // Names that normalize to a path outside the bundle directory, such as "../x.log", or to the
    // directory itself are ignored. For those names get later returns null, so callers must check
    // for it.
    if (!target.startsWith(base) || target.equals(base)) {
      return;
    }
    String path = Utils.getPath(this.BUNDLE_DIR, name);
    bundlesMap.put(name, new Bundle(name, path));
  }

  public Bundle get(String name) {
    return bundlesMap.get(name);
  }

  public Boolean exists(String name) {
    return bundlesMap.containsKey(name);
  }

  /**
   * The returned collection is a view backed by the map, so later puts show up in it.
   */
  public Collection<Bundle> bundles() {
    return bundlesMap.values();
  }

  /** Bundles methods*/
  @Override
  public void close() {
    for (Bundle bundle: bundlesMap.values()) {
      bundle.close();
    }
  }
}
