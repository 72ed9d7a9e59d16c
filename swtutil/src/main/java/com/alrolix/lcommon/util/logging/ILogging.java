package com.alrolix.lcommon.util.logging;

/**
 * Something that records a line of text in a log.
 */
public interface ILogging {

    void log(String message);
}
