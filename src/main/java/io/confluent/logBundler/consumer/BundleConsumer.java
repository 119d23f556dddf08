/*
 * Reads one subscribed topic at a time and writes each kept record's value to a file named from
 * the service ID in its key plus the current type, e.g. "7.log". subscribe must precede poll, and
 * zipAndClose ends the run.
 */
package io.confluent.logBundler.consumer;

import io.confluent.logBundler.bundle.Bundle;
import io.confluent.logBundler.bundle.Bundles;
import io.confluent.logBundler.utils.Utils;

import java.util.Collections;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class BundleConsumer  {
  private long retries;
  private long startTime;
  private String BUNDLE_DIR;
  private KafkaConsumer<String, String> consumer;
  private String type;
  private String service;
  private Long startDate;
  private Long endDate;
  public Bundles bundles;

  public BundleConsumer(long time, Config conf) {
    startTime = time;
    BUNDLE_DIR = conf.bundlerProps.get("BUNDLE_DIR_CONFIG").toString();
    service = conf.bundlerProps.getProperty("SERVICE_CONFIG");
    startDate = (Long) conf.bundlerProps.get("START_DATE_CONFIG");
    endDate = (Long) conf.bundlerProps.get("END_DATE_CONFIG");
    // A fresh random group ID on each run means no offsets committed by earlier runs are reused.
    conf.consumerProps.put("group.id", "logBundler-"+ UUID.randomUUID().toString());
    consumer = new KafkaConsumer<>(conf.consumerProps);
    bundles = new Bundles(BUNDLE_DIR);
  }

  public void subscribe(String type, String topic) {
    this.type = type;
    consumer.subscribe(Collections.singletonList(topic));
  }

  public void poll() {
    ConsumerRecords<String, String> records;
    retries = 10;
    do {
      records = consumer.poll(100);
      for (ConsumerRecord<String, String> record : records) {
        String serviceId = Utils.getID(record.key());
        // Because && binds tighter than ||, a record is skipped when a specific service was asked
        // for and differs, or when its timestamp lies outside either given bound.
        if (!service.equals("all") && !service.equals(serviceId)
            || startDate != null && record.timestamp() < startDate
            || endDate != null && record.timestamp() > endDate) {
          continue;
        }
        if (!bundles.exists(String.format("%s.%s", serviceId, this.type))) {
          bundles.put(String.format("%s.%s", serviceId, this.type));
        }
        Bundle bundle = bundles.get(String.format("%s.%s", serviceId, this.type));
        if (bundle == null) {
          continue;
        }
        bundle.write(record.value());
      }
    } while (checkRunCondition(records));
  }

  /**
   * Polling continues while the first record of a non-empty batch is older than the start time,
   * and each such batch resets the budget to 10. Empty batches use the budget up, so the eleventh
   * empty poll in a row ends the loop.
   */
  private boolean checkRunCondition(ConsumerRecords<String, String> records) {
    if (records.isEmpty())
      return canRetry();
    else {
      retries = 10;
      return records.iterator().next().timestamp() < startTime;
    }
  }

  private boolean canRetry() { return retries-- > 0; }

  public void zipAndClose() {
    // Writers are closed first so their buffered output is on disk before the files are zipped and
    // then deleted.
    bundles.close();
    Utils.zipFiles(bundles, BUNDLE_DIR, "bundles.zip");
    for (Bundle bundle: bundles.bundles()) {
      bundle.getFile().delete();
    }
  }
}
