package com.af.v4.system.common.core.exception;

/**
 * Stand-in for the framework's ServiceException: an error that stops a service's work.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
