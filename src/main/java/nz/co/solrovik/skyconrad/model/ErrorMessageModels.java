/*
 * Groups small form-error holders for password, confirm password, smart card, email and date of
 * birth. Each pairs a nested ErrorType enum with a message string: callers set the type field,
 * then call setErrorMessage to fill in the matching user-facing text. The message changes only
 * when setErrorMessage runs, so type and message can disagree until it is called.
 */
package nz.co.solrovik.skyconrad.model;

public class ErrorMessageModels
{
    /**
     * Besides the message, carries a public title that defaults to "Error" and is not changed by
     * this class.
     */
    public static class PasswordError
    {
        public enum ErrorType
        {
            emptyField,
            lengthError,
            mixtureError,
            spacingError,
            firstNameError,
            lastNameError,
            emailError,
            noError
        }

        String errorMessage = "";
        /**
         * Starts at noError; being package-private, only code in this package can set it directly.
         */
        ErrorType errorType = ErrorType.noError;
        public String errorTitle = "Error";

        /**
         * Maps each type to its text through a chain of comparisons; noError matches no branch, so
         * a message left by an earlier call is kept rather than cleared.
         */
        public void setErrorMessage()
        {
            if (this.errorType == ErrorType.emptyField)
            {
                this.errorMessage = "The 'password' field is empty, you must enter a password before proceeding.";
            }
            else if (this.errorType == ErrorType.lengthError)
            {
                // The length and mixture rules appear only in this text; nothing in this class
                // checks a password itself.
                this.errorMessage = "Your password must be at least 7 characters long.";
            }
            else if (this.errorType == ErrorType.mixtureError)
            {
                this.errorMessage = "The password must contain at least one number or symbol.";
            }
            else if (this.errorType == ErrorType.spacingError)
            {
                this.errorMessage = "The password must not contain any spaces.";
            }
            else if (this.errorType == ErrorType.firstNameError)
            {
                this.errorMessage = "The password must not contain your first name.";
            }
            else if (this.errorType == ErrorType.lastNameError)
            {
                this.errorMessage = "The password must not contain your last name.";
            }
            else if (this.errorType == ErrorType.emailError)
            {
                this.errorMessage = "The password must not contain your email address.";
            }
        }
    }

    public static class RePasswordError
    {
        public enum ErrorType
        {
            emptyField,
            notMatchError,
            noError
        }

        String errorMessage = "";
        ErrorType errorType = ErrorType.noError;

        /**
         * Same pattern as the password holder: emptyField and notMatchError set text, and noError
         * leaves the current message untouched.
         */
        public void setErrorMessage()
        {
            if (this.errorType == ErrorType.emptyField)
            {
                this.errorMessage = "The 'confirm password' field is empty, you must enter a password before proceeding.";
            }
            else if (this.errorType == ErrorType.notMatchError)
            {
                this.errorMessage = "The 'password' and 'confirm password' fields do not match.";
            }
        }
    }

    public static class SmartCardError
    {
        public enum ErrorType
        {
            emptyField,
            invalidFormat,
            noError
        }
        /**
         * Unlike most other holders, both the message and the type field, named error here, are
         * public.
         */
        public String errorMessage = "";
        public ErrorType error = ErrorType.noError;

        /**
         * Both emptyField and invalidFormat produce text; noError leaves the message as it was.
         */
        public void setErrorMessage()
        {
            if (this.error == ErrorType.emptyField)
            {
                this.errorMessage = "The 'smart card' field is empty, you must enter a smart card number before proceeding.";
            }
            else if (this.error == ErrorType.invalidFormat)
            {
                this.errorMessage = "Please enter a valid 8 digit smart card number.";
            }
        }
    }

    public static class EmailError
    {
        public enum ErrorType
        {
            emptyField,
            spacingError,
            formatError,
            noError
        }

        String errorMessage = "";
        /**
         * The type is public but the message is package-private, so code outside this package can
         * set the error yet can't read the produced text.
         */
        public ErrorType error = ErrorType.noError;

        public void setErrorMessage()
        {
            if (this.error == ErrorType.emptyField)
            {
                this.errorMessage = "The 'email address' field is empty, you must enter your email address before proceeding.";
            }
            else if (this.error == ErrorType.spacingError)
            {
                this.errorMessage = "Please ensure the email address does not contain any spaces.";
            }
            else if (this.error == ErrorType.formatError)
            {
                this.errorMessage = "The email address you entered is not a valid email address, please enter a valid email address.";
            }
        }
    }

    public static class DateOfBirthError
    {
        public enum ErrorType
        {
            emptyField,
            spacingError,
            formatError,
            noError
        }

        String errorMessage = "";
        ErrorType errorType = ErrorType.noError;

        /**
         * Mirrors EmailError's three error kinds, but here both the type and the message fields
         * are package-private.
         */
        public void setErrorMessage()
        {
            if (this.errorType == ErrorType.emptyField)
            {
                this.errorMessage = "The 'date of birth' field is empty, you must enter your date of birth before proceeding.";
            }
            else if (this.errorType == ErrorType.spacingError)
            {
                this.errorMessage = "Please ensure the date entered in the 'date of birth' field does not contain any spaces.";
            }
            else if (this.errorType == ErrorType.formatError)
            {
                this.errorMessage = "The date of birth you entered is not a valid date, please enter a valid date of birth.";
            }
        }
    }
}
