/*
 * Runs conversion of property-to-data maps on a background worker. One shared converter, created
 * lazily by getInstance, owns a single-thread executor. Each call to convert builds a
 * DataConversionTask from the map and the RadioManager instance and queues it, so tasks run one at
 * a time in the order they were submitted.
 */
package com.belvanor.radiosdk;

import com.dralelix.sdk.core.ApplicationContextException;
import com.dralelix.sdk.core.BaseProperty;
import com.dralelix.sdk.core.DQData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BTRDataConverter {

	private static BTRDataConverter instance;
	/**
	 * One worker thread: a long conversion delays every later one.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	
	private BTRDataConverter() {}
	
	public static BTRDataConverter getInstance() {
		
		if (instance == null) {
			instance = new BTRDataConverter();
		}
		
		return instance;
	}
	
	public void convert(Map<BaseProperty, List<DQData>> dataMap) {

		DataConversionTask convertRunnable = null;
		
		try {
			convertRunnable = new DataConversionTask(dataMap, RadioManager.getInstance(2000));
		} catch (ApplicationContextException ace) {
			ace.printStackTrace();
		}
		
		executor.execute(convertRunnable);
	}
}
