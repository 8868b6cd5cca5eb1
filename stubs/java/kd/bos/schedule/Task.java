/* Stand-in for the host platform (kd.bos): a scheduled job's work, created and run by the Scheduler. */
package kd.bos.schedule;

import kd.bos.context.RequestContext;

public interface Task {

    void execute(RequestContext context);
}
