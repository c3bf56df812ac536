/*
 * Built field by field through setters for a registration. Only customerType, identifier and
 * dateOfBirth can be read back; email, password and the names are write-only in this class.
 */
package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

/**
 * A new profile, and the billing account details it is linked to (date of birth, smart card, reseller).
 */
@Keep
public class RegisterUserRequestDTO {

    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String customerType;
    /**
     * Primitive booleans start as false, so activate and sendEmail are false unless a caller sets
     * them.
     */
    private boolean activate;
    private boolean sendEmail;
    /**
     * identifier and dateOfBirth are stored exactly as given, with no check of their format.
     */
    private String identifier;
    private String dateOfBirth;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public void setActivate(boolean activate) {
        this.activate = activate;
    }

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }
}
