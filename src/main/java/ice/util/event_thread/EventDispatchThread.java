/*
 * Runs posted work items on one daemon worker thread, in order of each item's scheduled delivery
 * time. Callers post through invokeLater, which returns at once, or invokeAndWait, which blocks
 * until the worker has run the item and then returns its result or rethrows its RuntimeException.
 * Items added with addToPrescheduled are held on a separate stack and join the time-ordered queue
 * only when invokePrescheduledLater is called. The queue, the stack and the clock correction are
 * shared under queueMonitor, and the worker waits on it inside nextItem until the earliest item is
 * due. Nothing runs until start is called; finish lets the worker drain the queue and stop, while
 * terminate drops every pending item and wakes any blocked callers.
 */
package ice.util.event_thread;

import ice.debug.Debug;

public class EventDispatchThread {
    /**
     * filterItem returns true to keep an item and false to remove it from the queue or the
     * prescheduled stack.
     */
    public static interface Filter {
	public boolean filterItem(Item item);
    }
    
    /**
     * In the scheduled queue prev and next form a doubly linked list, while the prescheduled stack
     * uses next alone; all times come from the corrected clock below.
     */
    public static abstract class Item {
        Item prev, next;
	long postTime;
        long shouldDeliverTime;
        long deliveryTime;
        boolean waitForResult;
        RuntimeException executeException;
	
	protected Object result;

	final long compareKey() { return shouldDeliverTime; }
	
	public final long getPostTime() { return postTime; }

	public final long getDeliveryTime() { return deliveryTime; }

	/**
	 * The delay includes any requested delay plus time spent queued; for example, an item posted
	 * at 1000 and delivered at 1250 gives 250.
	 */
	public final long getDelay() { return deliveryTime - postTime; }

	protected abstract void execute();
	
	/**
	 * terminate calls this on the item being executed, and invokeAndWait calls it when the waiting
	 * caller is interrupted.
	 */
	protected void cancelExecution() {
	    // empty
	}
    }

    /**
     * Returns null unless called from a worker thread of some dispatcher.
     */
    public static EventDispatchThread current() {
	Thread thread = Thread.currentThread();
	return thread instanceof ThreadImpl
	  ? ((ThreadImpl)thread).owner
	  : null;
    }
	
    public static boolean currentTerminated() {
	EventDispatchThread thread = current();
	// Code not running on a worker thread also gets true.
	return thread != null ? thread.isTerminated() : true;
    }
    
    static class ThreadImpl extends Thread {
	final EventDispatchThread owner;

	ThreadImpl(EventDispatchThread owner) {
	    this.owner = owner;
	    setDaemon(true);
	}
	
	public void run() {
	    owner.runCommandLoop();
	}
    }
    
    private static boolean assert_ = true;
    
    private final Object queueMonitor = new Object();

    private volatile ThreadImpl thread;
    /**
     * nextItem stores the chosen item here for runCommandLoop to run, and terminate reads it to
     * cancel the running item.
     */
    private volatile ice.util.event_thread.EventDispatchThread.Item executionItem;
    private volatile boolean shouldFinish;

    private Item firstItem, lastItem; //первый событие и последнее
    private Item lastPrescheduled;
  
    private long prev_sys_time = Long.MIN_VALUE;
    private long time_to_add;

    /**
     * If the system clock steps back, the gap is added to a running offset so the result never
     * decreases; for example, with a previous reading of 10000 and a new one of 7000, time_to_add
     * grows by 3000 and 10000 is returned. Every caller holds queueMonitor.
     */
    private long currentTimeMillis() {
	long sys_time = System.currentTimeMillis();
	if (sys_time < prev_sys_time) {
	    long diff = prev_sys_time - sys_time;
	    time_to_add += diff;
	    Debug.p("!!!!!BAD System.currentTimeMillis, negative offset: "
	      + diff / 1000. + "s !!!!!");
	}
	prev_sys_time = sys_time; //Добавили значение текущего времени
	return time_to_add + sys_time;
    }
    
    {
	// Creating the thread here makes isTerminated false before start is called.
	thread = new ThreadImpl(this);	
    }
    
    public EventDispatchThread() {
    }
    
    public boolean isTerminated() { return thread == null; }
    
    public void start() { if(thread!=null){ thread.start();}}
    
    public void finish() { shouldFinish = true; }

    public void terminate() {
	Thread thread = this.thread;
	if (thread != null) {
	    // Clearing the field first makes isTerminated true, so nextItem returns, addItem refuses
	    // new items, and waiters leave their loops.
	    this.thread = null;
	    synchronized (queueMonitor) {
		clearQueueItems();
	    }
	    thread.interrupt();
	}
	Item exItem = executionItem;
	if (exItem != null) {
	    exItem.cancelExecution();
	    synchronized (exItem) {
		exItem.notify();
	    }
	}
    }

