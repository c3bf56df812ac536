/*
 * Validates an email address and a smart card number. Each check returns Boolean true when the
 * input is valid; otherwise it returns an error model that is also posted through
 * NotificationCenter, so callers must check the returned type.
 */
package nz.co.solrovik.skyconrad.managers;

import android.content.Context;
import android.util.Patterns;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.model.ErrorMessageModels;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;

public class ValidationManager {

    /**
     * Checks run in order: empty, contains a space, then the platform email pattern. The first
     * failure sets the error type.
     */
    public static Object checkEmail(final Context context, final String email) {

        ErrorMessageModels.EmailError emailError = new ErrorMessageModels.EmailError();

        if ((email == null) || (email.length() == 0)) {
            emailError.error = ErrorMessageModels.EmailError.ErrorType.emptyField;
        } else if (email.contains(" ")) {
            emailError.error = ErrorMessageModels.EmailError.ErrorType.spacingError;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailError.error = ErrorMessageModels.EmailError.ErrorType.formatError;
        }

        if (emailError.error == ErrorMessageModels.EmailError.ErrorType.noError) {
            return true;
        } else {
            // The message is filled in before posting, so listeners receive a complete error.
            emailError.setErrorMessage();
            NotificationCenter.postNotification(context.getString(R.string.validation_error), emailError);
            return emailError;
        }
    }

    /**
     * A non-empty value passes only if every character is a digit according to Character.isDigit,
     * which also accepts non-ASCII digits; length is not checked.
     */
    public static Object checkSmartCard(final Context context, final String smartcard) {

        ErrorMessageModels.SmartCardError smartCardError = new ErrorMessageModels.SmartCardError();

        if ((smartcard == null) || (smartcard.length() == 0)) {
            smartCardError.error = ErrorMessageModels.SmartCardError.ErrorType.emptyField;
        } else {
            Boolean ret = true;
            char[] c = smartcard.toCharArray();

            for (int i = 0; i < smartcard.length(); i++) {
                if (!Character.isDigit(c[i])) {
                    ret = false;
                }
            }

            if (!ret) {
                smartCardError.error = ErrorMessageModels.SmartCardError.ErrorType.invalidFormat;
            }
        }

        if (smartCardError.error == ErrorMessageModels.SmartCardError.ErrorType.noError) {
            return true;
        } else {
            smartCardError.setErrorMessage();
            NotificationCenter.postNotification(context.getString(R.string.validation_error), smartCardError);
            return smartCardError;
        }
    }
}
