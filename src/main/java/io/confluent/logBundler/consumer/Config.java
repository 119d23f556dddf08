/*
 * Turns command-line options into two Properties sets. The first holds bundler settings under
 * fixed keys, which LogBundler and BundleConsumer read. The second holds Kafka consumer settings
 * loaded from an optional file. Options with defaults are always stored. Start date, end date and
 * consumer config are stored only when given, and the bundle directory falls back to a folder
 * beside the working directory. A missing or unreadable consumer config file logs the error and
 * exits with code 1.
 */
package io.confluent.logBundler.consumer;

import io.confluent.logBundler.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
  private  static Logger log = LoggerFactory.getLogger(Config.class);
  public Properties bundlerProps;
  public Properties consumerProps;

  public Config(String[] args) {
    OptionParser parser = new OptionParser();
    ArgumentAcceptingOptionSpec<String> bundleTypeOpt = parser.accepts(
        "bundle-type", "The type of bundle (log, config or all)")
        .withRequiredArg()
        .describedAs("bundle-type")
        .ofType(String.class)
        .defaultsTo("all");

    ArgumentAcceptingOptionSpec<String> serviceOpt = parser.accepts(
        "service", "The service to bundle (default: all)")
        .withRequiredArg()
        .describedAs("service")
        .ofType(String.class)
        .defaultsTo("all");

    ArgumentAcceptingOptionSpec<String> logTopicOpt = parser.accepts(
        "log-topic", "The topic used for logs (default _confluent-logs)")
        .withRequiredArg()
        .describedAs("log topic")
        .ofType(String.class)
        .defaultsTo("_confluent-logs");

    ArgumentAcceptingOptionSpec<String> configTopicOpt = parser.accepts(
        "config-topic", "The topic used for config (default _confluent-config)")
        .withRequiredArg()
        .describedAs("config topic")
        .ofType(String.class)
        .defaultsTo("_confluent-config");

    // Dates are parsed as Long values and compared directly with Kafka record timestamps, so they
    // must be given as epoch milliseconds.
    ArgumentAcceptingOptionSpec<Long> startDateOpt = parser.accepts(
        "start-date", "Date from which bundle should be collected")
        .withRequiredArg()
        .describedAs("start date")
        .ofType(Long.class);

    ArgumentAcceptingOptionSpec<Long> endDateOpt = parser.accepts(
        "end-date", "Date to collect bundles to")
        .withRequiredArg()
        .describedAs("end date")
        .ofType(Long.class);

    ArgumentAcceptingOptionSpec<String> bundleDirOpt = parser.accepts(
        "bundle-dir", "Output directory")
        .withRequiredArg()
        .describedAs("bundle directory")
        .ofType(String.class);

    ArgumentAcceptingOptionSpec<String> consumerConfigOpt = parser.accepts(
        "consumer-config", "Consumer config properties file.")
        .withRequiredArg()
        .describedAs("config file")
        .ofType(String.class);

    OptionSet options = parser.parse(args);
    this.bundlerProps = new Properties();
    // These keys are plain strings shared with other classes, so renaming one here needs the same
    // change wherever it is read.
    bundlerProps.put("BUNDLE_TYPE_CONFIG", options.valueOf(bundleTypeOpt));
    bundlerProps.put("SERVICE_CONFIG", options.valueOf(serviceOpt));
    bundlerProps.put("LOG_TOPIC_CONFIG", options.valueOf(logTopicOpt));
    bundlerProps.put("CONFIG_TOPIC_CONFIG", options.valueOf(configTopicOpt));

    // An absent date leaves its key unset, so BundleConsumer reads null and applies no bound on
    // that side.
    if (options.has(startDateOpt))
      bundlerProps.put("START_DATE_CONFIG", options.valueOf(startDateOpt));
    if (options.has(endDateOpt))
      bundlerProps.put("END_DATE_CONFIG", options.valueOf(endDateOpt));
    // Without --bundle-dir, a run from /opt/app/bin writes to /opt/app/bundles.
    if (options.has(bundleDirOpt))
      bundlerProps.put("BUNDLE_DIR_CONFIG", options.valueOf(bundleDirOpt));
    else
      bundlerProps.put("BUNDLE_DIR_CONFIG", Utils.getPath(Utils.getBaseDir(), "bundles"));

    // Without a file, the consumer properties start empty and BundleConsumer adds only group.id.
    // Everything else the consumer needs, such as bootstrap servers and deserializers, has to come
    // from the file.
    if (options.has(consumerConfigOpt)) {
      try {
        this.consumerProps =  org.apache.kafka.common.utils.Utils.loadProps(options.valueOf(consumerConfigOpt));
      } catch (FileNotFoundException e) {
        log.error("Consumer config file not found, Caused By", e);
        System.exit(1);
      } catch (IOException e) {
        log.error("Error accessing file, Caused By", e);
        System.exit(1);
      }
    } else
      this.consumerProps = new Properties();
  }
}
