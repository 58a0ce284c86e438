package com.ixrelin.retune;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's bind: as the system does for BIND_AUTO_CREATE, the running RetuneHost creates the
 * bound service before the connection is made. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowHostContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (RetuneHost.active != null) RetuneHost.active.bind(intent);
        return super.bindService(intent, connection, flags);
    }
}
