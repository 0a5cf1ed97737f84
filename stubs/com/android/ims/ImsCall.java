// Stand-in for com.android.ims.ImsCall, a class of the device-side IMS service that neither the
// project nor the platform holds and no registry serves. Only types are used: ImsCall by
// ImsPhoneCallTracker$3$1, and ImsCall.Listener as the superclass of the platform's
// ImsPhoneCallTracker$3, which that file names. Neither has members.
package com.android.ims;

public class ImsCall {
    public static class Listener {
    }
}
