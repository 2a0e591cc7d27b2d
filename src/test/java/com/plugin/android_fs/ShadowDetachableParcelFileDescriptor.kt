package com.plugin.android_fs

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * Robolectric's ParcelFileDescriptor lacks detachFd (NoSuchMethodError): hand out the number of
 * the descriptor it holds open. Registered for all tests in robolectric.properties.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowDetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int = getFd()
}
