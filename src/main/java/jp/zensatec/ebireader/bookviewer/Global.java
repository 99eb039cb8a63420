/*
 * Holds one process-wide static lock for background book reading.
 */
package jp.zensatec.ebireader.bookviewer;

import java.util.concurrent.locks.ReentrantLock;

class Global
{
    public static final ReentrantLock bgBookReading = new ReentrantLock();
}
