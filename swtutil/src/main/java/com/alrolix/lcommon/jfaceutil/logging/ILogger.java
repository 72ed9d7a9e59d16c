package com.alrolix.lcommon.jfaceutil.logging;

import com.alrolix.lcommon.util.logging.ILogging;

/**
 * A log that also records exceptions.
 */
public interface ILogger extends ILogging {

    void log(Throwable throwable);
}
