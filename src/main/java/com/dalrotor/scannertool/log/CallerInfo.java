/*
 * Describes a caller by reading the stack of a throwaway Exception.
 */
package com.dalrotor.scannertool.log;

public abstract class CallerInfo {
    public static String getFileLineMethod(int level) {
        // Index 0 is this method, 1 its caller, 2 the caller's caller. A level deeper than the
        // stack throws ArrayIndexOutOfBoundsException.
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[level];
        StringBuffer toreturn = new StringBuffer("[").append(traceElement.getFileName()).append(" | ").append(traceElement.getLineNumber()).append(" | ").append(traceElement.getMethodName()).append("]");
        return toreturn.toString() + " ";
    }

    public static String _FUNC_() {
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
        return traceElement.getMethodName();
    }
}
