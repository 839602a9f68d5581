/*
 * Sends string messages through an Apache Kafka producer that init builds from the given
 * properties. init must run before send, flush pushes out buffered records, and close releases the
 * producer.
 */
package com.welrarix.gframe.util.kafka;

import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * 基于Apache kafka-clients 1.0 的消息发送，键和内容都按字符串发送
 */
public class KafkaProducer_1_0_apache implements ProducerInterface {
	private static final Log log = LogFactory.getFactory().getInstance(KafkaProducer_1_0_apache.class);

	private KafkaProducer<String, String> producer;

	public void init(Properties config) {
		Properties props = new Properties();
		props.putAll(config);
		// These two keys are set after the caller's properties are copied, so they override any
		// serializer given there.
		props.put("key.serializer", StringSerializer.class.getName());
		props.put("value.serializer", StringSerializer.class.getName());
		producer = new KafkaProducer<String, String>(props);
	}

	/** With a timeout the call waits that many milliseconds for the broker's answer. */
	public void send(Object partitionKey, Object content, String topic, Integer partitionNum, Integer timeout, boolean hasLog)
			throws Exception {
		String key = partitionKey == null ? null : partitionKey.toString();
		// A null partitionNum lets the producer choose the partition from the key; content is sent
		// as its toString text, and a null content as the text null.
		Future<RecordMetadata> result = producer.send(new ProducerRecord<String, String>(topic, partitionNum, key, String.valueOf(content)));
		if (timeout != null) {
			// Without a timeout the call returns once the record is queued; with one, a timeout or
			// a broker error is thrown to the caller.
			result.get(timeout, TimeUnit.MILLISECONDS);
		}
		if (hasLog) {
			log.info("kafka send topic[" + topic + "] key[" + key + "] content[" + content + "]");
		}
	}

	public void flush() {
		producer.flush();
	}

	public void close() {
		if (producer != null) {
			producer.close();
		}
	}
}
