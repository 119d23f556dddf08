/*
 * Wraps one output text file and its writer. The constructor opens the file at once, write appends
 * one line per value, and close must run before the file is read elsewhere, since output passes
 * through a FileWriter. Every I/O failure is logged and ends the process with exit code 1.
 */
package io.confluent.logBundler.bundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bundle {
  static final Logger log = LoggerFactory.getLogger(Bundle.class);
  private String name;
  private String path;
  private File file;
  private FileWriter fileWriter;

  public  Bundle(String name, String path) {
    try {
      this.name = name;
      this.path = path;

      file = new File(path);
      fileWriter = new FileWriter(file);
    } catch (IOException e) {
      log.error("Failed to create bundle{}, Caused by :", path, e);
      System.exit(1);
    }
  }

  /** Getters */
  public  String getName() { return name; }
  public  String getPath() { return path; }
  public   File getFile() {
    return file;
  }

  /** Bundle methods */
  public void write(String value) {
    try {
      // Each value becomes one line; for example, "abc" is written as "value: abc" followed by the
      // platform line separator.
      this.fileWriter.write(String.format("value: %s%n", value));
    } catch (IOException e) {
      log.error("Failed writing value: {}, Caused by: ", value, e);
      System.exit(1);
    }
  }

  public void close() {
    try {
      this.fileWriter.close();
    } catch (IOException e) {
      log.error("Failed to close bundle: {}, Caused by: ", path, e);
      System.exit(1);
    }
  }
}
