/*
 * Shares one Sampler among callers through a start count and forwards each sample it produces to
 * the EventBus as a ProblemHolder. The first start call starts the sampler and attaches the
 * listener; later calls only add to the count. stop detaches the listener and stops the sampler
 * when the count falls back to 0. SlowSamplingEvent and RecoverSamplingEvent, delivered on a
 * background thread, switch the sampler to a 30-minute period and back to the saved one.
 */
package com.dalrotor.scannertool.locker;

import com.dalrotor.scannertool.listener.SampleUpdateListener;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.event.ProblemHolder;
import com.dalrotor.scannertool.model.event.RecoverSamplingEvent;
import com.dalrotor.scannertool.model.event.SlowSamplingEvent;
import com.dalrotor.scannertool.model.pojo.TrafficStats;
import com.dalrotor.scannertool.util.Sampler;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

public class SamplerManager {
	private static SamplerManager instance;
	
	private AtomicInteger startCount = new AtomicInteger(0);
	/**
	 * Starts at 3000 ms, so a recover before any slow call sets the period to 3000. After a
	 * recover it is 0, and a second recover changes nothing.
	 */
	private long samplePeriod = 3000;
	private Sampler sampler;
	private SampleDataListener samplerListener;
	
	private SamplerManager() {
		startCount.set(0);
		samplerListener = new SampleDataListener();
		sampler = new Sampler("single-sampler");
		EventBus.getDefault().register(this);
	}
	
	public static SamplerManager instance() {
		if (instance == null) {
			synchronized (SamplerManager.class) {
				if (instance == null) {
					instance = new SamplerManager();
				}
			}
		}
		return instance;
	}
	
	private void logMessage(String msg) {
		Logger.debug("sample-manager", msg);
	}
	
	private void postSampleData(TrafficStats data) {
		EventBus.getDefault().post(new ProblemHolder(data));
	}
	
	private void startSampler() {
		sampler.start();
		sampler.addListener(samplerListener);
	}

	private void stopSampler() {
		sampler.stop();
		sampler.removeListener(samplerListener);
	}
	
	public void start() {
		if (startCount.get() == 0) {
			startSampler();
			logMessage("start sampler!");
		} else {
			logMessage("already started!");
		}
		startCount.getAndIncrement();
	}
	
	public void stop() {
		// Calls must balance: start, start, stop leaves the count at 1 and the sampler running,
		// while a stop with no start takes the count to -1 and does not stop it.
		if (startCount.decrementAndGet() == 0) {
			stopSampler();
			logMessage("stop sampler");
		} else {
			logMessage("already stopped!");
		}
	}
	
	private void slowSampling() {
		// Saves the current period before switching to 30 minutes (1,800,000 ms); a second slow
		// call keeps the period saved by the first.
		if (sampler.getSamplePeriod() != 30 * 60 * 1000) {
			samplePeriod = sampler.getSamplePeriod();
		}
		sampler.setSamplePeriod(30 * 60 * 1000);
		logMessage("slow frequency!");
	}
	
	private void recoverSampling() {
		if (samplePeriod > 0) {
			sampler.setSamplePeriod(samplePeriod);
			samplePeriod = 0;
		}
		logMessage("recover frequency!");
	}
	
	public void onEventAsync(SlowSamplingEvent holder) {
		slowSampling();
	}
	
	public void onEventAsync(RecoverSamplingEvent holder) {
		recoverSampling();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		EventBus.getDefault().unregister(this);
	}
	
	class SampleDataListener implements SampleUpdateListener {
		@Override
		public void updateData(TrafficStats data) {
			postSampleData(data);
		}
	}
}
