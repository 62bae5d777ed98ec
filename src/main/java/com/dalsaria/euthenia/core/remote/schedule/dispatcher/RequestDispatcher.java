/*
 * Runs each HttpTask on a cached thread pool, which creates threads as needed and reuses idle
 * ones, so the number of concurrent requests has no fixed limit.
 */
package com.dalsaria.euthenia.core.remote.schedule.dispatcher;

import com.dalsaria.euthenia.request.task.HttpTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 请求分发:在工作线程执行 {@link HttpTask}
 */
public class RequestDispatcher {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void execute(HttpTask<?> task) {
        // 记下分发者,失败切换域名后 retry() 经此再次执行
        task.getRequest().setDispatcher(task, this);
        executor.execute(task);
    }
}
