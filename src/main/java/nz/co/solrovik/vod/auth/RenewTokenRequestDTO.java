package nz.co.solrovik.vod.auth;

import androidx.annotation.Keep;

/**
 * Body of LoginRestService.renewAuthToken; renewals go through RenewSkyTokenRequestDTO.
 */
@Keep
public class RenewTokenRequestDTO {
}
