/*
 * Stand-in for the host platform (kd.bos): the scheduler. Jobs are registered by id in each
 * classpath root's bos-schedule.json ({"job id": "task class"}); at a job's time the scheduler
 * creates its task class and runs it under a new request context. Here run() is that time.
 */
package kd.bos.schedule;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

public final class Scheduler {

    public static final String RESOURCE = "bos-schedule.json";

    private Scheduler() {
    }

    /** Runs the registered job once, as when its time comes. */
    public static void run(String jobId) {
        JSONObject jobs = new JSONObject();
        RequestContext caller = RequestContext.getOrCreate();
        try {
            Enumeration<URL> urls = Scheduler.class.getClassLoader().getResources(RESOURCE);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    jobs.putAll(JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
                }
            }
            Task task = (Task) Class.forName(jobs.getString(jobId)).newInstance();
            RequestContext context = new RequestContext();
            RequestContext.set(context);
            task.execute(context);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run job " + jobId, e);
        } finally {
            RequestContext.set(caller);
        }
    }
}
