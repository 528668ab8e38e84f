/*
 * Code and message are fixed at construction, where a null message becomes empty and a null code
 * becomes Success, so neither getter ever returns null.
 */
package com.daldavel.module;

/** What an engine call reports besides its data; the no-argument form is Success. */
public class C2SModuleError {
    public enum Code {
        Success,
        InvalidJsonFormat,
        InvalidArg,
        Broken,
        FailOperation,
        OperationPending
    }

    private final String message;
    private final Code code;

    public C2SModuleError() {
        this("", Code.Success);
    }

    public C2SModuleError(String message, Code code) {
        this.message = message == null ? "" : message;
        this.code = code == null ? Code.Success : code;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The no-argument form prints as C2SModuleError(Success, ) with an empty message.
        return "C2SModuleError(" + code + ", " + message + ")";
    }
}
