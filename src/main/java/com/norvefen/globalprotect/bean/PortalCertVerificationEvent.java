/*
 * Carries a failed portal certificate check and turns its error-code bit mask into a user message.
 * The code is read from the event's error-code field. lowestSetBit keeps only the least
 * significant set bit, and getErrorStringResId maps that single flag to a string resource. Unknown
 * or zero codes get a generic message with the raw code appended.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;

/**
 * Event -- generated when ever getting portal config failed for cerificate Validation
 *
 */
public final class PortalCertVerificationEvent extends GPEvent {
    public PortalCertVerificationEvent() {
        super(PAN_MSG_TYPE_PORTAL_CERTIFICATE_VERIFICATION, 206);
        
        setFlags(true, false, VIEW_PRIORITY_HIGHT);
    }


    /**
     * Each flag is one bit of the error code; two different bits map to the same
     * invalid-certificate text.
     */
    final int flagRevocationUndetermined = 0b000001;
    final int flagCertInvalid = 0b000010;
    final int flagRevoked = 0b000100;
    final int flagCaInvalid = 0b001000;
    final int flagCertInvalidAlt = 0b010000;
    final int flagDateInvalid = 0b100000;
    final int flagWrongUsage = 0b1000000;
    final int flagSecChannelError = 0b10000000;

    private int getErrorStringResId(int code) {

      switch (code) {
        case flagCaInvalid:
          return R.string.cert_ca_invalid;
        case flagCertInvalid:
        case flagCertInvalidAlt:
          return R.string.cert_is_invalid;
        case flagDateInvalid:
          return R.string.cert_portal_date_invalid;
        case flagRevocationUndetermined:
          return R.string.cert_portal_revocation_status_not_determined;
        case flagRevoked:
          return R.string.cert_revoked;
        case flagSecChannelError:
          return R.string.sec_channel_error;
        case flagWrongUsage:
          return R.string.cert_portal_wrong_usage;
        default:
          return R.string.cert_unknown_error;
      }
    }


    /**
     * Shifts right until bit 0 is set, then returns that bit's value. For example, 0b101000 (40)
     * gives 0b1000 (8), the CA-invalid flag; a mask of 0 gives 0.
     */
    private int lowestSetBit(int bits){
      for (int i = 0; i < 32; i++){
          if ((bits & 1) > 0)
              return 1 << i;
          else
              bits = bits >>> 1;
      }

      return 0;
    }


    @Override
    public String getDisplayText(Context context) {
        return context.getResources().getString(R.string.notify_general_headup);
    }

    public int getErrorCode() {
        return getInt("error-code");
    }
    public String getErrorMessage() {
        int code = getInt("error-code");
        int stringID = getErrorStringResId(lowestSetBit(code));
        // Only the generic message gets the raw code appended. For example, 256 has no known flag,
        // so the message ends in "256.".
        if (stringID != R.string.cert_unknown_error)
            return G.app.getString(stringID);
        else
            return G.app.getString(stringID) + code +".";
    }
}
