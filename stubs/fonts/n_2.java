/*
 * Stand-in for the support library's font thread factory (not served by the package registries):
 * threads with the given name that run at the given process priority.
 */
package fonts;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class n_2 implements ThreadFactory {
    private final String name;
    private final int priority;

    public n_2(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(priority);
                runnable.run();
            }
        }, name);
    }
}
