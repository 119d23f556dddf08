/*
 * Parses the arguments into a Config, empties the bundle directory, then reads the log topic, the
 * config topic or both into per-service text files, depending on the bundle type, and finally zips
 * those files.
 */
package io.confluent.logBundler;

import io.confluent.logBundler.consumer.BundleConsumer;
import io.confluent.logBundler.consumer.Config;
import io.confluent.logBundler.utils.Utils;

public class LogBundler {
  public static void main(String[] args) {
    Config conf = new Config(args);
    run(conf);
  }

  private static void run(Config conf) {
    Utils.clearBundleDir(conf.bundlerProps.get("BUNDLE_DIR_CONFIG").toString());

    long ts = System.currentTimeMillis();
    BundleConsumer consumer = new BundleConsumer(ts, conf);

    // For "all", the config subscription replaces the log one, so the two topics are read one
    // after the other into the same Bundles. Any other value polls nothing but still reaches the
    // zip step.
    switch (conf.bundlerProps.getProperty("BUNDLE_TYPE_CONFIG")) {
      case "all" :
        consumer.subscribe("log", conf.bundlerProps.getProperty("LOG_TOPIC_CONFIG"));
        consumer.poll();
        consumer.subscribe("config", conf.bundlerProps.getProperty("CONFIG_TOPIC_CONFIG"));
        consumer.poll();
        break;

      case "log":
        consumer.subscribe("log", conf.bundlerProps.getProperty("LOG_TOPIC_CONFIG"));
        consumer.poll();
        break;

      case "config":
        consumer.subscribe("config", conf.bundlerProps.getProperty("CONFIG_TOPIC_CONFIG"));
        consumer.poll();
        break;
    }
    consumer.zipAndClose();
  }
}
