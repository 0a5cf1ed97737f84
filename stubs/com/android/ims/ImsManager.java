// Stand-in for com.android.ims.ImsManager, a class of the device-side IMS service that neither the
// project nor the platform holds and no registry serves. It has only the member PhoneBase$1 calls,
// which does nothing here: there is no IMS service to configure.
package com.android.ims;

import android.content.Context;

public class ImsManager {
    public static void updateImsServiceConfig(Context context, int phoneId, boolean force) {
    }
}
