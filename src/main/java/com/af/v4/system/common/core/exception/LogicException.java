/*
 * Business exception for a failed Logic, carrying its name, parameters and path and, for nested
 * calls, the LogicException thrown by the inner Logic. Every constructor funnels into the full
 * one; the shortest builds the message from the name and the cause's message and leaves the code
 * null.
 */
package com.af.v4.system.common.core.exception;

/**
 * Logic执行异常，携带Logic名、参数、路径及嵌套Logic的异常
 */
public class LogicException extends ServiceException {
    private final String logicName;
    private final String logicParams;
    private final String logicPath;
    private final LogicException logicException;

    public LogicException(String message, Integer code, Exception cause, String logicName, String logicParams, String logicPath, LogicException logicException) {
        super(message, code);
        // ServiceException takes no cause, so it is attached here to keep the underlying stack
        // trace reachable.
        initCause(cause);
        this.logicName = logicName;
        this.logicParams = logicParams;
        this.logicPath = logicPath;
        this.logicException = logicException;
    }

    public LogicException(String message, Integer code, Exception cause, String logicName, String logicParams, String logicPath) {
        this(message, code, cause, logicName, logicParams, logicPath, null);
    }

    public LogicException(Exception cause, String logicName, String logicParams, String logicPath) {
        // e.g. name fail with cause message boom gives "Logic[fail]执行失败：boom".
        this("Logic[" + logicName + "]执行失败：" + cause.getMessage(), null, cause, logicName, logicParams, logicPath);
    }

    /**
     * Logic名
     */
    public String getLogicName() {
        return logicName;
    }

    /**
     * Logic参数
     */
    public String getLogicParams() {
        return logicParams;
    }

    /**
     * Logic路径
     */
    public String getLogicPath() {
        return logicPath;
    }

    /**
     * 嵌套调用的Logic抛出的异常
     */
    public LogicException getLogicException() {
        return logicException;
    }
}
