/* Stand-in for the maker's com.welrarix.kafka.codec.ZkStringSerializer, which cannot be had: strings as UTF-8 for ZkClient. */
package com.welrarix.kafka.codec;

import java.nio.charset.StandardCharsets;

import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.serialize.ZkSerializer;

public class ZkStringSerializer implements ZkSerializer {
	public byte[] serialize(Object data) throws ZkMarshallingError {
		return data == null ? null : data.toString().getBytes(StandardCharsets.UTF_8);
	}

	public Object deserialize(byte[] bytes) throws ZkMarshallingError {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
