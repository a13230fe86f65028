// Stand-in for the TUN device, which the Robolectric host lacks: a shadow of VpnService.Builder
// (test scope, registered in robolectric.properties) that takes the addresses and routes
// FenmeRaService sets and establishes the interface as the read end of a real pipe.
package ru.fenmera.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    /**
     * Never null here; Android's establish returns null without VPN consent.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.createPipe().let { (read, write) -> write.close(); read }
}
