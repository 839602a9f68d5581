/*
 * Contract for a producer configured by init from Properties that sends content to a named topic
 * and can flush and close.
 */
package com.welrarix.gframe.util.kafka;

import java.util.Properties;

public interface ProducerInterface {

	void send(Object partitionKey, Object content, String topic, Integer partitionNum, Integer timeout, boolean hasLog)
			throws Exception;

	void close();

	void init(Properties config);

	void flush();

}
