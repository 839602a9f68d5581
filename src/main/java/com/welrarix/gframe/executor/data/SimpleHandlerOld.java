/*
 * Queues incoming HTTP exchanges without answering them; handle adds at the front and getExchange
 * removes from the back, so exchanges come out oldest first, or null when none wait.
 */
package com.welrarix.gframe.executor.data;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedList;

class SimpleHandlerOld implements HttpHandler {
	private LinkedList<HttpExchange> exchangeQueue;

	public SimpleHandlerOld() {
		exchangeQueue = new LinkedList<HttpExchange>();
	}

	public void handle(HttpExchange t) throws IOException {
		// Both methods lock the list so handle and getExchange may run on different threads.
		synchronized (exchangeQueue) {
			exchangeQueue.addFirst(t);
		}
	}

	public HttpExchange getExchange() {
		synchronized (exchangeQueue) {
			if (exchangeQueue.size() == 0) {
				return null;
			}
			HttpExchange rtValue = exchangeQueue.removeLast();
			return rtValue;
		}
	}
}
