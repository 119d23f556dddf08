/*
 * Runs LogBundler end to end against a one-node Kafka cluster that starts once for the whole
 * class. startBroker must run first: it starts the cluster, opens the shared producer and writes a
 * consumer properties file that points at the cluster. Each test produces string records keyed by
 * a JSON service id. It then calls bundle, which runs the tool's main and returns the contents of
 * the single zip that run must create. Each test uses its own topics, so a bundle holds only that
 * test's records.
 */
package io.confluent.logBundler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogBundlerTest {
  private static KafkaClusterTestKit cluster;
  private static KafkaProducer<String, String> producer;
  @TempDir static Path tmp;
  private static String consumerConfig;

  @BeforeAll
  static void startBroker() throws Exception {
    // With a single broker, the offsets topic must use replication factor 1, or the consumer's
    // offsets topic cannot be created.
    cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
        .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
        .setConfigProp("offsets.topic.replication.factor", "1").build();
    // Format writes node storage and must come before startup; waiting for ready brokers keeps the
    // producer from connecting too early.
    cluster.format();
    cluster.startup();
    cluster.waitForReadyBrokers();
    producer = new KafkaProducer<>(cluster.clientProperties(), new StringSerializer(), new StringSerializer());
    consumerConfig = tmp.resolve("consumer.properties").toString();
    try (FileWriter w = new FileWriter(consumerConfig)) {
      // Earliest reset lets the tool's consumer read records produced before it subscribed; the
      // default, latest, would skip them.
      w.write("bootstrap.servers=" + cluster.bootstrapServers() + "\nauto.offset.reset=earliest\n"
          + "key.deserializer=org.apache.kafka.common.serialization.StringDeserializer\n"
          + "value.deserializer=org.apache.kafka.common.serialization.StringDeserializer\n");
    }
  }

  @AfterAll
  static void stopBroker() throws Exception {
    producer.close();
    cluster.close();
  }

  /**
   * A null timestamp lets the producer stamp the record; get() blocks until the broker
   * acknowledges it, so the record is stored before bundle runs.
   */
  private static void produce(String topic, Long timestamp, int service, String value) throws Exception {
    // For example, service 2 gives the key {"serviceId" : 2, "host" : "h2"}.
    String key = String.format("{\"serviceId\" : %d, \"host\" : \"h%d\"}", service, service);
    producer.send(new ProducerRecord<>(topic, null, timestamp, key, value)).get();
  }

  /** Runs the tool into a new bundle dir and returns the zip's entries by name. */
  private static Map<String, String> bundle(String... args) throws Exception {
    // nanoTime gives each call a fresh directory, so the listing check sees only this run's
    // output.
    File dir = tmp.resolve("bundles-" + System.nanoTime()).toFile();
    // The four fixed options go after the caller's; six arguments give an array of ten.
    String[] all = new String[args.length + 4];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(new String[] {"--bundle-dir", dir.getPath(), "--consumer-config", consumerConfig},
        0, all, args.length, 4);
    LogBundler.main(all);
    // The run must leave exactly one file, bundles.zip, in the directory.
    assertArrayEquals(new String[] {"bundles.zip"}, dir.list());
    Map<String, String> entries = new TreeMap<>();
    try (ZipFile zip = new ZipFile(new File(dir, "bundles.zip"))) {
      for (ZipEntry e : Collections.list(zip.entries())) {
        entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  @Test
  void bundlesLogsAndConfigsPerService() throws Exception {
    produce("logs", null, 1, "log one");
    produce("logs", null, 2, "log two");
    produce("configs", null, 1, "config one");
    produce("configs", null, 2, "config two");
    // Each record is written as "value: " plus its value, followed by the platform line separator.
    String n = System.lineSeparator();
    assertEquals(Map.of("1.log", "value: log one" + n, "2.log", "value: log two" + n,
        "1.config", "value: config one" + n, "2.config", "value: config two" + n),
        bundle("--bundle-type", "all", "--log-topic", "logs", "--config-topic", "configs"));
  }

  @Test
  void bundlesOnlyTheServiceAsked() throws Exception {
    produce("service-logs", null, 1, "a");
    produce("service-logs", null, 2, "b");
    produce("service-logs", null, 1, "c");
    String n = System.lineSeparator();
    // Only service 1 is bundled, and its two records appear in produce order: a, then c.
    assertEquals(Map.of("1.log", "value: a" + n + "value: c" + n),
        bundle("--bundle-type", "log", "--service", "1", "--log-topic", "service-logs"));
  }

  @Test
  void bundlesOnlyRecordsBetweenTheDates() throws Exception {
    produce("dated-configs", 1000L, 1, "too early");
    produce("dated-configs", 2000L, 1, "start");
    produce("dated-configs", 2500L, 2, "inside");
    produce("dated-configs", 3000L, 2, "end");
    produce("dated-configs", 4000L, 1, "too late");
    String n = System.lineSeparator();
    // Both bounds are inclusive: 2000 and 3000 are kept, while 1000 and 4000 are dropped, and the
    // kept records are split by service.
    assertEquals(Map.of("1.config", "value: start" + n, "2.config", "value: inside" + n + "value: end" + n),
        bundle("--bundle-type", "config", "--config-topic", "dated-configs",
            "--start-date", "2000", "--end-date", "3000"));
  }
}
