/*
 * The application's editing session: work on the project that must not overlap (a commit of an
 * editor, a transfer that reads the project) runs while holding its lock, so taking the lock waits
 * for such work to end.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

public class SessionManager
{
    private static final SessionManager instance = new SessionManager();

    private final ReentrantLock sessionLock = new ReentrantLock();

    public static SessionManager getInstance()
    {
        return instance;
    }

    public void lock()
    {
        sessionLock.lock();
    }

    public void unlock()
    {
        sessionLock.unlock();
    }
}
