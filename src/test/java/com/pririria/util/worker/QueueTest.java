package com.pririria.util.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class QueueTest {
	/** Items leave in order across the wrap-around; replace swaps an equal item in place or adds at the tail;
	 * a full queue keeps its items when an enqueue does not wait. */
	@Test
	public void orderWrapAndReplace() {
		Queue q = new Queue(3);
		q.enqueue("a");
		q.enqueue("b");
		q.enqueue("c");
		assertEquals("a", q.dequeue());
		q.enqueue("d");
		String d = new String("d");
		q.replace(d);
		assertEquals("b", q.dequeue());
		q.replace("e");
		q.enqueue("f");
		assertEquals(3, q.size());
		assertEquals("c", q.dequeue());
		assertSame(d, q.dequeue());
		assertEquals("e", q.dequeue(false));
		assertNull(q.dequeue(false));
	}

	/** A waiting dequeue takes the next item; terminate wakes a waiting dequeue with null. */
	@Test
	public void waitingDequeue() throws Exception {
		Queue q = new Queue();
		Object[] got = new Object[2];
		for (int i = 0; i < 2; i++) {
			int k = i;
			Thread t = new Thread(() -> got[k] = q.dequeue());
			t.start();
			while (t.getState() != Thread.State.WAITING) {
				Thread.sleep(5);
			}
			if (i == 0) {
				q.enqueue("x");
			} else {
				q.terminate();
			}
			t.join(5000);
			assertEquals(Thread.State.TERMINATED, t.getState());
		}
		assertEquals("x", got[0]);
		assertNull(got[1]);
	}
}
