/*
 * Pools heap ByteBuffers for reuse under a cap on their total capacity in bytes. getBuffer returns
 * the smallest pooled buffer that is big enough, cleared, or allocates a new one; putBuffer gives
 * it back, dropping the oldest buffers to make room. One shared instance comes from getInstance,
 * and its cap is 0 until setMaxSize is called.
 */
package pl.melterel.template;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class ByteBufferBag {
	private final static String TAG = "ByteBufferBag";
	private ArrayList<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
	private String name;
	private int size;
	private long maxSize;

	/**
	 * A reused buffer may be larger than requested, and after clear its limit is its full
	 * capacity, not the requested size.
	 */
	public synchronized ByteBuffer getBuffer(int capacity) {		
		Log.d(TAG, String.format("getBuffer(%d) /name: %s", capacity, name));
		int index = findBufferIndex(capacity);
		if (index >= 0) {
			ByteBuffer out = buffers.remove(index);
			((Buffer) out).clear();
			size -= out.capacity();
			return out;
		} else {
			return ByteBuffer.allocate(capacity);
		}				
	}
	
	/**
	 * Best fit: among buffers with capacity >= the request, keeps the smallest. Example:
	 * capacities 400, 100, 250 and a request of 200 give index 2.
	 */
	private synchronized int findBufferIndex(int capacity) {
		int index = -1;
		for (int i = 0; i < buffers.size(); i++) {
			if (buffers.get(i).capacity() >= capacity) {
				if (index == -1) {
					index = i;
				} else if (buffers.get(i).capacity() < buffers.get(index).capacity()) {
					index = i;
				}
			}
		}
		return index;
	}

	public synchronized void putBuffer(ByteBuffer buffer) {
		Log.d(TAG, String.format("putBuffer() /name: %s", name));
		// Evicted buffers are only taken off the list; nothing else is done with them.
		while (buffers.size() > 0 && size + buffer.capacity() > maxSize) {
			ByteBuffer removed = buffers.remove(0);
			size -= removed.capacity();
			Log.d(TAG, String.format("putBuffer() /removed: %d /name: %s", removed.capacity(), name));
		} 
		if (size + buffer.capacity() <= maxSize) {
			buffers.add(buffer);
			size += buffer.capacity();
			Log.d(TAG, String.format("putBuffer() /size: %d /name: %s", size, name));
		} else {
			Log.d(TAG, "putBuffer() /full");
		}
	}	
	
	private synchronized void clearBag() {
		Log.d(TAG, "clear()");
		buffers.clear();
		size = 0;
	}
	
	private static ByteBufferBag bag = null;

	public static synchronized void clear() {
		if (bag != null) {
			bag.clearBag();
			bag = null;
		}
	}

	public synchronized void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}
	
	private ByteBufferBag(String name) {
		this.name = name;
	}
	
	public static synchronized ByteBufferBag getInstance() {
		if (bag == null) {
			bag = new ByteBufferBag("byteBuffers");
		}
		return bag;
	}
	
}
