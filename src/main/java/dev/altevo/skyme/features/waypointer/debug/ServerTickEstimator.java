/*
 * Estimates the server's tick rate and connection health from timestamped server game-time
 * readings, ping values and client tick intervals. Each record method appends to its own deque and
 * then drops entries beyond 256 or older than a time horizon. recordTime also clears its history
 * when the game clock goes backwards or jumps. snapshot derives 10, 60 and 180 second windows,
 * ping percentiles, packet gaps and client stalls, then picks a quality label. All public methods
 * are synchronized on the instance, so recording and snapshotting can run on different threads.
 */
package dev.altevo.skyme.features.waypointer.debug;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ServerTickEstimator {
  /**
   * Nanoseconds per second, matching the nanosecond timestamps every record method takes.
   */
  private static final long SECOND = 1_000_000_000L;
  private static final int CAPACITY = 256;

  private final ArrayDeque<Sample> samples = new ArrayDeque<>();
  private final ArrayDeque<Ping> pings = new ArrayDeque<>();
  private final ArrayDeque<Stall> stalls = new ArrayDeque<>();
  /**
   * Long.MIN_VALUE means no client tick has been seen yet, so the first recordClientTick records
   * no stall.
   */
  private long lastClientTick = Long.MIN_VALUE;
  /**
   * Counts history clears made by recordTime; only reset sets it back to zero.
   */
  private int discontinuities;
  private String resetReason = "not connected";
  private float targetTps = 20F;
  private boolean frozen;

  public synchronized void reset(String reason) {
    samples.clear();
    pings.clear();
    stalls.clear();
    lastClientTick = Long.MIN_VALUE;
    discontinuities = 0;
    resetReason = reason;
    targetTps = 20F;
    frozen = false;
  }

  /**
   * Non-finite or non-positive rates are ignored and the previous target is kept, while the frozen
   * flag is always taken as given.
   */
  public synchronized void setTickState(float targetTps, boolean frozen) {
    if (Float.isFinite(targetTps) && targetTps > 0F) {
      this.targetTps = targetTps;
    }
    this.frozen = frozen;
  }

  public synchronized void recordTime(long serverGameTime, long observedAtNanos) {
    if (serverGameTime < 0L) {
      return;
    }
    Sample last = samples.peekLast();
    if (last != null) {
      // Out-of-order observations are dropped so the deque stays sorted by time, which window and
      // the gap loop in snapshot rely on.
      if (observedAtNanos < last.at) {
        return;
      }
      // Two readings at the same instant collapse into one that keeps the larger game time, so no
      // zero-length span reaches the divisions in window.
      if (observedAtNanos == last.at) {
        if (serverGameTime >= last.ticks) {
          samples.removeLast();
          samples.addLast(new Sample(serverGameTime, observedAtNanos));
        }
        return;
      }
      // A backward clock, a jump of more than 12000 ticks, or over 180 seconds since the last
      // reading starts a fresh history; for example, last at 5000 ticks and new at 20000 clears
      // it.
      if (serverGameTime < last.ticks || serverGameTime - last.ticks > 12_000L || observedAtNanos - last.at > 180_000_000_000L) {
        samples.clear();
        discontinuities++;
        resetReason = "server clock discontinuity or long observation gap";
      }
    }
    samples.addLast(new Sample(serverGameTime, observedAtNanos));
    // Keeps at most 256 samples covering at most 180 seconds, the longest snapshot window; the new
    // sample has age zero, so it is never removed here.
    while (samples.size() > CAPACITY || observedAtNanos - samples.getFirst().at > 180_000_000_000L) {
      samples.removeFirst();
    }
  }

  public synchronized void recordPing(int millis, long observedAtNanos) {
    if (millis < 0 || millis > 60_000) {
      return;
    }
    // Pings whose timestamp is not newer than the last one are dropped, keeping the deque
    // time-ordered.
    if (!pings.isEmpty() && observedAtNanos <= pings.getLast().at) {
      return;
    }
    pings.addLast(new Ping(millis, observedAtNanos));
    while (pings.size() > CAPACITY || observedAtNanos - pings.getFirst().at > 60_000_000_000L) {
      pings.removeFirst();
    }
  }

  public synchronized void recordClientTick(long now) {
    if (lastClientTick != Long.MIN_VALUE && now > lastClientTick) {
      double millis = (now - lastClientTick) / 1_000_000D;
      // Only client tick intervals of 250 ms or more count as stalls; ticks 300 ms apart add one
      // stall of 300.0.
      if (millis >= 250D) {
        stalls.addLast(new Stall(millis, now));
      }
    }
    lastClientTick = now;
    // Pruning runs on every tick, so stalls older than 60 seconds drop out even when none are
    // added.
    while (!stalls.isEmpty() && (stalls.size() > CAPACITY || now - stalls.getFirst().at > 60_000_000_000L)) {
      stalls.removeFirst();
    }
  }

  public synchronized Snapshot snapshot(long now) {
    var shortWindow = window(now, 10);
    var mediumWindow = window(now, 60);
    var longWindow = window(now, 180);

    var recentPings = pings.stream().filter(ping -> now - ping.at <= 60_000_000_000L).toList();
    var pingValues = recentPings.stream().mapToDouble(Ping::millis).sorted().toArray();
    double medianPing = percentile(pingValues, 0.50);
    // Spread between the 95th and 5th percentile of pings from the last 60 seconds; NaN when there
    // are none.
    double pingJitter = percentile(pingValues, 0.95) - percentile(pingValues, 0.05);
    double packetAge = samples.isEmpty() ? Double.NaN : (now - samples.getLast().at) / 1_000_000_000D;
    double pingAge = pings.isEmpty() ? Double.NaN : (now - pings.getLast().at) / 1_000_000_000D;

    double longestGap = 0D;
    var gapValues = new ArrayList<Double>();
    Sample previous = null;
    for (var sample : samples) {
      // A gap counts when its later sample lies within the last 60 seconds, so the first counted
      // gap may start from an older sample.
      if (previous != null && now - sample.at <= 60_000_000_000L) {
        double gap = (sample.at - previous.at) / 1_000_000D;
        longestGap = Math.max(longestGap, gap);
        gapValues.add(gap);
      }
      previous = sample;
    }

    int stallCount = 0;
    double longestStall = 0D;
    for (var stall : stalls) {
      if (now - stall.at <= 60_000_000_000L) {
        stallCount++;
        longestStall = Math.max(longestStall, stall.millis);
      }
    }

    double medianGap = percentile(gapValues.stream().mapToDouble(Double::doubleValue).sorted().toArray(), 0.50);
    // Anomalous only when the longest gap exceeds both twice the median and the median plus 500
    // ms: median 1000 ms gives a 2000 ms threshold, median 100 ms gives 600 ms. A NaN median makes
    // this false.
    boolean gapAnomaly = longestGap > Math.max(medianGap * 2D, medianGap + 500D);
    // True when the 60-second average exceeds 110% of target, or differs from the trend by more
    // than 10% of target with a floor of 1; at 20 TPS an average of 22.5 or a difference above 2
    // triggers it.
    boolean clientIsBottleneck = mediumWindow.observedTps > targetTps * 1.1D
        || Math.abs(mediumWindow.observedTps - mediumWindow.trendTps) > Math.max(1D, targetTps * 0.10D);

    // Conditions are checked in order and the first match wins; a frozen server with fresh packets
    // reads Frozen even with high jitter.
    String quality;
    if (samples.isEmpty()) {
      quality = "Unavailable";
    } else if (packetAge > 5D) {
      quality = "Stale";
    } else if (frozen) {
      quality = "Frozen";
    } else if (mediumWindow.samples < 5 || mediumWindow.seconds < 5D) {
      quality = "Warming up";
    } else if (mediumWindow.deliveryJitterMillis > 150D || pingJitter > 100D || gapAnomaly || clientIsBottleneck || stallCount > 0) {
      quality = "Uncertain";
    } else if (mediumWindow.seconds < 20D) {
      quality = "Provisional";
    } else {
      quality = "Stable";
    }

    // Latest ping is -1 when no ping arrived in the last 60 seconds.
    return new Snapshot(
        shortWindow, mediumWindow, longWindow,
        recentPings.isEmpty() ? -1 : recentPings.getLast().millis,
        medianPing, percentile(pingValues, 0.95), pingJitter, pingAge, packetAge, longestGap,
        stallCount, longestStall, quality, discontinuities, resetReason, targetTps, frozen);
  }

  /**
   * average is total ticks over total span. trend is the median rate over sample pairs at least
   * max(2 s, half the span) apart, so one late packet barely moves it. Jitter is the 95th
   * percentile of how far each consecutive gap differs from what the trend predicts.
   */
  private Window window(long now, int seconds) {
    var window = samples.stream()
        .filter(sample -> now - sample.at <= (long) seconds * SECOND)
        .toList();
    // Fewer than two samples give no span, so rates and jitter are NaN.
    if (window.size() < 2) {
      return new Window(window.size(), 0D, Double.NaN, Double.NaN, Double.NaN);
    }

    var first = window.getFirst();
    var last = window.getLast();
    double span = (last.at - first.at) / 1_000_000_000D;
    double average = (last.ticks - first.ticks) / span;

    var intervalEstimates = new ArrayList<Double>();
    for (int i = 0; i < window.size(); i++) {
      for (int j = i + 1; j < window.size(); j++) {
        var left = window.get(i);
        var right = window.get(j);
        double elapsed = (right.at - left.at) / 1_000_000_000D;
        // With a 10 s span only pairs at least 5 s apart count; with a 3 s span, pairs at least 2
        // s apart.
        if (elapsed >= Math.max(2D, span / 2D)) {
          intervalEstimates.add((right.ticks - left.ticks) / elapsed);
        }
      }
    }
    double trend = intervalEstimates.isEmpty() ? average
        : percentile(intervalEstimates.stream().mapToDouble(Double::doubleValue).sorted().toArray(), 0.50);

    // At a trend of 20 TPS, 20 ticks between samples predict 1000 ms, so an actual 1100 ms gap
    // gives a residual of 100.
    var residuals = new double[window.size() - 1];
    // A zero trend would divide by zero, so residuals become NaN instead.
    if (trend > 0D) {
      for (int i = 1; i < window.size(); i++) {
        var left = window.get(i - 1);
        var right = window.get(i);
        double actual = (right.at - left.at) / 1_000_000D;
        double expected = 1_000D * (right.ticks - left.ticks) / trend;
        residuals[i - 1] = Math.abs(actual - expected);
      }
    } else {
      Arrays.fill(residuals, Double.NaN);
    }
    Arrays.sort(residuals);
    return new Window(window.size(), span, average, trend, percentile(residuals, 0.95));
  }

  /**
   * Nearest-rank lookup on an already sorted array: five values at 0.95 pick index round(3.8) = 4,
   * the largest.
   */
  private static double percentile(double[] sorted, double fraction) {
    if (sorted.length == 0) {
      return Double.NaN;
    }
    return sorted[(int) Math.round((sorted.length - 1) * fraction)];
  }

  /**
   * ticks is server game time; at is the nanosecond time the reading was observed.
   */
  private record Sample(long ticks, long at) {
  }

  private record Ping(int millis, long at) {
  }

  private record Stall(double millis, long at) {
  }

  public record Window(int samples, double seconds, double observedTps, double trendTps,
                       double deliveryJitterMillis) {
  }

  public record Snapshot(
      Window shortWindow,
      Window mediumWindow,
      Window longWindow,
      int latestPing,
      double medianPing,
      double p95Ping,
      double pingJitter,
      double pingAgeSeconds,
      double packetAgeSeconds,
      double longestPacketGapMillis,
      int clientStalls,
      double longestClientStallMillis,
      String quality,
      int discontinuities,
      String resetReason,
      float targetTps,
      boolean frozen) {
  }
}
