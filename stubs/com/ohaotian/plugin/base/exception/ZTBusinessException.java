/*
 * Stand-in for the business exception of the maker's plugin library, which no registry serves:
 * only the member that this project calls.
 */
package com.ohaotian.plugin.base.exception;

public class ZTBusinessException extends RuntimeException {

    public ZTBusinessException(String message) {
        super(message);
    }
}