    public final void invokeLater(Item item) { invokeLater(item, 0); }

    public void invokeLater(Item item, long delay) {
	addItem(item, delay, false);
    }
    
    public final Object invokeAndWait(Item item) {
	return invokeAndWait(item, 0);
    }
    
    public Object invokeAndWait(Item item, long delay) {
	if (Thread.currentThread() == thread) {
	    // On the worker thread the item runs inline, because waiting there would block the only
	    // thread able to run it; exceptions then propagate directly.
	    item.execute();
	    
	} else if (addItem(item, delay, true)) { //Попытка добавления происходит если ваш поток не текущий
	    // The interrupt is restored only after the wait loop, because setting it inside the loop
	    // would make each later wait throw at once.
	    boolean[] interrupted = { false };
	    synchronized (item) {
		while (item.waitForResult) {
		    if (isTerminated()) break;
		    try {
			item.wait();
		    } catch (InterruptedException ie) {
			item.cancelExecution();
			interrupted[0] = true;
		    }
		}
	    }
	    // If addItem refused the item, or it was cleared or filtered out, this returns whatever
	    // result held without the item ever running.
	    if (interrupted[0]) Thread.currentThread().interrupt();
	    RuntimeException ex = item.executeException;
	    if (ex != null) throw ex;
	}
	return item.result; //Возвращение полученного результата
    }
    
    public void clearQueue() { synchronized (queueMonitor) { clearQueueItems(); } }
    
    public void filterItems(Filter filter) {
	synchronized (queueMonitor) {
	    do_filterItems(filter);
	    queueMonitor.notify();
	}
    }

    private boolean addItem(Item item, long delay, boolean waitForResult) {
	if (isTerminated()||shouldFinish) return false;
	synchronized (queueMonitor) {
	    item.waitForResult = waitForResult;
	    setupItemTimes(item, delay);
	    insertItem(item); //Добавляем нужное событие в правильную позицию
	    queueMonitor.notify();
	    return true;
	}
    }

    public final void addToPrescheduled(Item item) { addToPrescheduled(item, 0); }
    
    /**
     * Items are pushed onto a stack without waking the worker; their times are fixed now, so the
     * delay counts from this call.
     */
    public void addToPrescheduled(Item item, long delay) {
        //Если текущая нить является поток получателем, то событие сразу ставится в очередь, а не откладывается
	if (Thread.currentThread() == thread) {
	    invokeLater(item, delay);
	    return;
	}
	if (isTerminated()||shouldFinish) return;
	synchronized (queueMonitor) {
	    setupItemTimes(item, delay);          
	    item.next = lastPrescheduled; //связываем следующй
	    lastPrescheduled = item;
	}
    }
    
    /**
     * Because insertItem orders by shouldDeliverTime, moving the stack restores time order;
     * however, items with equal times run newest-first, since the stack is popped newest-first and
     * equal times are appended after existing ones.
     */
    public void invokePrescheduledLater() {
	if (isTerminated()||shouldFinish) return;
	synchronized (queueMonitor) {
	    Item item = lastPrescheduled; //Запоминаем последнее отложенное
	    if (item != null) { //Если оно есть, то простое добавление в очередь, вместо отложенного выполнения
		do {
		    Item i = item;
		    item = item.next;
		    i.next = null;
		    insertItem(i);
		} while (item != null);
		lastPrescheduled = null; //а тут в ноль
		queueMonitor.notify();
	    }
	}
    }

    private void setupItemTimes(Item item, long delay) {
	long systime = currentTimeMillis();
	item.postTime = systime;
	item.shouldDeliverTime = systime + delay;
    }

    /**
     * Returns with executionItem set to a due item, or without setting it when terminated or when
     * finishing with an empty queue.
     */
    private void nextItem() {
	synchronized (queueMonitor) {
	    while (true) {
		if (isTerminated()) return;
		Item minimal = getMinimalItem(); //Берём первый в очереди
		if (minimal == null) {
		    if (shouldFinish) return;
		    try { //Ждём появления новых событий
			queueMonitor.wait(); 
		    } catch (InterruptedException ie) { /*ignoring*/ }
		} else {
		    long systime = currentTimeMillis(); //Получение текущего системного времени
                    //Проверяем время выполнения события
		    long waitTime = minimal.shouldDeliverTime - systime; 
		    if (waitTime > 0) {
			try {
			    // The timed wait can end early when an earlier item is inserted, so the loop
			    // rechecks the head instead of executing straight away.
			    queueMonitor.wait(waitTime);
			} catch (InterruptedException ie) {
			    /* ignoring */
			}
		    } else {
			minimal = removeMinimalItem();
			minimal.deliveryTime = systime;
			executionItem = minimal; //передается на выполнение
			return;
		    }
		}
	    }
	}
    }
    
