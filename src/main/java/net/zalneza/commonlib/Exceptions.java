/*
 * Defines two checked exception types: one carries an ErrorInfo whose message becomes the
 * exception message, and the other holds only a message string.
 */
package net.zalneza.commonlib;

import net.zalneza.commonlib.core.errors.ErrorInfo;

public final class Exceptions {

    public static class IException extends Exception {
        ErrorInfo info;

        public IException(int errCode, String errMessage) {
            this(new ErrorInfo(errCode, errMessage));
        }

        public IException(int errCode, String errMessage, Exception e) {
            this(new ErrorInfo(errCode, errMessage), e);
        }

        public IException(ErrorInfo errInfo) {
            this(errInfo, null);
        }

        /**
         * Every other constructor chains to this one, so the message always comes from
         * errInfo.getMessage(), and a null errInfo throws NullPointerException before the field is
         * set.
         */
        public IException(ErrorInfo errInfo, Exception e) {
            super(errInfo.getMessage(), e);
            this.info = errInfo;
        }

        public ErrorInfo getInfo() {
            return info;
        }
    }

    public static class IAIPException extends Exception {
        public IAIPException(String message) {
            super(message);
        }
    }
}
