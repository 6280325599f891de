package gcm.message;

/**
 * 表示錯誤的雲端訊息通知。
 */
public final class CloudMessageException extends Exception {

    /**
     * Creates a cloud message exception with the specified error.
     * <p/>
     * 
     * @param type
     *            the error type.
     * @param message
     *            the error message.
     */
    public CloudMessageException(int type, String message) {
        // The message becomes the text that getMessage() returns and that stack traces print.
        super(message);
    }
}