    final void runCommandLoop() {
	while (true) {
			// Resetting this means a return from nextItem without a new item ends the loop.
			executionItem = null;
                        //Если нет следующего, то поток вынужден ждать пока он не появится
			nextItem();
                        //После того как он появился делаем следующее:
			Item item = executionItem; //Запоминаем текущий event
			if(item==null) break; //Судя по всему это завершение работы
			try { 
                                //Если ок, то он идет на выполнение:
				item.execute(); 
			} catch (RuntimeException e) {
				Debug.ex(e);
				// The exception is stored so invokeAndWait can rethrow it in the caller's thread;
				// Errors are not caught here.
				item.executeException = e;
			} finally {
				// The waiter is woken in finally, so it is released even when execute throws.
				if (item.waitForResult) { //Будим поток, ожидающий в invokeAndWait
					synchronized (item) {
						item.waitForResult = false;
						item.notify();
					}
				}
			}
	}
	// Marks the dispatcher terminated once a finished worker leaves its loop.
	thread = null;
    }

    /**
     * Keeps the list sorted by shouldDeliverTime, with equal times placed after existing ones,
     * scanning back from the tail. For example, inserting 200 into 100, 200, 300 stops at the
     * existing 200 and links the new item before 300. Expects the item's prev and next to be null.
     */
    private void insertItem(Item item) {
	Item last = lastItem;
	if (last == null) { // очередь пуста - будет 1 элемент
	    lastItem = firstItem = item;
	    return;
	}

	long shouldDeliverTime = item.shouldDeliverTime; //время выполнения

	if (last.shouldDeliverTime <= shouldDeliverTime) {
	    //самое большое время выполнения, вставим в конец
	    item.prev = last;
	    last.next = item;
	    lastItem = item;
	    return;
	}
	Item cur;
	for (cur = last.prev;
	  cur != null && cur.shouldDeliverTime > shouldDeliverTime; cur = cur.prev);
	if (cur != null) { //не первый и не последний
	    item.next = cur.next;
	    item.prev = cur;
	    cur.next.prev = item;
	    cur.next = item;
	} else { //первый
	    item.next = firstItem;
	    firstItem.prev = item;
	    firstItem = item;
	}
    }

    private Item getMinimalItem() { return firstItem; }

    private Item removeMinimalItem() {
	Item item = firstItem;
	if (item != null) {
	    firstItem = item.next;
	    if (firstItem == null) lastItem = null;
	    else firstItem.prev = null;
	    item.prev = null;
	    item.next = null;
	}
	return item;
    }
    
    private void do_filterItems(Filter filter) {
	// scheduled
	for (Item item = firstItem; item != null; ) {
	    boolean remove = !filter.filterItem(item);
	    // next is read before unlinking, because unlinking clears item.next.
	    Item next = item.next;
	    if (remove) {
		Item prev = item.prev;
		if (prev == null) {
		    firstItem = next;
		} else prev.next = next;
		if (next == null) {
		    lastItem = prev;
		} else next.prev = prev;
		item.prev = item.next = null;
		// a waiter in invokeAndWait on a dropped item is woken, as clearQueueItems does
		if (item.waitForResult) {
		    synchronized (item) {
			item.waitForResult = false;
			item.notify();
		    }
		}
	    }
	    item = next;
	}
	// prescheduled
	if (lastPrescheduled != null) {
	    Item item = lastPrescheduled;
	    // Removes rejected items from the top of the stack first, then unlinks later rejects
	    // behind the last kept item.
	    while (item != null && !filter.filterItem(item)) {
		Item next = item.next;
		item.next = null;
		lastPrescheduled = item = next;
	    }
	    if (item != null) {
		Item prevItem = item;
		while ((item = prevItem.next) != null) {
		    Item next = item.next;
		    if (filter.filterItem(item)) prevItem = item;
		    else {
			prevItem.next = next;
			item.next = null;
		    }
		}
	    }
	}
    }
    
    private void clearQueueItems() {
	Item item = firstItem;
	firstItem = lastItem = null;
	for (;item != null; ) {
	    Item next = item.next;
	    item.prev = item.next = null;
	    // Woken invokeAndWait callers return without their items running.
	    if (item.waitForResult) {
		synchronized (item) {
		    item.waitForResult = false;
		    item.notify();
		}
	    }
	    item = next;
	}
	// Wakes the worker so it rechecks the now empty queue, for example to stop after finish or
	// terminate.
	queueMonitor.notify();
	// prescheduled
	item = lastPrescheduled;
	lastPrescheduled = null;
	while (item != null) {
	    Item prev = item;
	    item = item.next;
	    prev.next = null;
	}
    }
}
