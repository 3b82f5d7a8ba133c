package com.seltevel.covra.androlog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogParser {

  private static LogParser instance;
  private long lastReadPosition = 0;
  private String logIdentifier;

  Map<String, Set<String>> logSummary = new HashMap<>();

  private LogParser() {
    this.logIdentifier = "";
    this.logSummary.put("statements", new HashSet<>());
    this.logSummary.put("methods", new HashSet<>());
    this.logSummary.put("classes", new HashSet<>());
    this.logSummary.put("activities", new HashSet<>());
    this.logSummary.put("services", new HashSet<>());
    this.logSummary.put("broadcast-receivers", new HashSet<>());
    this.logSummary.put("content-providers", new HashSet<>());
  }

  public static LogParser v() {
    if (LogParser.instance == null) {
      LogParser.instance = new LogParser();
    }
    return LogParser.instance;
  }

  public void reset() {
    this.lastReadPosition = 0;
    // Empties the sets but keeps the keys, because parseLine expects every category to exist.
    this.logSummary.values().forEach(Set::clear);
  }

  public void setLogIdentifier(String logIdentifier) {
    this.logIdentifier = logIdentifier;
  }

  public boolean parseLogs(String filePath) {
    try (RandomAccessFile reader = new RandomAccessFile(filePath, "r")) {
      // A file shorter than the saved offset has been truncated or replaced, so reading restarts
      // from the beginning.
      if (reader.length() < lastReadPosition) {
        lastReadPosition = 0;
      }

      reader.seek(lastReadPosition);
      String line;
      boolean result = false;
      long lineEnd = lastReadPosition;

      while ((line = reader.readLine()) != null) {
        // A last line without its newline is still being written: the next call reads it again.
        reader.seek(reader.getFilePointer() - 1);
        int last = reader.read();
        if (last != '\n' && last != '\r') {
          break;
        }
        lineEnd = reader.getFilePointer();
        // An empty identifier matches every line.
        if (line.contains(this.logIdentifier)) {
          boolean lineResult = this.parseLine(line);
          if (!result && lineResult) {
            result = true;
          }
        }
      }

      // Saves the offset after the last whole line read, matched or not, so the next call reads
      // only lines appended since.
      lastReadPosition = lineEnd;
      return result;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Para cada línea, se busca obtener el tipo de log. Dependiendo de dicho tipo, se agrega el valor
   * a las categorías correspondientes.
   *
   * @param line línea del log a procesar
   * @return true si se agregó un valor nuevo a alguna categoría
   */
  private boolean parseLine(String line) {
    String logType = getLogType(line);
    int initialSize;
    int newSize;
    if (logType != null) {
      String parsedLogType = null;
      switch (logType) {
        case "METHOD":
          parsedLogType = "methods";
          break;
        case "CLASS":
          parsedLogType = "classes";
          break;
        case "STATEMENT":
          // The statement value starts right after the first "STATEMENT=", e.g. "x STATEMENT=
          // a.b:3 " stores "a.b:3", trimmed unlike other types.
          int logIndex = line.indexOf(logType + "=") + logType.length() + 1;
          parsedLogType = "statements";
          initialSize = this.logSummary.get(parsedLogType).size();
          this.logSummary.get(parsedLogType).add(line.substring(logIndex).trim());
          newSize = this.logSummary.get(parsedLogType).size();
          return initialSize < newSize;
        case "ACTIVITY":
          parsedLogType = "activities";
          break;
        case "SERVICE":
          parsedLogType = "services";
          break;
        case "BROADCASTRECEIVER":
          parsedLogType = "broadcast-receivers";
          break;
        case "CONTENTPROVIDER":
          parsedLogType = "content-providers";
          break;
        default:
          return false;
      }
      initialSize = this.logSummary.get(parsedLogType).size();
      // Takes only the text between the first and any second "TYPE=", untrimmed.
      this.logSummary.get(parsedLogType).add(line.split(logType + "=")[1]);
      newSize = this.logSummary.get(parsedLogType).size();
      return initialSize < newSize;
    }
    return false;
  }

  public Map<String, Set<String>> getLogSummary() {
    return this.logSummary;
  }

  private String getLogType(String line) {
    // (\w+?)= busca uno o más (+) caracteres de palabra, de forma no codiciosa (?), seguidos de un igual (=)
    Pattern pattern = Pattern.compile("(\\w+?)=");
    Matcher matcher = pattern.matcher(line);
    if (matcher.find()) {
      return matcher.group(1);
    }
    return null;
  }
}
