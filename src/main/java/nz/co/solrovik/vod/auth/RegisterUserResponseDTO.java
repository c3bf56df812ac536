package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

/**
 * Answer to a registration or an account link; only its status code is read.
 */
@Keep
public class RegisterUserResponseDTO {
}
