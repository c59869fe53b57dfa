/*
 * Builds one shared EdgeUrlCommunicator and three prioritized worker pipelines sized from the
 * device's processor count. Callers pick a pipeline by workload, and shutdown stops all three with
 * fixed timeouts.
 */
package com.vallenex.android;

import android.content.Context;

import com.vallenex.android.backoffice.EdgeUrlCommunicator;
import com.vallenex.android.utils.async.Pipeline;

import java.util.concurrent.TimeUnit;

/**
 * Holds the shared HTTP communicator and the worker pipelines.
 */
public class Bus {

  private static final int DEFAULT_WORKERS = 3;

  public final Pipeline network;
  public final Pipeline serial;
  public final EdgeUrlCommunicator http;
  public final Pipeline cpu;

  public Bus(Context context, int oldCertRes) {

    int cpus = Runtime.getRuntime().availableProcessors();

    this.http = new EdgeUrlCommunicator(context, oldCertRes);
    // Network work gets twice the core count, so four cores give eight workers.
    this.network = new Pipeline("NET", new Pipeline.Options().setPrioritized(true).setWorkers(cpus * 2));
    // A single worker makes tasks on this pipeline run one at a time.
    this.serial  = new Pipeline("SERIAL", new Pipeline.Options().setPrioritized(true).setWorkers(1));
    this.cpu = new Pipeline("CPU", new Pipeline.Options().setPrioritized(true).setWorkers(cpus));
  }

  public void shutdown() {
    // CPU work gets a shorter five-second wait than the thirty seconds given to the other two.
    this.cpu.shutdown(5L, TimeUnit.SECONDS);
    this.network.shutdown(30L, TimeUnit.SECONDS);
    this.serial.shutdown(30L, TimeUnit.SECONDS);
  }
}
