/*
 * Declares an action run through execute, which returns a boolean and may throw, plus a shared
 * no-op instance.
 */
package com.github.dormevel.common;

public interface IAction {
    boolean execute() throws Exception;

    /**
     * Shared stateless instance whose execute does nothing and always returns false.
     */
    IAction NO_ACTION = new IAction() {
        @Override
        public boolean execute() throws Exception {
            return false;
        }
    };
}
