/*
 * A process-wide one-second tick. A java.util.Timer thread posts message 1 each second to a
 * Handler, and the Handler's thread then runs loopCaller over the registered TaskTimerFunction
 * callers. Callers join through addCaller and leave through removeCaller.
 */
package cn.selsafen.biaoqing.Task;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TaskTimer {
	public interface TaskTimerFunction {
		abstract public void call1second();
	}
	Timer m_timer;
	List<TaskTimerFunction> m_caller;

	static TaskTimer instance = null;
	/**
	 * The task and handler field initializers run before this body, so schedule gets a ready task.
	 * The no-argument Handler binds to the constructing thread's Looper, so the first getInstance
	 * call must come from a thread that has one, such as the main thread.
	 */
	TaskTimer() {
		m_timer = null;
		m_caller = new ArrayList<>();

		this.m_timer = new Timer();
		m_timer.schedule(task, 1000, 1000); // 1s后启动任务，每1s执行一次
	}

	public static TaskTimer getInstance() {
		if(instance == null) instance = new TaskTimer();
		return instance;
	}

	/**
	 * A caller already present by equals is not added twice; returning this allows chained calls.
	 */
	public synchronized TaskTimer addCaller(TaskTimerFunction caller) {
		for(TaskTimerFunction ptr : m_caller) {
			if(ptr.equals(caller)) return this;
		}
		m_caller.add(caller);

		return this;
	}
	public synchronized void removeCaller(TaskTimerFunction caller) {
		for(int i=0; i<m_caller.size(); i++) {
			TaskTimerFunction ptr = m_caller.get(i);

			if(ptr.equals(caller)) {
				m_caller.remove(i);
				break;
			}
		}
	}

	/**
	 * Runs on the Timer thread and only posts a message, so callers run on the Handler's thread
	 * instead.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			message.arg1 = 0;
			handler.sendMessage(message);
		}
	};

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					loopCaller();
					break;
			}
			super.handleMessage(msg);
		}
	};

	public synchronized void loopCaller() {
		if(m_caller==null || m_caller.size()==0) return;

		for(int i=0; i<m_caller.size(); i++) {
			TaskTimerFunction ptr = m_caller.get(i);
			if(ptr==null) continue;

			ptr.call1second();
			break;
		}
	}
}
